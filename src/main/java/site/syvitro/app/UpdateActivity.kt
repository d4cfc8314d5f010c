/*
 * Shows an update screen that cannot be bypassed. It reads a download address and a message from
 * the launching intent, falls back to a built-in address and a string resource when either is
 * missing, and opens the address in an external viewer on tap.
 */
package site.syvitro.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

class UpdateActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)

        // takeIf turns a blank extra into null, so the fallback also covers empty or
        // whitespace-only values, e.g. url = " ".
        val apk = intent.getStringExtra("url")?.takeIf { it.isNotBlank() }
            ?: "https://download.app.example/"
        val msg = intent.getStringExtra("message")?.takeIf { it.isNotBlank() }
            ?: getString(R.string.update_required)

        findViewById<TextView>(R.id.message).text = msg
        findViewById<TextView>(R.id.link).text = apk
        findViewById<Button>(R.id.download).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apk)))
        }

        // Примусове оновлення — без можливості залишатись у старій версії (кнопка «Назад» закриває застосунок).
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { finishAffinity() }
        })
    }
}
