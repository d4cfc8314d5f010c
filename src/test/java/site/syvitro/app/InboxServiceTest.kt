/*
 * Runs the background inbox service against scripted replies, one per poll, and checks the
 * notifications, call screen and badge it produces. serve makes each chats.php and calls.php
 * request take the next entry of its list, and polled waits on the count of calls.php requests to
 * know a poll has ended. Session.openChat and Session.ringing are shared between tests, so the
 * After hook resets them and destroys the service.
 */
package site.syvitro.app

import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class InboxServiceTest : AppTest() {
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Gives the posted notification with that id, or null when there is none.
     */
    private fun shown(id: Int) = shadowOf(nm).getNotification(id)
    /**
     * Each chat is named "kind id" and previews "msg last", so a notification's title and text
     * show which entry it came from.
     */
    private fun chat(kind: String, id: Int, unread: Boolean, last: Int) =
        """{"kind":"$kind","id":$id,"name":"$kind $id","preview":"msg $last","unread":$unread,"last_id":$last}"""
    private val ringing = """{"id":4,"status":"ringing","state":"invited","caller_name":"Bob"}"""

    private var service: ServiceController<InboxService>? = null

    /** Runs the service, answering chats.php and calls.php with poll n's entry (the last repeats). */
    private fun serve(chats: List<String>, calls: List<String>) {
        signIn()
        var c = 0
        var k = 0
        // Each request moves its own counter on, and minOf holds it at the last index; with two
        // entries, requests get 0, 1, 1, 1 and so on.
        routes[M + "chats.php"] = { """{"chats":[${chats[minOf(c++, chats.lastIndex)]}]}""" }
        routes[M + "calls.php"] = { """{"calls":[${calls[minOf(k++, calls.lastIndex)]}]}""" }
        service = Robolectric.buildService(InboxService::class.java).create().startCommand(0, 1)
    }

    /** Waits until poll [n] has handled its chats (its calls are asked for next). */
    private fun polled(n: Int) = waitFor("poll $n") { sent.count { it.path!!.endsWith("calls.php") } >= n }

    /**
     * Drains every started activity until the shadow returns null, so a second call screen would
     * show up as a second element.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @After fun stop() { service?.destroy(); Session.openChat = null; Session.ringing = 0 }

    @Test fun notifiesNewMessagesAndIncomingCallsAndUpdatesTheBadge() {
        // The first poll only records how far each chat has been read; a notification appears only
        // when a later poll brings a newer last_id.
        serve(listOf(chat("direct", 1, true, 5), chat("direct", 1, true, 6) + "," + chat("thread", 2, true, 1)), listOf(ringing))
        polled(1)
        assertNull(shown(100001))
        // Direct chat 1 is remembered at message 5 after the first poll.
        assertEquals(5, Session(app).lastSeen("direct:1"))
        waitFor("the call screen") { shadowOf(app).peekNextStartedActivity() != null }
        // The ringing call posts a notification titled with the caller's name and starts the
        // incoming call screen for call 4.
        assertEquals("Bob", shown(8004).extras.getString("android.title"))
        val ring = started().single()
        assertEquals(IncomingCallActivity::class.java.name to 4, ring.component?.className to ring.getIntExtra("callId", 0))
        polled(2)
        assertEquals("direct 1" to "msg 6", shown(100001).extras.let { it.getString("android.title") to it.getString("android.text") })
        assertEquals(1, shadowOf(app).broadcastIntents.last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }.getIntExtra("badge_count", -1))
        service!!.destroy()
        val polls = sent.size
        // After destroy, no further requests may be sent during this wait, so polling must stop
        // with the service.
        Thread.sleep(3500)
        assertEquals(polls, sent.size)
    }

    @Test fun skipsOpenAndReadChatsAndNotifiesEachOnce() {
        // The chat marked open is never notified, but its last seen message must still move
        // forward.
        Session.openChat = "room:2"
        serve(listOf(chat("direct", 1, true, 5) + "," + chat("room", 2, true, 8) + "," + chat("direct", 3, false, 2),
            chat("direct", 1, true, 6) + "," + chat("room", 2, true, 9) + "," + chat("direct", 3, false, 3)), listOf(ringing, ringing, ""))
        polled(2)
        assertEquals(listOf(7, 8004, 100001), nm.activeNotifications.map { it.id }.sorted())
        assertEquals(9, Session(app).lastSeen("room:2"))
        // Cancelling the message notification and polling again with the same last_id must not
        // post it a second time.
        nm.cancel(100001)
        polled(3)
        waitFor("the call to end") { shown(8004) == null }
        assertNull(shown(100001))
        // Two ringing polls start the call screen only once.
        assertEquals(1, started().size)
    }
}
