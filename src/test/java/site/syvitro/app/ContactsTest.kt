/*
 * Tests the contact screens: the people list with its incoming requests, starting a direct chat by
 * username, and creating a group. Each form is filled through its input and sent with its primary
 * button, and opened takes the next started activity, checks it is the chat thread and returns its
 * kind, id and name. The server's side is checked from the JSON bodies recorded for people.php and
 * rooms.php.
 */
package site.syvitro.app

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ContactsTest : AppTest() {
    private fun Activity.submit(text: String) {
        findViewById<EditText>(R.id.input).setText(text)
        findViewById<TextView>(R.id.primary).performClick()
    }

    private fun Activity.status() = findViewById<TextView>(R.id.status).text.toString()

    /** Waits for the chat this screen opens and gives its kind, id and name. */
    private fun opened(): List<Any?> {
        // Takes the started intent off the queue, so each call sees the next chat opened.
        waitFor("the chat") { shadowOf(app).peekNextStartedActivity() != null }
        val i = shadowOf(app).nextStartedActivity
        assertEquals(ChatThreadActivity::class.java.name, i.component?.className)
        return listOf(i.getStringExtra("kind"), i.getIntExtra("id", 0), i.getStringExtra("name"))
    }

    @Test fun sendsARequestAndAcceptsAnIncomingOne() {
        signIn()
        // GET lists one incoming request from carl; every POST is answered as accepted with direct
        // chat 33.
        routes[M + "people.php"] = { r ->
            if (r.method == "GET") """{"incoming":[{"id":21,"username":"carl"}]}""" else """{"ok":true,"direct_id":33}"""
        }
        val people = launch<PeopleActivity>()
        val list = people.findViewById<RecyclerView>(R.id.list)
        waitFor("the requests") { list.childCount == 1 }
        assertEquals("carl", list.getChildAt(0).findViewById<TextView>(R.id.name).text.toString())
        // The padded name is sent trimmed and the input is then cleared.
        people.submit(" dave ")
        waitFor("the request") { people.status() == "Request sent." }
        assertEquals("", people.findViewById<EditText>(R.id.input).text.toString())
        list.getChildAt(0).performClick()
        // Tapping the request opens direct chat 33 with no name.
        assertEquals(listOf("direct", 33, null), opened())
        // The first recorded people.php body is skipped; the next two must be the request by
        // username and the acceptance by request id.
        assertEquals(listOf("request" to "dave", "accept" to 21),
            bodies(M + "people.php").drop(1).take(2).map { it.getString("action") to (it.opt("username") ?: it.opt("request_id")) })
    }

    @Test fun startsAChatByUsernameOrShowsTheRefusal() {
        signIn()
        // Only a body naming erin succeeds, opening chat 40 as Erin; any other name is refused
        // with a message.
        routes[M + "people.php"] = { r ->
            if (r.body.clone().readUtf8().contains("\"erin\"")) """{"ok":true,"direct_id":40,"name":"Erin"}"""
            else """!{"ok":false,"error":"No such user."}"""
        }
        val form = launch<StartChatActivity>()
        form.submit("nobody")
        waitFor("the refusal") { form.status() == "No such user." }
        form.submit("erin")
        assertEquals(listOf("direct", 40, "Erin"), opened())
        assertTrue(form.isFinishing)
        assertEquals("open", bodies(M + "people.php").last().getString("action"))
    }

    @Test fun createsAGroupAndOpensIt() {
        signIn()
        route(M + "rooms.php", """{"room":{"id":50,"title":"Hikers"},"powers":{},"members":[],"threads":[]}""")
        val form = launch<NewGroupActivity>()
        // The group opens as a room with the server's id and title, the form closes, and the title
        // is the only body sent.
        form.submit("Hikers")
        assertEquals(listOf("room", 50, "Hikers"), opened())
        assertTrue(form.isFinishing)
        assertEquals("Hikers", bodies(M + "rooms.php").single().getString("title"))
    }
}
