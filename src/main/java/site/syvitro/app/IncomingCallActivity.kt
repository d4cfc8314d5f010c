package site.syvitro.app

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The ringing screen for a call to us: accept opens the call, decline turns it down.
class IncomingCallActivity : AppCompatActivity() {

    private val api by lazy { Api(Session(this)) }
    private var callId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callId = intent.getIntExtra("callId", 0)
        showOverLockScreen()
        setContentView(R.layout.activity_call)
        val video = intent.getBooleanExtra("video", false)
        findViewById<TextView>(R.id.title).text = intent.getStringExtra("name")?.ifBlank { null } ?: "Call"
        findViewById<TextView>(R.id.status).text =
            getString(if (video) R.string.call_video_incoming else R.string.call_incoming)
        findViewById<View>(R.id.ringingPanel).visibility = View.VISIBLE
        findViewById<View>(R.id.acceptBox).visibility = View.VISIBLE
        findViewById<View>(R.id.declineBox).visibility = View.VISIBLE
        for (id in listOf(R.id.muteBox, R.id.videoBox, R.id.routeBox, R.id.endBox)) findViewById<View>(id).visibility = View.GONE
        findViewById<View>(R.id.accept).setOnClickListener { answer(true) }
        findViewById<View>(R.id.decline).setOnClickListener { answer(false) }
        // The notification's decline action opens this screen only to turn the call down.
        if (intent.getBooleanExtra("decline", false)) answer(false)
    }

    private fun answer(accept: Boolean) {
        // Either way the ring and the call's notification end. Accept hands the audio on to the
        // call screen, which gives it back when the call ends; a decline gives it back here.
        if (Session.ringing == callId) Session.ringing = 0
        if (accept) PhoneRing.stop("in") else PhoneRing.restore(this)
        getSystemService(NotificationManager::class.java).cancel(callId + 8000)
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { api.callAction(callId, if (accept) "accept" else "decline") }
                if (accept) startActivity(Intent(this@IncomingCallActivity, CallActivity::class.java)
                    .putExtra("callId", callId).putExtra("caller", false)
                    .putExtra("name", intent.getStringExtra("name"))
                    .putExtra("video", intent.getBooleanExtra("video", false)))
                finish()
            } catch (e: Exception) {
                findViewById<TextView>(R.id.status).text = e.message ?: getString(R.string.call_failed)
            }
        }
    }
}
