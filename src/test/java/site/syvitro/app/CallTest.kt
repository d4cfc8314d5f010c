/*
 * Drives the call screens under Robolectric: placing a direct call from a chat, answering or
 * declining an incoming one, and refusing media permissions. Each test signs in, grants microphone
 * and camera, and collects every MediaPlayer the shadow creates, so ringing is read off the last
 * one. The calls.php route answers GET polls with the mutable status and every other request as a
 * ringing call 42. Tests move time by idling the main looper and read each action the app sent
 * back from the recorded POST bodies. After each test the ringer's audio is restored and the
 * session's ringing id is reset.
 */
package site.syvitro.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

class CallTest : AppTest() {
    /** What the call's status poll answers; "!" refuses it. */
    private var status = "ringing"
    /**
     * Every MediaPlayer created during the test, in creation order; the ringer is taken to be the
     * last one.
     */
    private val players = mutableListOf<MediaPlayer>()
    /**
     * Looked up from the application on each use, so notifications posted by incoming are the ones
     * the tests inspect.
     */
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    @Before fun calls() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // Every media source reports a 60-second length, so a ringtone set on any player can
        // prepare and play in the shadow.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        route(M + "messages.php", """{"messages":[]}""")
        // Polls (GET) get the test's current status, and anything posted, such as start, accept or
        // end, gets a ringing call 42; with status "!" the reply body starts with "!", the refused
        // form.
        routes[M + "calls.php"] = { r ->
            val s = if (r.method == "GET") status else "ringing"
            if (s == "!") "!{}" else """{"call":{"id":42,"status":"$s"}}"""
        }
    }

    /**
     * Stops any ring, puts the audio back and clears the ringing call id, so no state reaches the
     * next test.
     */
    @After fun quiet() { PhoneRing.restore(app); Session.ringing = 0 }

    /**
     * True only while the most recently created player is playing; false when no player exists
     * yet.
     */
    private fun ringing() = players.lastOrNull()?.isPlaying == true
    /**
     * Counts status polls, which are the requests carrying since=0.
     */
    private fun polls() = sent.count { it.requestUrl!!.queryParameter("since") == "0" }

    /** Lets the call's one-second poll run until [done] holds. */
    private fun tickUntil(what: String, done: () -> Boolean) = waitFor(what) {
        // Each check moves the main looper clock 200 ms, so five checks cover one second of
        // polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); done()
    }
    /**
     * JSON body of every POST in order; each body is cloned so it can be read again later.
     */
    private fun actions() = sent.filter { it.method == "POST" }.map { JSONObject(it.body.clone().readUtf8()) }
    /**
     * The HTML last loaded into the meeting WebView, or null while the call is unanswered.
     */
    private fun CallActivity.page() = shadowOf(findViewById<WebView>(R.id.meet)).lastLoadDataWithBaseURL?.data
    private fun TextView.str() = text.toString()

    /** Places a call from the direct chat with Bob: a tap, or a long press for video. */
    private fun dial(video: Boolean): CallActivity {
        // Opens direct chat 5 with Bob; a click places a voice call and a long click a video call.
        val chat = launch<ChatThreadActivity>(Intent(app, ChatThreadActivity::class.java)
            .putExtra("kind", "direct").putExtra("id", 5).putExtra("name", "Bob"))
        val button = chat.findViewById<View>(R.id.callButton)
        if (video) button.performLongClick() else button.performClick()
        waitFor("the call") { shadowOf(app).peekNextStartedActivity() != null }
        // The only POST so far must be the start action, e.g. "start direct 5 true" after a long
        // press.
        val start = actions().single()
        assertEquals("start direct 5 $video", "${start["action"]} ${start["kind"]} ${start["id"]} ${start["video"]}")
        return next<CallActivity>()
    }

    /**
     * Sets the session's ringing id, posts a notification on channel calls8 under id + 8000 (8043
     * for call 43), and opens the incoming screen with a boolean extra such as video or decline.
     */
    private fun incoming(id: Int, extra: String): IncomingCallActivity {
        Session.ringing = id
        nm.notify(id + 8000, Notification.Builder(app, "calls8").setSmallIcon(android.R.drawable.sym_def_app_icon).build())
        return launch(Intent(app, IncomingCallActivity::class.java)
            .putExtra("callId", id).putExtra("name", "Bob").putExtra(extra, true))
    }

    @Test fun directCallRingsOpensThePageAndHangsUp() {
        val call = dial(false)
        // Before any answer the screen shows Bob and Calling, the ringer plays and no page is
        // loaded.
        assertEquals("Bob Calling", call.findViewById<TextView>(R.id.title).str() + " " + call.findViewById<TextView>(R.id.status).str())
        assertTrue(ringing())
        assertNull(call.page())
        // The next poll that reads active loads the call page and stops the ringer.
        status = "active"
        tickUntil("the answer") { call.page() != null }
        assertFalse(ringing())
        assertTrue(call.shown(R.id.endBox) && !call.shown(R.id.declineBox))
        val page = call.page()!!
        // Each piece must appear in the page; a missing piece is named as the assertion message.
        for (part in listOf("TOKEN = '${"a".repeat(64)}'", "parseInt('42'", "CALLER = '1'", "VIDEO = '0'"))
            assertTrue(part, page.contains(part))

        val web = shadowOf(call.findViewById<WebView>(R.id.meet))
        // Mute turns the label to Unmute and runs toggleMute() in the page; video runs
        // toggleVideo(); route turns on the speakerphone and labels it Speaker.
        call.findViewById<View>(R.id.mute).performClick()
        assertEquals("Unmute toggleMute()", call.findViewById<TextView>(R.id.muteLabel).str() + " " + web.lastEvaluatedJavascript)
        call.findViewById<View>(R.id.video).performClick()
        assertEquals("toggleVideo()", web.lastEvaluatedJavascript)
        val audio = app.getSystemService(AudioManager::class.java)
        call.findViewById<View>(R.id.route).performClick()
        assertEquals("Speaker true", call.findViewById<TextView>(R.id.routeLabel).str() + " " + audio.isSpeakerphoneOn)
        // A later poll that sees the call active keeps the chosen route and the controls.
        polls().let { before -> tickUntil("a poll") { polls() > before } }
        assertEquals("Speaker true", call.findViewById<TextView>(R.id.routeLabel).str() + " " + audio.isSpeakerphoneOn)
        call.findViewById<View>(R.id.route).performClick()
        assertEquals("Earpiece false", call.findViewById<TextView>(R.id.routeLabel).str() + " " + audio.isSpeakerphoneOn)

        // Ending runs hangup() in the page, closes the screen and posts end for call 42.
        call.findViewById<View>(R.id.end).performClick()
        assertEquals("hangup()", web.lastEvaluatedJavascript)
        waitFor("the screen to close") { call.isFinishing }
        assertEquals("end 42", actions().last().let { "${it["action"]} ${it["call_id"]}" })
    }

    @Test fun longPressPlacesAVideoCallThatLeavesOnceWhenEnded() {
        val call = dial(true)
        assertTrue(call.intent.getBooleanExtra("video", false))
        // Two polls are refused while the screen stays open; the next poll reads ended and the
        // screen closes with the ringer off.
        status = "!"  // a failed poll keeps the screen
        tickUntil("two polls") { polls() == 2 }
        assertFalse(call.isFinishing)
        status = "ended"
        tickUntil("the screen to close") { call.isFinishing }
        assertFalse(ringing())
        // Left once: a late hang-up tells the server nothing more.
        call.findViewById<View>(R.id.decline).performClick()
        // A real half-second sleep lets any background request run, and idling then delivers its
        // callbacks; only the start action must have been sent.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, actions().size)
    }

    @Test fun acceptingOpensTheCallAsCallee() {
        // Starts the incoming ringer for the screen to stop.
        PhoneRing.start(app, "in", 2)
        assertTrue(ringing())
        val ring = incoming(43, "video")
        assertEquals("Bob Incoming video call", ring.findViewById<TextView>(R.id.title).str() + " " + ring.findViewById<TextView>(R.id.status).str())
        // Accepting stops the ring, clears the ringing id and cancels notification 8043 at once,
        // before the accept request returns.
        ring.findViewById<View>(R.id.accept).performClick()
        assertFalse(ringing())
        assertEquals(0, Session.ringing)
        assertNull(shadowOf(nm).getNotification(8043))
        waitFor("the answer") { ring.isFinishing }
        assertEquals("accept 43", actions().single().let { "${it["action"]} ${it["call_id"]}" })
        // The call screen then opens as callee, with video on because of the video extra.
        val call = next<CallActivity>()
        assertTrue(call.shown(R.id.endBox))
        val page = call.page()!!
        for (part in listOf("parseInt('43'", "CALLER = '0'", "VIDEO = '1'")) assertTrue(part, page.contains(part))
    }

    @Test fun refusedMediaIsNotAskedForAgain() {
        // With both permissions denied, the screen asks once; a denied answer must start no second
        // request and load no page.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val call = launch<CallActivity>(Intent(app, CallActivity::class.java).putExtra("callId", 43))
        val asked = shadowOf(call).lastRequestedPermission
        call.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertSame(asked, shadowOf(call).lastRequestedPermission)
        assertNull(call.page())
    }

    @Test fun declineFromTheNotificationGivesTheAudioBack() {
        val audio = app.getSystemService(AudioManager::class.java)
        PhoneRing.start(app, "in", 2)
        // Starting the ring puts the audio in ringtone mode; the decline extra makes the incoming
        // screen decline without a tap.
        assertEquals(AudioManager.MODE_RINGTONE, audio.mode)
        val ring = incoming(43, "decline")
        waitFor("the decline") { ring.isFinishing }
        assertEquals("decline 43", actions().last().let { "${it["action"]} ${it["call_id"]}" })
        // A decline starts no call screen, cancels notification 8043 and clears the ringing id.
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(shadowOf(nm).getNotification(8043))
        assertEquals(0, Session.ringing)
        assertFalse(ringing())
        // The audio ends in normal mode with the speaker off.
        assertEquals("${AudioManager.MODE_NORMAL} false", "${audio.mode} ${audio.isSpeakerphoneOn}")
    }
}
