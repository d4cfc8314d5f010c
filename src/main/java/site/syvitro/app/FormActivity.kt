package site.syvitro.app

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Shared scaffold for the form screens: a back button, a list and a status
 * line.
 */
open class FormActivity : AppCompatActivity() {

    /**
     * Lazy, so Session gets the activity only once it exists, not at construction.
     */
    protected val session: Session by lazy { Session(this) }
    /**
     * Built on first use and shares the activity's single Session.
     */
    protected val api: Api by lazy { Api(session) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)
        // Back only closes this screen.
        findViewById<Button>(R.id.back).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
    }

    /** Show (or clear, when blank) the status line under the header. */
    protected fun status(text: String) {
        val label = findViewById<TextView>(R.id.status)
        label.text = text
        // GONE rather than INVISIBLE, so an empty status takes no layout space.
        label.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }
}
