/*
 * Drives the room settings screen and the room's thread list against a scripted room.php and
 * checks what each kind of member is shown and what each action posts. Every test signs in, routes
 * room.php through a lambda that can answer GET and POST differently, and launches the screen with
 * room id 9. Taps go through act, which waits for the list adapter to be replaced before reading
 * the last POST body. POST bodies are compared as sorted key=value strings, so key order in the
 * JSON never matters.
 */
package site.syvitro.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.IOException
import java.io.InputStream

/**
 * A 1000dp-tall screen gives each list room to lay out every row; the helpers count and search
 * laid-out children only, so a short screen could hide the third member.
 */
@Config(qualifiers = "h1000dp")
class GroupTest : AppTest() {
    /**
     * Builds the five powers as JSON members, e.g. "rename":true,"avatar":true,… joined by commas,
     * ready to splice after "owner" in room().
     */
    private val all = listOf("rename", "avatar", "members", "delete", "threads").joinToString(",") { "\"$it\":true" }

    /** Room 9 as the server gives it to ann, with her [powers]; bob is a plain member, cat an admin. */
    private fun room(title: String, owner: Boolean, powers: String, threads: String = "") = """{"room":{"id":9,"title":"$title"},
        "powers":{"owner":$owner${if (powers.isEmpty()) "" else ",$powers"}},"threads":[$threads],"members":[
        {"id":1,"username":"ann","owner":$owner,"admin":${!owner}},{"id":2,"username":"bob"},
        {"id":3,"username":"cat","admin":true,"can_rename":true}]}"""

    /**
     * Clones each recorded body before reading it, because readUtf8 drains an okio Buffer and
     * later calls would otherwise see it empty.
     */
    private fun posts() = sent.filter { it.method == "POST" }.map { it.body.clone().readUtf8() }

    /**
     * The settings screen keeps its rows in R.id.members and the thread screen in R.id.list, so
     * one helper serves both.
     */
    private fun Activity.list() = findViewById<RecyclerView>(if (this is GroupActivity) R.id.members else R.id.list)

    /**
     * Matches by prefix because a row's name can carry a suffix, as in "ann · Creator"; first
     * throws if no laid-out row matches.
     */
    private fun Activity.row(name: String): View = list().children
        .first { it.findViewById<TextView>(R.id.name).text.startsWith(name) }

    /**
     * isShown is false when the view or any ancestor is hidden, so a control inside a hidden box
     * counts as not shown.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).isShown

    /** Taps [view] and waits for the server's reply to be rendered; gives what was sent. */
    private fun GroupActivity.act(view: View): JSONObject {
        // A new adapter is the sign that the reply was rendered, so the current one is kept to
        // compare by identity.
        val before = list().adapter
        view.performClick()
        // Also needs at least one row, so a blank interim list does not end the wait.
        waitFor("the reply") { list().adapter !== before && list().childCount > 0 }
        return JSONObject(posts().last())
    }

    /**
     * Sorts the keys so the text is stable, e.g. {"title":"Crew","id":9,"action":"rename"} gives
     * "action=rename id=9 title=Crew".
     */
    private fun JSONObject.str() = keys().asSequence().sorted().joinToString(" ") { "$it=${get(it)}" }

    /**
     * Waits for all three member rows (ann, bob, cat), so every test starts from a fully drawn
     * list.
     */
    private fun group(): GroupActivity {
        signIn()
        val group = launch<GroupActivity>(Intent(app, GroupActivity::class.java).putExtra("id", 9).putExtra("name", "Team"))
        waitFor("the room") { group.list().childCount == 3 }
        return group
    }

    @Test fun ownerManagesTheGroup() {
        // A POST returns the renamed room and a GET the original, so the title only reads "Crew"
        // after a save's reply has been rendered.
        routes[M + "room.php"] = { r -> room(if (r.method == "POST") "Crew" else "Team", true, all) }
        val g = group()
        assertTrue(g.shown(R.id.renameBox) && g.shown(R.id.avatar) && g.shown(R.id.memberBox))
        assertEquals("ann · Creator", g.row("ann").findViewById<TextView>(R.id.name).text.toString())
        assertFalse(g.row("ann").shown(R.id.appoint) || g.row("ann").shown(R.id.remove))
        assertTrue(g.row("bob").shown(R.id.appoint) && g.row("bob").shown(R.id.remove) && !g.row("bob").shown(R.id.powers))
        assertTrue(g.row("cat").shown(R.id.powers) && !g.row("cat").shown(R.id.appoint) && !g.row("cat").shown(R.id.remove))

        // The spaces around the name are there to show the sent title is trimmed to "Crew".
        g.findViewById<EditText>(R.id.renameInput).setText(" Crew ")
        assertEquals("action=rename id=9 title=Crew", g.act(g.findViewById(R.id.renameSave)).str())
        assertEquals("Crew", g.findViewById<TextView>(R.id.title).text.toString())
        g.findViewById<EditText>(R.id.memberName).setText("dan")
        assertEquals("action=add_member id=9 username=dan", g.act(g.findViewById(R.id.addMember)).str())
        // The name field is cleared once the member is added.
        assertEquals("", g.findViewById<EditText>(R.id.memberName).text.toString())
        assertEquals("action=appoint id=9 user_id=2", g.act(g.row("bob").findViewById(R.id.appoint)).str())
        // Cat's row starts from her data, where only can_rename is true; after this unticking and
        // ticking, the save must send every power flag as 0 or 1, with only can_threads=1.
        g.row("cat").findViewById<CheckBox>(R.id.canRename).isChecked = false
        g.row("cat").findViewById<CheckBox>(R.id.canThreads).isChecked = true
        assertEquals("action=powers can_avatar=0 can_delete=0 can_members=0 can_rename=0 can_threads=1 id=9 user_id=3",
            g.act(g.row("cat").findViewById(R.id.savePowers)).str())
        assertEquals("action=remove_admin id=9 user_id=3", g.act(g.row("cat").findViewById(R.id.removeAdmin)).str())
        assertEquals("action=remove_member id=9 user_id=2", g.act(g.row("bob").findViewById(R.id.remove)).str())

        // Feeds a fake image through the content resolver, then answers the picker that the avatar
        // tap started with that URI.
        val photo = Uri.parse("content://photos/1")
        shadowOf(app.contentResolver).registerInputStream(photo, "PHOTO".byteInputStream())
        g.findViewById<View>(R.id.avatar).performClick()
        val before = g.list().adapter
        shadowOf(g).receiveResult(shadowOf(g).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
        // The upload's reply re-renders the list, so a replaced adapter means the POST has been
        // sent.
        waitFor("the avatar") { g.list().adapter !== before }
        val upload = posts().last()
        // The upload is multipart: it needs an action field whose value is avatar (followed by the
        // part's line break) and the image bytes.
        assertTrue(upload, "name=\"action\"" in upload && "avatar\r\n" in upload && "PHOTO" in upload)
    }

    /**
     * The stream records the thread that reads it and then fails, so one run checks both that
     * reading is off the main thread and that the error text reaches the status line.
     */
    @Test fun avatarIsReadOffTheMainThreadAndAFailedReadIsShown() {
        routes[M + "room.php"] = { room("Team", true, all) }
        val g = group()
        var readOn: Thread? = null
        val photo = Uri.parse("content://photos/2")
        shadowOf(app.contentResolver).registerInputStream(photo, object : InputStream() {
            override fun read(): Int { readOn = Thread.currentThread(); throw IOException("The photo is gone.") }
        })
        g.findViewById<View>(R.id.avatar).performClick()
        shadowOf(g).receiveResult(shadowOf(g).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
        waitFor("the failure") { g.shown(R.id.status) }
        assertEquals("The photo is gone.", g.findViewById<TextView>(R.id.status).text.toString())
        assertNotEquals(Looper.getMainLooper().thread, readOn)
    }

    @Test fun adminSeesOnlyTheControlsOfHisPowers() {
        // Ann is an admin with only the members power; any POST is refused with the error text the
        // test then expects on screen.
        routes[M + "room.php"] = { r ->
            if (r.method == "POST") """!{"ok":false,"error":"You do not have that power in this group."}"""
            else room("Team", false, "\"members\":true")
        }
        val g = group()
        assertTrue(!g.shown(R.id.renameBox) && !g.shown(R.id.avatar) && g.shown(R.id.memberBox))
        // Without the other powers, the owner's and the other admin's rows offer no remove, and no
        // powers editor is shown.
        assertFalse(g.row("ann").shown(R.id.remove) || g.row("cat").shown(R.id.remove) || g.row("cat").shown(R.id.powers))
        assertTrue(g.row("bob").shown(R.id.remove) && !g.row("bob").shown(R.id.appoint))
        g.row("bob").findViewById<View>(R.id.remove).performClick()
        waitFor("the refusal") { g.shown(R.id.status) }
        assertEquals("You do not have that power in this group.", g.findViewById<TextView>(R.id.status).text.toString())
        // Three rows remain after the refusal, so nothing was dropped locally.
        assertEquals(3, g.list().childCount)
    }

    /**
     * Launches without waiting; each test picks its own ready condition.
     */
    private fun threads(): ThreadsActivity {
        signIn()
        return launch(Intent(app, ThreadsActivity::class.java).putExtra("id", 9).putExtra("name", "Team"))
    }

    @Test fun threadsAreListedStartedAndOpened() {
        // The lambda appends a thread on each POST and returns the grown list for every request,
        // so the reload after starting a thread shows two rows.
        var list = """{"id":31,"title":"Plans"}"""
        routes[M + "room.php"] = { r ->
            if (r.method == "POST") list += """,{"id":32,"title":"Ideas"}"""
            room("Team", false, "\"threads\":true", list)
        }
        val t = threads()
        waitFor("the threads") { t.list().childCount == 1 }
        assertTrue(t.shown(R.id.input) && t.shown(R.id.primary) && t.shown(R.id.secondary))
        t.findViewById<EditText>(R.id.input).setText("Ideas")
        t.findViewById<View>(R.id.primary).performClick()
        waitFor("the new thread") { t.list().childCount == 2 }
        // single() also proves exactly one POST was sent.
        assertEquals("action=thread id=9 title=Ideas", JSONObject(posts().single()).str())
        assertEquals("", t.findViewById<EditText>(R.id.input).text.toString())

        t.row("Plans").performClick()
        val chat = shadowOf(app).nextStartedActivity
        // shortClassName starts with a dot, which drop(1) removes before comparing; the thread
        // carries both its own id 31 and its room id 9.
        assertEquals("ChatThreadActivity thread 31 9", "${chat.component!!.shortClassName.drop(1)} ${chat.getStringExtra("kind")} " +
            "${chat.getIntExtra("id", 0)} ${chat.getIntExtra("roomId", 0)}")
        t.findViewById<View>(R.id.secondary).performClick()
        // The secondary button opens the room's settings for the same room id.
        assertEquals(9, next<GroupActivity>().intent.getIntExtra("id", 0))
    }

    /**
     * With no powers beyond the owner flag and no threads, the screen shows only its empty text
     * and hides the input and both buttons.
     */
    @Test fun withoutPowersThreadsAreOnlyRead() {
        route(M + "room.php", room("Team", false, ""))
        val t = threads()
        waitFor("the room") { t.shown(R.id.status) }
        assertEquals("No threads yet.", t.findViewById<TextView>(R.id.status).text.toString())
        assertFalse(t.shown(R.id.input) || t.shown(R.id.primary) || t.shown(R.id.secondary))
    }
}
