package site.syvitro.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The call screen. It owns the ringing, the audio route and the WebRTC page that
// carries the call itself.
class CallActivity : AppCompatActivity() {

  private val api by lazy { Api(Session(this)) }
  private var callId = 0
  private var caller = false
  private var webView: WebView? = null
  private var poll: Job? = null
  private var clock: Job? = null
  private var ringing = false
  private var finished = false
  private var callStart = 0L
  private var speakerOn = false
  private var earpieceHold: Job? = null
  private var muted = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // With no id given this is 0, and the poll asks about call 0.
    callId = intent.getIntExtra("callId", 0)
    caller = intent.getBooleanExtra("caller", false)
    showOverLockScreen()
    setContentView(R.layout.activity_call)
    findViewById<TextView>(R.id.title).text = intent.getStringExtra("name")?.ifBlank { null } ?: "Call"
    findViewById<TextView>(R.id.status).text = if (caller) "Calling" else "Connecting"

    findViewById<ImageButton>(R.id.decline).setOnClickListener { hangUp() }
    findViewById<ImageButton>(R.id.end).setOnClickListener { hangUp() }
    findViewById<ImageButton>(R.id.mute).setOnClickListener { toggleMute() }
    findViewById<ImageButton>(R.id.video).setOnClickListener { toggleVideo() }
    findViewById<ImageButton>(R.id.route).setOnClickListener { toggleRoute() }

    if (caller) {
      showOutgoing()
      PhoneRing.start(this, "out", AudioManager.STREAM_VOICE_CALL)  // a real outgoing ring, for as long as we wait
      ringing = true
    } else {
      // We have already answered, so there is no ringing to do, just the call
      showInCall()
      PhoneRing.setSpeaker(this, false)
      holdEarpiece()
      ensureMedia()
    }

    // Watch the call itself: ending it leaves, answering it stops our ringing.
    // Leaving settles once, so it can never run us through finish() twice.
    poll = lifecycleScope.launch {
      while (isActive) {
        delay(1000)
        val info = withContext(Dispatchers.IO) { runCatching { api.callSignals(callId, 0).first }.getOrNull() }
        // A failed or empty reply keeps polling. Only a real status other than ringing or active
        // ends the screen.
        if (info != null && info.status != "ringing" && info.status != "active") {
          runOnUiThread { leaveNow() }
          return@launch
        }
        // Only the first poll that sees the answer sets the call up; later ones keep the chosen route.
        if (caller && ringing && info?.status == "active") runOnUiThread {
          // The other end answered. Stop ringing and show that the call is live.
          someoneJoined()
          showInCall()
          // The call starts on the earpiece, like any other call.
          holdEarpiece()
          ensureMedia()
        }
      }
    }
  }

  private fun showOutgoing() {
    findViewById<LinearLayout>(R.id.ringingPanel).visibility = View.VISIBLE
    findViewById<TextView>(R.id.status).text = "Calling"
    // Until the call connects, the only thing to do is to cancel it
    findViewById<LinearLayout>(R.id.declineBox).visibility = View.VISIBLE
    findViewById<LinearLayout>(R.id.acceptBox).visibility = View.GONE
    findViewById<LinearLayout>(R.id.muteBox).visibility = View.GONE
    findViewById<LinearLayout>(R.id.videoBox).visibility = View.GONE
    findViewById<LinearLayout>(R.id.routeBox).visibility = View.GONE
    findViewById<LinearLayout>(R.id.endBox).visibility = View.GONE
  }

  private fun leaveNow() {
    // hangUp sets the same flag, so whichever path comes first wins and the other does nothing.
    if (finished) return
    finished = true
    ringing = false
    PhoneRing.restore(this)
    finish()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Only a full grant checks again, and the page opens only once both permissions are held. A
    // refusal is not asked again.
    if (requestCode == REQ_MEDIA && grantResults.isNotEmpty() &&
      grantResults.all { it == PackageManager.PERMISSION_GRANTED }) ensureMedia()
  }

  // WebRTC wants the microphone and camera before it gets near a call
  private fun ensureMedia() {
    val need = listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
      .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
    if (need.isNotEmpty()) {
      requestPermissions(need.toTypedArray(), REQ_MEDIA)
      return
    }
    // The WebView is set when the page opens, so the page is loaded at most once however often
    // this runs.
    if (webView == null) openCall()
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun openCall() {
    val view = findViewById<WebView>(R.id.meet)
    webView = view
    view.visibility = View.VISIBLE
    view.setBackgroundColor(Color.TRANSPARENT)
    // Say what it is doing until the two ends have actually met
    findViewById<TextView>(R.id.status).text = getString(R.string.call_connecting)

    // Apply the current audio route before the page starts
    PhoneRing.setSpeaker(this, speakerOn)

    // The page opens the microphone and camera itself, without waiting for a tap.
    view.settings.javaScriptEnabled = true
    view.settings.domStorageEnabled = true
    view.settings.mediaPlaybackRequiresUserGesture = false
    view.addJavascriptInterface(Bridge(), "Android")
    view.webChromeClient = object : WebChromeClient() {
      override fun onPermissionRequest(request: PermissionRequest) {
        runOnUiThread { request.grant(request.resources) }
      }
    }
    view.webViewClient = object : WebViewClient() {}

    // The page gets the session token, stripped to letters and digits
    val session = Session(this)
    val token = session.token.orEmpty()
    val template = assets.open("call.html").bufferedReader(Charsets.UTF_8).use { it.readText() }
    // The token goes into the page, never into the address
    view.loadDataWithBaseURL(
      "https://${CALL_HOST}/",
      template
        .replace("__TOKEN__", token.filter(Char::isLetterOrDigit))
        .replace("__CALL__", callId.toString())
        .replace("__CALLER__", if (caller) "1" else "0")
        .replace("__VIDEO__", if (intent.getBooleanExtra("video", false)) "1" else "0"),
      "text/html", "utf-8", null,
    )
  }

  private fun showInCall() {
    findViewById<View>(R.id.glow).visibility = View.GONE
    findViewById<TextView>(R.id.status).text = "In call"
    findViewById<LinearLayout>(R.id.declineBox).visibility = View.GONE
    findViewById<LinearLayout>(R.id.acceptBox).visibility = View.GONE
    findViewById<LinearLayout>(R.id.muteBox).visibility = View.VISIBLE
    findViewById<LinearLayout>(R.id.videoBox).visibility = View.VISIBLE
    findViewById<LinearLayout>(R.id.routeBox).visibility = View.VISIBLE
    findViewById<LinearLayout>(R.id.endBox).visibility = View.VISIBLE
    findViewById<TextView>(R.id.routeLabel).text = if (speakerOn) "Speaker" else "Earpiece"
    findViewById<TextView>(R.id.muteLabel).text = if (muted) "Unmute" else "Mute"
  }

  private fun toggleMute() {
    muted = !muted
    findViewById<TextView>(R.id.muteLabel).text = if (muted) "Unmute" else "Mute"
    // The mic lives in WebRTC, so the page has to do the muting
    webView?.evaluateJavascript("toggleMute()", null)
  }

  private fun toggleVideo() {
    videoOn = !videoOn
    // Like the mute, this only means anything once the page is loaded
    webView?.evaluateJavascript("toggleVideo()", null)
  }

  private var videoOn = false

  // The audio route can be changed under us while the call settles, so keep
  // setting the earpiece twice a second for a while, unless the speaker is chosen.
  private fun holdEarpiece() {
    speakerOn = false
    PhoneRing.setSpeaker(this, false)
    earpieceHold?.cancel()
    earpieceHold = lifecycleScope.launch {
      // Sixteen passes of 500 ms hold the earpiece for about eight seconds.
      repeat(16) {
        // Checked on every pass, so choosing the speaker ends the hold at its next turn.
        if (speakerOn) return@launch
        PhoneRing.setSpeaker(this@CallActivity, false)
        delay(500)
      }
    }
  }

  private fun toggleRoute() {
    speakerOn = !speakerOn
    // Cancel first, so that a pending pass of the hold cannot pull the audio back to the earpiece
    // after the speaker is set.
    if (speakerOn) earpieceHold?.cancel()
    PhoneRing.setSpeaker(this, speakerOn)
    findViewById<TextView>(R.id.routeLabel).text = if (speakerOn) "Speaker" else "Earpiece"
    // Going back to the earpiece starts a new hold against later route changes.
    if (!speakerOn) holdEarpiece()
  }

  private fun someoneJoined() {
    // The poll and the page can both report the join. The flag makes the second report do nothing.
    // The callee never rings, so it always returns here.
    if (!ringing) return
    ringing = false
    PhoneRing.stop(if (caller) "out" else "in")
    PhoneRing.setSpeaker(this, speakerOn)
    findViewById<TextView>(R.id.status).text = "In call"
  }

  // Hang up our end, tell the server, then close
  private fun hangUp() {
    if (finished) return
    finished = true
    ringing = false
    // Let the page leave the call first
    webView?.evaluateJavascript("hangup()", null)
    PhoneRing.restore(this)
    lifecycleScope.launch {
      // A failed server call is swallowed, so the screen still closes.
      runCatching { withContext(Dispatchers.IO) { api.callAction(callId, "end") } }
      finish()
    }
  }

  inner class Bridge {
    @JavascriptInterface
    fun connected() = runOnUiThread {
      // The page reached the other end, so stop ringing even before the poll notices
      someoneJoined()
      // connected() can fire again after a reconnect. Starting the clock only once keeps it
      // counting from the first connection.
      if (callStart == 0L) {
        callStart = System.currentTimeMillis()
        clock = lifecycleScope.launch {
          // Count the call time on the status line
          while (isActive) {
            // For example, 125000 ms gives 125 seconds, shown as "2:05".
            val seconds = (System.currentTimeMillis() - callStart) / 1000
            findViewById<TextView>(R.id.status).text = "%d:%02d".format(seconds / 60, seconds % 60)
            delay(1000)
          }
        }
      }
      // Keep the chosen audio route
      if (!speakerOn) holdEarpiece() else PhoneRing.setSpeaker(this@CallActivity, true)
    }

    // The page is reconnecting. Before the call has started, show that it is
    // still connecting.
    @JavascriptInterface
    fun reconnecting() = runOnUiThread {
      // Once the call has started, the running clock keeps the status line, so a reconnect does
      // not overwrite it.
      if (callStart == 0L) findViewById<TextView>(R.id.status).text = getString(R.string.call_connecting)
    }

    // The remote party has now sent us a video track
    @JavascriptInterface
    fun remoteVideo() = runOnUiThread {
      findViewById<View>(R.id.glow).visibility = View.GONE
      // Video belongs on the loudspeaker. People aim their phone at a screen, not
      // at their own ear.
      if (!speakerOn) toggleRoute()
    }

    // The page's call ended. Act on it the same as a server-side call end.
    @JavascriptInterface
    fun closed() = runOnUiThread { leaveNow() }

    // The call gave up: show why, then leave
    @JavascriptInterface
    fun failed(message: String) = runOnUiThread {
      findViewById<TextView>(R.id.status).text =
        message.ifBlank { getString(R.string.call_failed) }
      lifecycleScope.launch {
        delay(2000)
        // If the call was already left or hung up in the meantime, the finished flag makes this do
        // nothing.
        leaveNow()
      }
    }
  }

  companion object {
    const val CALL_HOST = "calls.example"
    private const val REQ_MEDIA = 7
  }

  override fun onDestroy() {
    poll?.cancel()
    clock?.cancel()
    PhoneRing.restore(this)
    webView?.let {
      // The bridge is detached before the view is destroyed, so the page cannot call into this
      // activity after that.
      it.removeJavascriptInterface("Android")
      it.destroy()
    }
    webView = null
    super.onDestroy()
  }
}
