/*
 * Tests the chat thread screen: loading and polling messages, replies and sending, switching chats
 * on a reused screen, audio rows and the long-press message menu. ChatTest builds JSON replies
 * with line, file, page and room, opens the screen through open, and reads a row only after
 * scrolling the RecyclerView to it. PickedFiles answers the names and types of picked content URIs
 * while the shadow resolver supplies their bytes. Time moves by idling the main looper, a poll
 * being seen after three seconds, and server bodies are read back from recorded requests by path.
 */
package site.syvitro.app

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.net.URLConnection
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Opens chats for the chat screen tests and reads and drives what they show. */
abstract class ChatTest : AppTest() {
    /**
     * A message object with more spliced before the closing brace, e.g. line(2, "yo",
     * ","mine":true") gives {"id":2,"author":"bob","body":"yo","mine":true}.
     */
    fun line(id: Int, body: String = "m$id", more: String = "") = """{"id":$id,"author":"bob","body":"$body"$more}"""
    /**
     * Starts with a comma so it can be passed as line's more to attach a file.
     */
    fun file(id: Int, name: String, mime: String) = ""","file":{"id":$id,"name":"$name","mime":"$mime"}"""
    fun page(vararg lines: String, more: String = "") = """{"messages":[${lines.joinToString(",")}]$more}"""
    /**
     * A room.php reply for room 3 titled Team, whose delete power follows the argument.
     */
    fun room(delete: Boolean) = """{"room":{"id":3,"title":"Team"},"powers":{"delete":$delete},"members":[],"threads":[]}"""

    /**
     * Signs in, serves page from messages.php and waits for the first lines; a caller's extras
     * block replaces the default id 5 rather than adding to it.
     */
    fun open(kind: String, page: String, extras: Intent.() -> Unit = { putExtra("id", 5) }): ChatThreadActivity {
        signIn()
        route(M + "messages.php", page)
        val a = launch<ChatThreadActivity>(Intent(app, ChatThreadActivity::class.java).putExtra("kind", kind).apply(extras))
        waitFor("the lines") { a.lines.isNotEmpty() }
        return a
    }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The laid-out row [i] of the screen's list. */
    fun Activity.row(i: Int): View {
        val list = findViewById<RecyclerView>(R.id.list)
        // Scrolling binds the row and 20 ms of idle lays it out; the !! fails the test if it still
        // has no holder.
        list.scrollToPosition(i)
        idle(20)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.label(id: Int) = window.decorView.text(id)

    /** Touches [v] for [ms] milliseconds, starting at [at] on the event clock. */
    fun touch(v: View, ms: Long, at: Long = 1000) {
        // Down and up share one down time, and the looper idles between them so a long-press
        // timeout can fire.
        v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        idle(ms)
        v.dispatchTouchEvent(MotionEvent.obtain(at, at + ms, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    /** Long-presses message [i] and returns the menu it opens. */
    fun ChatThreadActivity.menu(i: Int): Dialog { touch(row(i), 500); return ShadowDialog.getLatestDialog() }

    /**
     * All TextViews under a view, depth first; buttons and checkboxes are TextViews, so they are
     * included.
     */
    fun View.texts(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }
    fun Dialog.labels() = window!!.decorView.texts().map { it.text.toString() }
    /**
     * Clicks the first text that contains the label, so part of a label is enough.
     */
    fun Dialog.tap(label: String) = window!!.decorView.texts().first { label in it.text }.performClick()

    /** Answers the picker [a] opened last with content://files/[name], holding "data of [name]". */
    fun pick(a: Activity, name: String) {
        val uri = Uri.parse("content://files/$name")
        // Registers the provider under authority files so the app can query the name and type; the
        // bytes come from the shadow resolver's stream.
        Robolectric.setupContentProvider(PickedFiles::class.java, "files")
        shadowOf(a.contentResolver).registerInputStream(uri, "data of $name".byteInputStream())
        // Delivers the URI as the result of the last activity started for a result.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Multipart field [name]'s value. */
    fun String.part(name: String) = substringAfter("name=\"$name\"").substringAfter("\r\n\r\n").substringBefore("\r\n")

    /**
     * Requests whose path is exactly the given one, in arrival order.
     */
    fun requests(path: String): List<RecordedRequest> = sent.filter { it.requestUrl!!.encodedPath == "/$path" }
    /**
     * The last such body as JSON; cloning leaves it readable for later calls.
     */
    fun posted(path: String) = JSONObject(requests(path).last().body.clone().readUtf8())
}

/** Picked files: content://files/NAME, typed by its name; the pick registers its stream. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * face.png types as image/png, which the avatar upload must carry.
     */
    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.lastPathSegment)
    /**
     * One row with only the display name, taken from the URI's last segment.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

class ChatThreadTest : ChatTest() {
    @Test fun showsRepliesSendsAndPolls() {
        // The first load asks for kind=direct&id=5 and shows the page's title and presence.
        val a = open("direct", page(line(1, "hi"), more = ""","title":"Bob","presence":{"text":"online"}"""))
        assertEquals("kind=direct&id=5", requests(M + "messages.php")[0].requestUrl!!.query)
        assertEquals("Bob", a.label(R.id.title))
        assertEquals("online", a.label(R.id.presence))
        assertEquals("hi", a.row(0).text(R.id.body))

        // The reply carries reply_to 1; a successful send trims the input, adds the server's line,
        // clears the input and hides the reply bar.
        a.row(0).findViewById<View>(R.id.replyBtn).performClick()
        assertEquals("Reply: hi", a.label(R.id.replying))
        route(M + "send.php", """{"message":${line(2, "yo", ""","mine":true""")}}""")
        a.findViewById<TextView>(R.id.input).text = " yo "
        a.findViewById<View>(R.id.send).performClick()
        waitFor("the sent line") { a.lines.size == 2 }
        val body = posted(M + "send.php")
        assertEquals("direct 5 yo 1", "${body["kind"]} ${body["id"]} ${body["body"]} ${body["reply_to"]}")
        assertEquals("hi", a.row(1).text(R.id.reply))
        assertEquals("yo", a.row(1).text(R.id.body))
        assertFalse(a.shown(R.id.replying))
        assertEquals("", a.label(R.id.input))

        // After three seconds the poll loads three lines; can_send false disables input and send,
        // shows cannot_send and hides presence.
        route(M + "messages.php", page(line(1, "hi"), line(2, "yo"), line(3, "bye"), more = ""","can_send":false"""))
        idle(3_000)
        waitFor("the poll") { a.lines.size == 3 }
        assertEquals(a.getString(R.string.cannot_send), a.label(R.id.status))
        assertFalse(a.findViewById<View>(R.id.input).isEnabled || a.findViewById<View>(R.id.send).isEnabled)
        assertFalse(a.shown(R.id.presence))
    }

    @Test fun chatIntentPicksTheIdAndKind() {
        route(M + "room.php", room(false))
        // chatId wins over id, and room.php's title replaces the page's title.
        val room = open("room", page(line(1), more = ""","title":"Page"""")) { putExtra("chatId", 3).putExtra("id", 7) }
        waitFor("the room title") { room.label(R.id.title) == "Team" }
        assertEquals("kind=room&id=3", requests(M + "messages.php")[0].requestUrl!!.query)
        assertTrue(room.shown(R.id.threads))
        assertFalse(room.shown(R.id.callButton))

        // Without kind the screen loads a direct chat; a new intent then switches it to roulette
        // 9, shows only the new line and records roulette:9 as the open chat.
        val direct = Robolectric.buildActivity(ChatThreadActivity::class.java, Intent(app, ChatThreadActivity::class.java).putExtra("id", 7)).setup()
        val d = direct.get()
        waitFor("the direct chat") { d.lines.isNotEmpty() }
        assertEquals("kind=direct&id=7", requests(M + "messages.php").last().requestUrl!!.query)
        route(M + "messages.php", page(line(8, "new")))
        direct.newIntent(Intent().putExtra("kind", "roulette").putExtra("id", 9))
        waitFor("the roulette chat") { d.lines.firstOrNull()?.id == 8 }
        assertEquals("kind=roulette&id=9", requests(M + "messages.php").last().requestUrl!!.query)
        assertEquals("new", d.row(0).text(R.id.body))
        assertEquals(1, d.findViewById<RecyclerView>(R.id.list).childCount)
        assertEquals("roulette:9", Session.openChat)
    }

    @Test fun aReusedScreenStartsTheOtherChatAfresh() {
        route(M + "room.php", room(false))
        signIn()
        // Thirty lines so the list scrolls and row 29 can be replied to and selected.
        route(M + "messages.php", page(*Array(30) { line(it + 1) }))
        val chat = Robolectric.buildActivity(ChatThreadActivity::class.java, Intent(app, ChatThreadActivity::class.java).putExtra("kind", "room").putExtra("id", 3)).setup()
        val a = chat.get()
        waitFor("the room") { a.label(R.id.title) == "Team" && a.lines.size == 30 }
        a.row(29).findViewById<View>(R.id.replyBtn).performClick()
        a.menu(29).tap("Вибрати")
        assertTrue(a.shown(R.id.replying) && a.shown(R.id.selBar))
        idle(20)
        val other = CountDownLatch(1)
        // The next messages.php reply waits on the latch, so the scroll happens while room 4
        // loads; it then answers an empty page.
        routes[M + "messages.php"] = { other.await(5, TimeUnit.SECONDS); page() }
        route(M + "room.php", """{"room":{"id":4,"title":"Band"},"powers":{},"members":[],"threads":[]}""")
        chat.newIntent(Intent().putExtra("kind", "room").putExtra("id", 4))
        // The user scrolls while the other chat loads.
        val list = a.findViewById<RecyclerView>(R.id.list)
        list.scrollBy(0, -2000)
        other.countDown()
        waitFor("the other room") { a.label(R.id.title) == "Band" }
        // After the switch no rows remain, and neither the reply bar nor the selection bar.
        assertEquals(0, list.childCount)
        assertFalse(a.shown(R.id.replying) || a.shown(R.id.selBar))
    }

    @Test fun replyPreviewFallsBackAndSurvivesAFailedSend() {
        // Empty bodies fall back: the file line previews its name, the plain one previews Message.
        val a = open("direct", page(line(1, "", file(6, "voice-1.m4a", "audio/mp4")), line(2, "")))
        a.row(0).findViewById<View>(R.id.replyBtn).performClick()
        assertEquals("Reply: voice-1.m4a", a.label(R.id.replying))
        // Tapping the reply bar cancels the reply.
        a.findViewById<View>(R.id.replying).performClick()
        assertFalse(a.shown(R.id.replying))
        a.row(1).findViewById<View>(R.id.replyBtn).performClick()
        assertEquals("Reply: Message", a.label(R.id.replying))
        route(M + "send.php", """!{"ok":false,"error":"Slow down."}""")
        a.findViewById<TextView>(R.id.input).text = "ok"
        a.findViewById<View>(R.id.send).performClick()
        waitFor("the refusal") { a.label(R.id.status) == "Slow down." }
        assertTrue(a.shown(R.id.replying) && a.findViewById<View>(R.id.send).isEnabled)
        route(M + "send.php", """{"message":${line(3, "ok", ""","reply":"From server"""")}}""")
        a.findViewById<View>(R.id.send).performClick()
        waitFor("the sent line") { a.lines.size == 3 }
        assertEquals(2, posted(M + "send.php")["reply_to"])
        assertEquals("From server", a.row(2).text(R.id.reply))
    }

    @Test fun audioRowsHideRecordingCaptionsAndPlayFromTypedFiles() {
        // One-second media for the players these rows create.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        route("messenger.app-service.example/file.php", "sound")
        val a = open("direct", page(
            line(1, "clip.webm", file(11, "clip.webm", "video/webm")),
            line(2, "voice-2.webm", file(12, "voice-2.webm", "video/webm")),
            line(3, "Listen", file(13, "a.ogg", "audio/webm")),
            line(4, "recording_1.mp3", file(14, "x", "audio/mpeg")),
            line(5, "x.webm", file(15, "x.webm", "application/octet-stream")),
            line(6, "voice.m4a")))
        // Row 0 stays a file row; rows 1 to 4 show the voice player, keeping only the caption
        // Listen; the plain line stays text though its body looks like a file name.
        val shown = (0..5).map { a.row(it).run { (if (findViewById<View>(R.id.voice).isShown) "voice:" else "") + text(R.id.body) } }
        assertEquals(listOf("clip.webm", "voice:", "voice:Listen", "voice:", "voice:", "voice.m4a"), shown)
        assertTrue(a.row(0).findViewById<View>(R.id.file).isShown)
        a.row(2).findViewById<View>(R.id.voicePlay).performClick()
        a.row(3).findViewById<View>(R.id.voicePlay).performClick()
        waitFor("the player files") { File(a.cacheDir, "play-13.webm").exists() && File(a.cacheDir, "play-14.mp3").exists() }
    }

    @Test fun messageMenuRowsFollowSendingDeletingAndKind() {
        // Menu rows are the labels longer than three characters, read after the two-space gap;
        // short labels such as the reactions drop out.
        fun Dialog.rows() = labels().filter { it.length > 3 }.joinToString { it.substringAfter("  ") }
        val a = open("direct", page(line(1, "hi"), line(2, "voice-1.m4a", file(6, "voice-1.m4a", "audio/mp4")), more = ""","can_delete":true"""))
        val menu = a.menu(0)
        // A chat that can send offers reactions; the voice row has no copy entry, and can_delete
        // true still shows no delete in a direct chat.
        assertTrue("👍" in menu.labels())
        assertEquals("Відповісти, Копіювати, Переслати, Вибрати", menu.rows())
        assertEquals("Відповісти, Переслати, Вибрати", a.menu(1).rows())
        assertFalse(a.row(0).findViewById<View>(R.id.delete).isShown)
        // Once a poll brings can_send false, the reactions and the reply row go away.
        route(M + "messages.php", page(line(1, "hi"), more = ""","can_send":false"""))
        idle(3_000)
        waitFor("the poll") { a.lines.size == 1 }
        val mute = a.menu(0)
        assertFalse("👍" in mute.labels())
        assertEquals("Копіювати, Переслати, Вибрати", mute.rows())

        // A room with the delete power shows delete in the menu and on the row, and keeps
        // reactions though it cannot send.
        route(M + "room.php", room(true))
        val r = open("room", page(line(1, "hi"), more = ""","can_send":false"""))
        waitFor("the room") { r.label(R.id.title) == "Team" }
        val roomMenu = r.menu(0)
        assertTrue("👍" in roomMenu.labels())
        assertEquals("Копіювати, Переслати, Вибрати, Видалити", roomMenu.rows())
        assertTrue(r.row(0).findViewById<View>(R.id.delete).isShown)
    }
}
