/*
 * Tests the assistant screens: the chat list on the main screen and the thread where prompts,
 * photos and replies pass. Replies come from routes keyed by path, some held on latches so a test
 * can see the pending state, and image.php is served by wrapping the server's dispatcher. thread
 * signs in, serves a history and opens chat 5; rows and texts read the attached rows, showing a
 * pending reply as an ellipsis. Other tests cover photo reads off the main thread, a kept chat id,
 * the pending pulse and link handling.
 */
package site.syvitro.app

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

class DialogTest : AppTest() {
    /**
     * A one-pixel PNG used as the picked photo and the served image; its byte length is checked in
     * the upload.
     */
    private val png = android.util.Base64.decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0)

    private fun msg(id: Int, role: String, text: String, image: String = "") =
        """{"id":$id,"role":"$role","text":"$text","image":"$image"}"""

    private fun thread(vararg history: String): DialogThreadActivity {
        signIn()
        route(A + "chat.php", """{"messages":[${history.joinToString(",")}]}""")
        val t = launch<DialogThreadActivity>(Intent(app, DialogThreadActivity::class.java).putExtra("id", 5))
        // An empty history has no rows to wait for.
        if (history.isNotEmpty()) waitFor("the history") { t.rows().isNotEmpty() }
        return t
    }

    private fun idleFor(ms: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    private fun Activity.rows(): List<View> {
        waitFor { true }
        val l = findViewById<RecyclerView>(R.id.list)
        // Only attached children, so rows scrolled out of view are left out.
        return List(l.childCount) { l.getChildAt(it) }
    }

    private fun Activity.texts() = rows().map {
        // A pending row reads as …, a hidden body as an empty string.
        if (it.findViewById<View>(R.id.thinking).isShown) "…" else it.findViewById<TextView>(R.id.body).let { b -> if (b.isShown) b.text.toString() else "" }
    }

    @Test fun listsAssistantChatsAndCreatesOne() {
        signIn()
        route(M + "version.php", """{"min_version":19,"latest":19}""")
        route(M + "chats.php", """{"chats":[]}""")
        // POST creates chat 12; GET lists two chats, the untitled one shown as New chat.
        routes[A + "chats.php"] = { r ->
            if (r.method == "POST") """{"chat":{"id":12}}""" else """{"chats":[{"id":3,"title":"Trip"},{"id":4,"title":""}]}"""
        }
        val main = launch<MainActivity>()
        // Home's first chat load ends before the tap, as a user sees the list first.
        waitFor("home") { main.shown(R.id.tabDialog) && !main.shown(R.id.progress) }
        main.findViewById<View>(R.id.tabDialog).performClick()
        waitFor("the dialogs") { main.rows().size == 2 }
        assertEquals(listOf("Trip", "New chat"), main.rows().map { it.findViewById<TextView>(R.id.name).text.toString() })
        main.findViewById<View>(R.id.newChat).performClick()
        waitFor("the thread") { shadowOf(app).peekNextStartedActivity()?.component?.className == DialogThreadActivity::class.java.name }
        val open = shadowOf(app).nextStartedActivity
        assertEquals(12, open.getIntExtra("id", 0))
        // Creating a chat posts an empty JSON object.
        assertEquals("{}", sent.last { it.method == "POST" }.body.readUtf8())
    }

    @Test fun sendsPromptsWithAndWithoutPhotoAndShowsTheTranscript() {
        val answer = CountDownLatch(1)
        // A multipart send is the photo prompt and answers at once; a plain send waits on the
        // latch so the pending row can be seen.
        routes[A + "send.php"] = { r ->
            if (r.headers["Content-Type"]!!.startsWith("multipart"))
                """{"chat_id":5,"messages":[${msg(3, "user", "look", "p.png")},${msg(4, "model", "A dot")}]}"""
            else { answer.await(5, TimeUnit.SECONDS); """{"chat_id":5,"messages":[${msg(1, "user", "hi")},${msg(2, "model", "Hello")}]}""" }
        }
        val d = server.dispatcher
        // Requests ending image.php?name=p.png get the PNG bytes; all others go to the earlier
        // dispatcher.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.endsWith("image.php?name=p.png")) MockResponse().setBody(Buffer().write(png)) else d.dispatch(request)
        }
        val t = thread()
        t.findViewById<EditText>(R.id.input).setText("hi")
        t.findViewById<View>(R.id.send).performClick()
        // Right after sending, the prompt and a pending row are shown.
        assertEquals(listOf("hi", "…"), t.texts())
        answer.countDown()
        waitFor("the reply") { t.texts() == listOf("hi", "Hello") }
        // The user's author label is white, the search button stays hidden, and a plain prompt
        // posts chat_id and prompt as JSON.
        assertEquals(Color.WHITE, t.rows()[0].findViewById<TextView>(R.id.author).currentTextColor)
        assertFalse(t.shown(R.id.searchButton))
        assertEquals("""{"chat_id":5,"prompt":"hi"}""", sent.last { it.path!!.contains("send.php") }.body.readUtf8())

        t.findViewById<View>(R.id.plus).performClick()
        val pick = shadowOf(t).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val uri = Uri.parse("content://photos/1")
        // The photo's bytes come from a stream registered on the app's resolver.
        shadowOf(app.contentResolver).registerInputStream(uri, png.inputStream())
        shadowOf(t).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("the picked photo") { t.shown(R.id.pendingPhoto) }
        t.findViewById<EditText>(R.id.input).setText("look")
        t.findViewById<View>(R.id.send).performClick()
        waitFor("the reply") { t.texts() == listOf("look", "A dot") }
        val upload = sent.last { it.path!!.contains("send.php") }.body.readByteArray()
        // ISO-8859-1 maps each byte to one char; the photo part is named image, filed as photo.jpg
        // with type image/jpeg and the exact PNG length.
        assertTrue(String(upload, Charsets.ISO_8859_1).contains("name=\"image\"; filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\nContent-Length: ${png.size}\r\n\r\n" + String(png, Charsets.ISO_8859_1)))
        waitFor("the photo") { t.rows()[0].findViewById<View>(R.id.photoView).isShown }
    }

    @Test fun aPickedPhotoIsReadOffTheMainThreadAndAFailedReadIsShown() {
        val t = thread()
        var readOn: Thread? = null
        val uri = Uri.parse("content://photos/2")
        shadowOf(app.contentResolver).registerInputStream(uri, object : java.io.InputStream() {
            // Records the reading thread, then fails with the message the screen must show.
            override fun read(): Int { readOn = Thread.currentThread(); throw java.io.IOException("The photo is gone.") }
        })
        t.findViewById<View>(R.id.plus).performClick()
        shadowOf(t).receiveResult(shadowOf(t).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("the failure") { t.shown(R.id.status) }
        assertEquals("The photo is gone.", t.findViewById<TextView>(R.id.status).text.toString())
        // The failed read leaves no pending photo and did not run on the main thread.
        assertFalse(t.shown(R.id.pendingPhoto) || readOn == android.os.Looper.getMainLooper().thread)
    }

    @Test fun aNewChatKeepsTheServersIdWhenTheScreenIsRecreated() {
        signIn()
        // Both send and history report chat 9, so after a recreate the screen loads chat.php?id=9
        // though it opened with no id.
        val history = """{"chat_id":9,"messages":[${msg(1, "user", "hi")},${msg(2, "model", "Hello")}]}"""
        route(A + "send.php", history)
        route(A + "chat.php", history)
        val screen = Robolectric.buildActivity(DialogThreadActivity::class.java, Intent(app, DialogThreadActivity::class.java)).setup()
        screen.get().findViewById<EditText>(R.id.input).setText("hi")
        screen.get().findViewById<View>(R.id.send).performClick()
        waitFor("the reply") { screen.get().texts() == listOf("hi", "Hello") }
        screen.recreate()
        waitFor("the thread") { screen.get().texts() == listOf("hi", "Hello") }
        assertEquals("/" + A + "chat.php?id=9", sent.last().path)
    }

    @Test fun thePendingRowsPulseStopsWhenASendFailsOrTheScreenCloses() {
        var refusal = CountDownLatch(1)
        // Every send waits on the current latch, then is refused; the lambda reads the variable,
        // so the new latch set later holds the second send.
        routes[A + "send.php"] = { refusal.await(5, TimeUnit.SECONDS); """!{"ok":false,"error":"Busy."}""" }
        signIn()
        route(A + "chat.php", """{"messages":[${msg(1, "model", "Hi")}]}""")
        val screen = Robolectric.buildActivity(DialogThreadActivity::class.java, Intent(app, DialogThreadActivity::class.java).putExtra("id", 5)).setup()
        val t = screen.get()
        waitFor("the history") { t.texts() == listOf("Hi") }
        // Frames wait for the clock, so the pulse goes on as on a device instead of ending at once.
        ShadowChoreographer.setPaused(true)
        val list = t.findViewById<RecyclerView>(R.id.list)
        // Sends, idles 50 ms and takes the animators the last row's thinking view keeps in its
        // tag; all must be running.
        fun ask(text: String): List<ValueAnimator> {
            t.findViewById<EditText>(R.id.input).setText(text)
            t.findViewById<View>(R.id.send).performClick()
            idleFor(50)
            @Suppress("UNCHECKED_CAST") val pulse = list.getChildAt(list.childCount - 1).findViewById<View>(R.id.thinking).tag as List<ValueAnimator>
            assertTrue(pulse.all { it.isStarted })
            return pulse
        }
        val failed = ask("q")
        refusal.countDown()
        waitFor("the refusal") { t.shown(R.id.status) }
        idleFor(50)
        assertEquals(listOf("Hi", "q"), t.texts())
        // After the refusal the pending row is gone, the prompt stays and every animator is
        // stopped.
        assertTrue(failed.none { it.isStarted })
        refusal = CountDownLatch(1)
        val left = ask("r")
        // Destroying the screen while the send is held stops the pulse before the reply arrives.
        screen.pause().stop().destroy()
        refusal.countDown()
        assertTrue(left.none { it.isStarted })
    }

    @Test fun aLatePhotoStaysOutOfTheRowThatRecycledItsView() {
        val download = CountDownLatch(1)
        var served = false
        val d = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            // The image download waits on the latch, then flags that it was served.
            override fun dispatch(request: RecordedRequest) = if (request.path!!.endsWith("image.php?name=p.png")) {
                download.await(5, TimeUnit.SECONDS); served = true; MockResponse().setBody(Buffer().write(png))
            } else d.dispatch(request)
        }
        val t = thread(msg(1, "model", "Hi"), msg(2, "user", "look", "p.png"))
        val list = t.findViewById<RecyclerView>(R.id.list)
        // Holder of the photo row at position 1.
        val holder = list.findViewHolderForAdapterPosition(1)!!
        // The recycler hands the photo row's view to the text row before the download ends.
        @Suppress("UNCHECKED_CAST") (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, 0)
        download.countDown()
        waitFor("the download") { served }
        // Gives the late photo time to land; the view now bound to row 0 must keep its photo gone.
        Thread.sleep(300)
        t.rows()
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.photoView).visibility)
    }

    @Test fun copiesAndAsksBeforeOpeningLinks() {
        val t = thread(msg(1, "model", "See https://example.org/a now"))
        // Opening loads only the history for chat 5.
        assertEquals("/" + A + "chat.php?id=5", sent.single().path)
        val row = t.rows()[0]
        row.findViewById<View>(R.id.copyBtn).performClick()
        assertEquals("See https://example.org/a now", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        val body = row.findViewById<TextView>(R.id.body)
        val link = (body.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        // The link keeps the text's own colour, underlined, so it reads on either bubble.
        val paint = TextPaint().apply { color = Color.BLACK; linkColor = Color.BLUE }.also(link::updateDrawState)
        assertEquals(Color.BLACK to true, paint.color to paint.isUnderlineText)
        // A link tap starts nothing until the dialog's positive button; then a VIEW intent for the
        // URL starts.
        link.onClick(body)
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/a", view.action to view.dataString)
    }
}
