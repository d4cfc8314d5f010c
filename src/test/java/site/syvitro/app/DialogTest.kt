package site.syvitro.app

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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DialogTest : AppTest() {
    private val png = android.util.Base64.decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0)

    private fun msg(id: Int, role: String, text: String, image: String = "") =
        """{"id":$id,"role":"$role","text":"$text","image":"$image"}"""

    private fun thread(vararg history: String): DialogThreadActivity {
        signIn()
        route(A + "chat.php", """{"messages":[${history.joinToString(",")}]}""")
        val t = launch<DialogThreadActivity>(Intent(app, DialogThreadActivity::class.java).putExtra("id", 5))
        if (history.isNotEmpty()) waitFor("the history") { t.rows().isNotEmpty() }
        return t
    }

    private fun Activity.rows(): List<View> {
        waitFor { true }
        val l = findViewById<RecyclerView>(R.id.list)
        return List(l.childCount) { l.getChildAt(it) }
    }

    private fun Activity.texts() = rows().map {
        if (it.findViewById<View>(R.id.thinking).isShown) "…" else it.findViewById<TextView>(R.id.body).let { b -> if (b.isShown) b.text.toString() else "" }
    }

    @Test fun listsAssistantChatsAndCreatesOne() {
        signIn()
        route(M + "version.php", """{"min_version":19,"latest":19}""")
        route(M + "chats.php", """{"chats":[]}""")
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
        assertEquals("{}", sent.last { it.method == "POST" }.body.readUtf8())
    }

    @Test fun sendsPromptsWithAndWithoutPhotoAndShowsTheTranscript() {
        val answer = CountDownLatch(1)
        routes[A + "send.php"] = { r ->
            if (r.headers["Content-Type"]!!.startsWith("multipart"))
                """{"chat_id":5,"messages":[${msg(3, "user", "look", "p.png")},${msg(4, "model", "A dot")}]}"""
            else { answer.await(5, TimeUnit.SECONDS); """{"chat_id":5,"messages":[${msg(1, "user", "hi")},${msg(2, "model", "Hello")}]}""" }
        }
        val d = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.endsWith("image.php?name=p.png")) MockResponse().setBody(Buffer().write(png)) else d.dispatch(request)
        }
        val t = thread()
        t.findViewById<EditText>(R.id.input).setText("hi")
        t.findViewById<View>(R.id.send).performClick()
        assertEquals(listOf("hi", "…"), t.texts())
        answer.countDown()
        waitFor("the reply") { t.texts() == listOf("hi", "Hello") }
        assertEquals(Color.WHITE, t.rows()[0].findViewById<TextView>(R.id.author).currentTextColor)
        assertFalse(t.shown(R.id.searchButton))
        assertEquals("""{"chat_id":5,"prompt":"hi"}""", sent.last { it.path!!.contains("send.php") }.body.readUtf8())

        t.findViewById<View>(R.id.plus).performClick()
        val pick = shadowOf(t).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val uri = Uri.parse("content://photos/1")
        shadowOf(app.contentResolver).registerInputStream(uri, png.inputStream())
        shadowOf(t).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(t.shown(R.id.pendingPhoto))
        t.findViewById<EditText>(R.id.input).setText("look")
        t.findViewById<View>(R.id.send).performClick()
        waitFor("the reply") { t.texts() == listOf("look", "A dot") }
        val upload = sent.last { it.path!!.contains("send.php") }.body.readByteArray()
        assertTrue(String(upload, Charsets.ISO_8859_1).contains("name=\"image\"; filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\nContent-Length: ${png.size}\r\n\r\n" + String(png, Charsets.ISO_8859_1)))
        waitFor("the photo") { t.rows()[0].findViewById<View>(R.id.photoView).isShown }
    }

    @Test fun copiesAndAsksBeforeOpeningLinks() {
        val t = thread(msg(1, "model", "See https://example.org/a now"))
        assertEquals("/" + A + "chat.php?id=5", sent.single().path)
        val row = t.rows()[0]
        row.findViewById<View>(R.id.copyBtn).performClick()
        assertEquals("See https://example.org/a now", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        val body = row.findViewById<TextView>(R.id.body)
        val link = (body.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        // The link keeps the text's own colour, underlined, so it reads on either bubble.
        val paint = TextPaint().apply { color = Color.BLACK; linkColor = Color.BLUE }.also(link::updateDrawState)
        assertEquals(Color.BLACK to true, paint.color to paint.isUnderlineText)
        link.onClick(body)
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/a", view.action to view.dataString)
    }
}
