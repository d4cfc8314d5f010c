/*
 * Checks the actions on chat messages: reacting from the menu and by double tap, copying,
 * selecting, forwarding, deleting and searching. Each test opens a chat with a scripted page of
 * messages, acts on a row or the message menu, then checks the posted JSON and what is drawn.
 */
package site.syvitro.app

import android.content.ClipboardManager
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MessageActionsTest : ChatTest() {
    /**
     * Gives the first item of the clipboard's primary clip; the !! fails the test if nothing was
     * copied.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test fun reactsFromTheMenuAndByDoubleTap() {
        val a = open("direct", page(line(1), line(2)))
        // The reply names two reactions by word and one by emoji; the row must show emoji, and
        // leaves out a count of 1.
        route(M + "react.php", """{"reactions":[{"emoji":"like","count":2},{"emoji":"heart","count":1},{"emoji":"🦄","count":3}]}""")
        a.menu(0).tap("👍")
        waitFor("the reaction") { a.lines[0].reactions.isNotEmpty() }
        assertEquals("""{"kind":"direct","id":5,"message":1,"emoji":"👍"}""", posted(M + "react.php").toString())
        assertEquals("👍 2   ❤️   🦄 3", a.row(0).text(R.id.reactions))

        // Two touches on the second row make a double tap, which posts a heart for message 2.
        touch(a.row(1), 10, 1000)
        touch(a.row(1), 10, 1200)
        waitFor("the heart") { a.lines[1].reactions.isNotEmpty() }
        assertEquals("2 ❤️", posted(M + "react.php").run { "${get("message")} ${get("emoji")}" })
    }

    @Test fun copiesSelectsAndForwards() {
        val a = open("direct", page(line(1, "a"), line(2, "b"), line(3, "c.m4a", file(6, "c.m4a", "audio/mp4"))))
        a.menu(1).tap("Копіювати")
        assertEquals("b", clip())

        a.menu(2).tap("Вибрати")
        // The menu started selection on message 3, so touching the first row brings the count to
        // two.
        touch(a.row(0), 10)
        assertEquals("Вибрано: 2", a.label(R.id.selCount))
        assertFalse(a.shown(R.id.composer))
        a.findViewById<View>(R.id.selCopy).performClick()
        // Selected texts are joined in chat order with a blank line; a file message is copied as
        // its name.
        assertEquals("a\n\nc.m4a", clip())
        assertTrue(a.shown(R.id.composer))

        a.menu(2).tap("Вибрати")
        touch(a.row(1), 10)
        a.findViewById<View>(R.id.selForward).performClick()
        assertEquals(2, shadowOf(app).nextStartedActivity.getIntExtra("message", 0))

        route(M + "chats.php", """{"chats":[{"kind":"direct","id":5,"name":"Bob"},{"kind":"thread","id":9,"name":"T"},{"kind":"room","id":3,"name":"Team"}]}""")
        route(M + "forward.php", "{}")
        a.menu(0).tap("Переслати")
        val f = next<ForwardActivity>()
        // Two of the three chats are offered, because the source chat, direct 5, is left out; row
        // 1 is then room 3.
        waitFor("the chats") { f.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount == 2 }
        f.row(1).performClick()
        waitFor("the forward") { f.isFinishing }
        assertEquals("""{"from_kind":"direct","from_id":5,"message":1,"to_kind":"room","to_id":3}""", posted(M + "forward.php").toString())
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("room 3 Team", opened.run { "${getStringExtra("kind")} ${getIntExtra("id", 0)} ${getStringExtra("name")}" })
    }

    @Test fun deletesInRoomsWithThePower() {
        route(M + "room.php", room(true))
        val a = open("room", page(line(1), line(2))) { putExtra("id", 3) }
        waitFor("the room") { a.label(R.id.title) == "Team" }
        a.menu(0).tap("Видалити")
        waitFor("the deletion") { a.lines.size == 1 }
        // In a room the deletion is sent with scope room and the room id as thread_id.
        assertEquals("""{"id":3,"action":"delete_message","scope":"room","message_id":1,"thread_id":3}""", posted(M + "room.php").toString())

        // A thread page carrying can_delete and its room id shows a delete button on each row; the
        // deletion goes to room.php with scope thread and the thread's id 9.
        val t = open("thread", page(line(4), more = ""","can_delete":true,"room_id":3""")) { putExtra("id", 9) }
        t.row(0).findViewById<View>(R.id.delete).performClick()
        waitFor("the thread deletion") { t.lines.isEmpty() }
        assertEquals("thread 4 9", posted(M + "room.php").run { "${get("scope")} ${get("message_id")} ${get("thread_id")}" })
    }

    @Test fun searchesTheChat() {
        val a = open("direct", page(line(1, "Hello there"), line(2, "voice-1.m4a", file(6, "voice-1.m4a", "audio/mp4")), line(3, "say hello")))
        a.findViewById<View>(R.id.searchButton).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val field = sheet.window!!.decorView.texts().first { it is EditText }
        field.text = "voice"
        // File names are not searched, so "voice" finds nothing and shows the empty-result label.
        assertEquals(listOf("voice", "Нічого не знайдено"), sheet.labels())
        field.text = "h"
        // A one-letter query lists no results.
        assertEquals(listOf("h"), sheet.labels())
        field.text = " HELLO "
        // The query is trimmed and matched without regard to case; results are listed newest
        // first, each with its sender.
        assertEquals(listOf(" HELLO ", "  bob: say hello", "  bob: Hello there"), sheet.labels())
        sheet.tap("Hello there")
        assertFalse(sheet.isShowing)
    }
}
