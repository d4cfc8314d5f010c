/*
 * Checks the chat settings dialog: saving a nickname and a local avatar, blocking and unblocking,
 * deleting a chat, and which member a room's actions target. Each action posts to alias.php, and
 * the tests read the last recorded body back as JSON or multipart text. The dialog is taken from
 * ShadowDialog as the latest one shown, and results are confirmed through the chat's status line
 * or the screen finishing.
 */
package site.syvitro.app

import android.app.Dialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ChatSettingsTest : ChatTest() {
    /**
     * Opens the dialog with the chat's settings button; it is the latest dialog only if nothing
     * else opened one since.
     */
    private fun ChatThreadActivity.settings(): Dialog {
        findViewById<View>(R.id.settings).performClick()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Taps a dialog button, waits for the chat's status line to read the given text, then checks
     * the dialog closed.
     */
    private fun ChatThreadActivity.press(id: Int, status: String) {
        val d = settings()
        d.findViewById<View>(id).performClick()
        waitFor(status) { label(R.id.status) == status }
        assertFalse(d.isShowing)
    }

    private val alias = M + "alias.php"

    @Test fun savesNicknameAvatarAndBlock() {
        val a = open("direct", page(line(1), more = ""","peer_id":8,"nickname":"Bobby""""))
        route(alias, "{}")
        val d = a.settings()
        assertFalse(d.findViewById<View>(R.id.people).isShown)
        val nick = d.findViewById<EditText>(R.id.nickname)
        assertEquals("Bobby", nick.text.toString())
        // Spaces around the nickname are trimmed before posting, and saving reloads messages.php.
        nick.setText(" Rob ")
        val loads = requests(M + "messages.php").size
        d.findViewById<View>(R.id.saveNick).performClick()
        waitFor("the refresh") { requests(M + "messages.php").size > loads }
        assertFalse(d.isShowing)
        assertEquals("""{"action":"nickname","peer":8,"nickname":"Rob"}""", posted(alias).toString())

        // Block and unblock post peer 8, the peer_id of the loaded page.
        a.press(R.id.blockOn, "Аккаунт заблокирован.")
        assertEquals("""{"action":"block","peer":8}""", posted(alias).toString())
        a.press(R.id.blockOff, "Аккаунт разблокирован.")
        assertEquals("""{"action":"unblock","peer":8}""", posted(alias).toString())

        // The avatar goes as multipart with action, peer and the picked file's bytes, typed
        // image/png from the .png name.
        a.settings().findViewById<View>(R.id.localAvatar).performClick()
        pick(a, "face.png")
        waitFor("the avatar") { a.label(R.id.status) == "Photo saved." }
        val sent = requests(alias).last().body.clone().readUtf8()
        assertEquals("avatar 8 data of face.png", listOf("action", "peer", "photo").joinToString(" ") { sent.part(it) })
        assertTrue("Content-Type: image/png" in sent)
    }

    @Test fun deletesTheConversationOnlyWhenTheServerAgrees() {
        val a = open("direct", page(line(1)))
        // The reply begins with "!", so it is refused: the server's error shows, the dialog stays
        // up and the chat stays open.
        route(alias, """!{"ok":false,"error":"Not yours."}""")
        val d = a.settings()
        d.findViewById<View>(R.id.deleteChat).performClick()
        waitFor("the refusal") { a.label(R.id.status) == "Not yours." }
        assertTrue(d.isShowing && !a.isFinishing)
        // A plain reply lets the same button delete the chat, closing both dialog and screen.
        route(alias, "{}")
        d.findViewById<View>(R.id.deleteChat).performClick()
        waitFor("the deletion") { a.isFinishing }
        assertFalse(d.isShowing)
        assertEquals("""{"action":"delete","kind":"direct","id":5}""", posted(alias).toString())
    }

    @Test fun groupSettingsActOnTheCheckedOrFirstMember() {
        route(M + "room.php", room(false))
        route(alias, "{}")
        val a = open("room", page(line(1), more = ""","members":[{"id":3,"username":"cat"},{"id":4,"username":"dog"}]"""))
        // With nothing checked the room block targets the first member, id 3; checking dog makes
        // the next block target id 4.
        a.press(R.id.blockOn, "Аккаунт заблокирован.")
        assertEquals(3, posted(alias)["peer"])
        val d = a.settings()
        d.window!!.decorView.texts().first { it is CheckBox && it.text == "dog" }.performClick()
        d.findViewById<View>(R.id.blockOn).performClick()
        waitFor("the second block") { requests(alias).size == 2 }
        assertEquals(4, posted(alias)["peer"])

        // A direct chat without peer_id has no person to act on, so block shows a prompt and posts
        // nothing; the count stays 2.
        val direct = open("direct", page(line(1)))
        direct.settings().findViewById<View>(R.id.blockOn).performClick()
        assertEquals("Choose a person.", direct.label(R.id.status))
        assertEquals(2, requests(alias).size)
    }
}
