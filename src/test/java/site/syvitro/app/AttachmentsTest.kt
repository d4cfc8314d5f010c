/*
 * Drives a chat thread's attachment features against the routed test server: picking a file,
 * sharing a location, showing photos inline, and playing and recording voice notes. Each test
 * opens a direct chat through the shared chat helpers and starts a feature through a menu item, a
 * button or a touch event. It then idles the main looper until the new line or status appears and
 * checks what the app uploaded or posted. Some tests wrap the server's dispatcher to serve raw
 * bytes for one file id and pass every other request on to the routes.
 */
package site.syvitro.app

import android.Manifest
import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class AttachmentsTest : ChatTest() {
    /**
     * Base64 text that is decoded and served as the body of file 41.
     */
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    /**
     * Opens the plus popup and fires its click listener for the item id directly; the tests use
     * item 1 to pick a file and item 2 to share a location.
     */
    private fun ChatThreadActivity.attach(item: Int) {
        findViewById<View>(R.id.plus).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    /**
     * The body is cloned so that reading it leaves the recorded buffer readable for later calls.
     */
    private fun upload() = requests(M + "upload.php").last().body.clone().readUtf8()

    @Test fun sendsAPickedFile() {
        val a = open("direct", page(line(1)))
        route(M + "upload.php", """{"message":${line(2, "", file(4, "notes.txt", "text/plain"))}}""")
        a.attach(1)
        pick(a, "notes.txt")
        // The second line is the message that upload.php returned.
        waitFor("the file line") { a.lines.size == 2 }
        val sent = upload()
        // The four form parts are joined into one string so that a single assert checks them all.
        assertEquals("direct 5 0 0", listOf("kind", "id", "reply", "voice").joinToString(" ") { sent.part(it) })
        assertTrue("filename=\"notes.txt\"\r\nContent-Type: text/plain" in sent)
        assertEquals("data of notes.txt", sent.part("file"))
        assertEquals("notes.txt", a.row(1).text(R.id.file))
    }

    /**
     * The picked stream throws on its first read; the error must reach the status line, and the
     * read must not run on the main thread.
     */
    @Test fun readsThePickedFileOffTheMainThreadAndShowsAFailedRead() {
        val a = open("direct", page(line(1)))
        a.attach(1)
        var readOn: Thread? = null
        val uri = Uri.parse("content://files/lost.txt")
        // Registers a provider for the "files" authority that the picked uri uses.
        Robolectric.setupContentProvider(PickedFiles::class.java, "files")
        shadowOf(a.contentResolver).registerInputStream(uri, object : InputStream() {
            override fun read(): Int { readOn = Thread.currentThread(); throw IOException("The file is gone.") }
        })
        // Delivers the picker's result as if the user had chosen the uri.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("the failure") { a.label(R.id.status) == "The file is gone." }
        assertNotEquals(Looper.getMainLooper().thread, readOn)
    }

    @Test fun sharesAFreshLocationAsAnOsmLink() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        fun fix(lat: Double, lon: Double, age: Long) = Location(LocationManager.GPS_PROVIDER)
            .apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() - age }
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A last-known fix three minutes old is present, yet the status still shows the wait text
        // afterwards, so that fix is not sent.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1.0, 2.0, 180_000))
        val a = open("direct", page(line(1)))
        route(M + "send.php", """{"message":${line(2, "here")}}""")
        a.attach(2)
        assertEquals(a.getString(R.string.location_wait), a.label(R.id.status))
        gps.simulateLocation(fix(50.4501, 30.5234, 0))
        waitFor("the location line") { a.lines.size == 2 }
        // Coordinates are written with six decimals, so 50.4501 becomes 50.450100, with zoom 17 in
        // the map fragment.
        assertEquals("📍 https://www.openstreetmap.org/?mlat=50.450100&mlon=30.523400#map=17/50.450100/30.523400",
            posted(M + "send.php")["body"])
        // The wait status is hidden once the location is sent.
        assertFalse(a.shown(R.id.status))
    }

    /**
     * Native graphics make Bitmap encoding and decoding produce real pixels, so the decoded size
     * can be checked.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun showsPhotosInline() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Requests for file 4 get the encoded bitmap; every other request goes through the routes.
        val routed = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if ("file.php?id=4" in request.path!!) MockResponse().setBody(Buffer().write(png.toByteArray())) else routed.dispatch(request)
        }
        val a = open("direct", page(line(1, "", file(4, "p.png", "image/png"))))
        waitFor("the photo") { a.row(0).findViewById<View>(R.id.photoView).isShown }
        val photo = (a.row(0).findViewById<ImageView>(R.id.photoView).drawable as BitmapDrawable).bitmap
        // The row shows the decoded image at its source size, 3 by 2.
        assertEquals("3x2", "${photo.width}x${photo.height}")
    }

    @Test fun aLatePhotoStaysOutOfTheRowThatRecycledItsView() {
        // The latch holds the download for up to 5 seconds, so the rebinding below happens before
        // the bytes arrive.
        val download = CountDownLatch(1)
        val routed = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if ("file.php?id=41" in request.path!!) {
                download.await(5, TimeUnit.SECONDS); MockResponse().setBody(Buffer().write(Base64.getDecoder().decode(png)))
            } else routed.dispatch(request)
        }
        val a = open("direct", page(line(1, "hi"), line(2, "", file(41, "p.png", "image/png"))))
        val list = a.findViewById<RecyclerView>(R.id.list)
        val holder = list.findViewHolderForAdapterPosition(1)!!
        // The recycler hands the photo row's view to the text row before the download ends.
        @Suppress("UNCHECKED_CAST") (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, 0)
        // Lets the held download finish only after the view has been handed to the text row.
        download.countDown()
        // A cached entry for id 41 shows that the download has completed.
        waitFor("the download") { ChatThreadActivity.photoCache.get(41) != null }
        // The holder now belongs to the text line at position 0, so the late photo must not make
        // its photo view visible.
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.photoView).visibility)
    }

    @Test fun aNoteThatFailsToLoadLeavesTheOtherPlayable() {
        var loads = 0
        // loads++ == 1 holds only on the second load, so only the second note fails to prepare.
        ShadowMediaPlayer.setMediaInfoProvider { if (loads++ == 1) null else ShadowMediaPlayer.MediaInfo(1000, 0) }
        // A released player refuses every call, as on a device.
        ShadowMediaPlayer.setCreateListener { _, player -> player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT }
        // Every note's download answers with the same "sound" body.
        route("messenger.app-service.example/file.php", "sound")
        val a = open("direct", page(line(1, "", file(6, "voice-1.m4a", "audio/mp4")), line(2, "", file(8, "voice-2.m4a", "audio/mp4"))))
        val first = a.row(0).findViewById<ImageButton>(R.id.voicePlay)
        first.performClick()
        // The pause icon shows that the first note is playing.
        waitFor("the first note") { shadowOf(first.drawable).createdFromResId == R.drawable.ic_pause }
        a.row(1).findViewById<View>(R.id.voicePlay).performClick()
        waitFor("the failure") { a.shown(R.id.status) }
        // After the second note fails, tapping the first note must start it again.
        first.performClick()
        waitFor("the first note again") { shadowOf(first.drawable).createdFromResId == R.drawable.ic_pause }
    }

    @Test fun leavingWhileRecordingStopsTheRecordingPulse() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signIn()
        route(M + "messages.php", page(line(1)))
        val chat = Robolectric.buildActivity(ChatThreadActivity::class.java, Intent(app, ChatThreadActivity::class.java).putExtra("id", 5)).setup()
        val a = chat.get()
        // Frames wait for the clock, so the pulse goes on as on a device instead of ending at once.
        ShadowChoreographer.setPaused(true)
        a.findViewById<View>(R.id.mic).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // Reads the private recPulse animator by reflection, since the test has no other handle on
        // it.
        val pulse = ChatThreadActivity::class.java.getDeclaredField("recPulse").apply { isAccessible = true }.get(a) as Animator
        assertTrue(pulse.isStarted)
        // Runs the activity through pause, stop and destroy while recording is still in progress.
        chat.pause().stop().destroy()
        assertFalse(pulse.isStarted)
    }

    @Test fun playsAndRecordsVoiceNotes() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        route("messenger.app-service.example/file.php", "sound")
        val a = open("direct", page(line(1, "voice-1.m4a", file(6, "voice-1.m4a", "audio/mp4"))))
        val play = a.row(0).findViewById<ImageButton>(R.id.voicePlay)
        play.performClick()
        waitFor("the player") { shadowOf(play.drawable).createdFromResId == R.drawable.ic_pause }
        // The download asks for the note by its file id as the only query parameter.
        assertEquals("id=6", requests("messenger.app-service.example/file.php")[0].requestUrl!!.query)
        // The downloaded note is cached under a name built from its id.
        assertEquals("sound", File(a.cacheDir, "play-6.m4a").readText())
        play.performClick()
        // A second tap pauses playback and returns the play icon.
        assertEquals(R.drawable.ic_play, shadowOf(play.drawable).createdFromResId)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = a.findViewById<View>(R.id.mic)
        // Pressing down on the mic starts recording and shows the recording bar.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertTrue(a.shown(R.id.recBar))
        // Robolectric's recorder writes nothing, so the test writes what the microphone would have.
        val recording = ChatThreadActivity::class.java.getDeclaredField("voiceFile").apply { isAccessible = true }.get(a) as File
        recording.writeText("voice data")
        route(M + "upload.php", """{"message":${line(2, "", file(7, recording.name, "audio/mp4"))}}""")
        // Lifting the finger 900 ms after the press ends the recording and sends it.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertFalse(a.shown(R.id.recBar))
        waitFor("the voice line") { a.lines.size == 2 }
        val sent = upload()
        // The upload marks itself as voice with "1" and carries the bytes written to the recording
        // file.
        assertEquals("1 voice data", "${sent.part("voice")} ${sent.part("file")}")
        assertTrue("filename=\"${recording.name}\"\r\nContent-Type: audio/mp4" in sent)
        // The recording file is deleted once the upload succeeds.
        assertFalse(recording.exists())
    }
}
