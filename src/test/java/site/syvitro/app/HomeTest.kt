/*
 * Checks the home chat list: which chats it lists, its unread marks and badge broadcast, the chip
 * and search filters, opening a chat, and its empty texts. Each test signs in, answers version.php
 * with a matching version and chats.php with the given entries, then reads the laid-out rows of
 * R.id.list. One test holds back the chat load with a latch to check that its late result does not
 * replace the dialog tab's rows.
 */
package site.syvitro.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class HomeTest : AppTest() {
    /**
     * Waits until chats.php has been asked and the spinner is gone, so the rows describe the
     * loaded chats.
     */
    private fun home(chats: String): MainActivity {
        signIn()
        route(M + "version.php", """{"min_version":19,"latest":19}""")
        route(M + "chats.php", """{"chats":[$chats]}""")
        val main = launch<MainActivity>()
        waitFor("the chats") { bodies(M + "chats.php").isNotEmpty() && !main.shown(R.id.progress) }
        return main
    }

    private fun MainActivity.rows(): List<View> {
        waitFor { true }
        val l = findViewById<RecyclerView>(R.id.list)
        return List(l.childCount) { l.getChildAt(it) }
    }
    private fun MainActivity.names() = rows().map { it.findViewById<TextView>(R.id.name).text.toString() }
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.search(q: String) = findViewById<EditText>(R.id.search).setText(q)
    /**
     * Gives null when the empty text is hidden, so a test can tell "no message" from a particular
     * message.
     */
    private fun MainActivity.empty() = if (shown(R.id.empty)) findViewById<TextView>(R.id.empty).text.toString() else null

    @Test fun listsChatsFiltersAndOpensTheTappedOne() {
        val main = home("""{"kind":"thread","id":9,"name":"Topic","preview":"x","unread":true,"last_id":1},
            {"kind":"direct","id":7,"name":"Anna","preview":"see you","unread":true,"last_id":3},
            {"kind":"room","id":7,"name":"Team","preview":"Bob joined","unread":false,"last_id":5}""")
        // The thread entry is left out of the list, which keeps the direct chat and the room only.
        assertEquals(listOf("Anna", "Team"), main.names())
        assertEquals(listOf(View.VISIBLE, View.GONE), main.rows().map { it.findViewById<View>(R.id.unread).visibility })
        val badge = shadowOf(app).broadcastIntents.last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        // The badge count is 1: Anna is the one unread chat among the listed rows.
        assertEquals(1, badge.getIntExtra("badge_count", -1))
        main.click(R.id.chipDirect)
        assertEquals(listOf("Anna"), main.names())
        main.click(R.id.chipGroups)
        assertEquals(listOf("Team"), main.names())
        main.click(R.id.chipAll)
        // " BOB " matches the room through its preview "Bob joined", so search trims, ignores case
        // and looks at previews as well as names.
        main.search(" BOB ")
        assertEquals(listOf("Team"), main.names())
        main.search("anna")
        main.rows()[0].performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(ChatThreadActivity::class.java.name, open.component?.className)
        assertEquals(listOf("direct", 7, "Anna"), listOf(open.getStringExtra("kind"), open.getIntExtra("id", 0), open.getStringExtra("name")))
    }

    @Test fun dialogTabShowsItsRowsWhateverTheChipOrAnEarlierChatLoad() {
        signIn()
        route(M + "version.php", """{"min_version":19,"latest":19}""")
        val chats = CountDownLatch(1)
        var served = false
        // The chat list reply blocks on the latch for up to five seconds, so it arrives only after
        // the dialog tab is open.
        routes[M + "chats.php"] = {
            chats.await(5, TimeUnit.SECONDS); served = true
            """{"chats":[{"kind":"direct","id":7,"name":"Anna","last_id":3}]}"""
        }
        // The dialog tab reads its rows from another chats.php route, which lists one entry titled
        // Trip.
        route(A + "chats.php", """{"chats":[{"id":3,"title":"Trip"}]}""")
        val main = launch<MainActivity>()
        waitFor("the shell") { main.shown(R.id.chipDirect) }
        main.click(R.id.chipDirect)
        main.click(R.id.tabDialog)
        waitFor("the dialogs") { main.names() == listOf("Trip") }
        chats.countDown()
        waitFor("the chat load") { served }
        // Gives the late chat load time to be rendered; the rows must still be the dialog tab's.
        Thread.sleep(300)
        assertEquals(listOf("Trip"), main.names())
    }

    /**
     * An empty text reads as "no chats" with no query, as "nothing found" when a query matches
     * nothing, and returns to the first once the query is cleared.
     */
    @Test fun emptyTextTellsASearchMissFromNoChats() {
        val main = home("")
        assertEquals(app.getString(R.string.empty_chats), main.empty())
        main.search("zed")
        assertEquals(app.getString(R.string.search_nothing), main.empty())
        main.search("")
        assertEquals(app.getString(R.string.empty_chats), main.empty())
    }
}
