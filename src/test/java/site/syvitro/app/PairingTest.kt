/*
 * Drives the roulette and bump pairing screens against scripted server replies, checking both the
 * order of requests and the spacing of polls. answer installs a route that records each request's
 * action with the looper time and returns the next scripted reply. tickUntil advances the main
 * looper's clock so that delayed polls fire, and steps then turns the record into an action list
 * while checking the poll gaps.
 */
package site.syvitro.app

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PairingTest : AppTest() {
    /** What the app asked for, with the main looper's clock at that moment. */
    private val asked = java.util.concurrent.CopyOnWriteArrayList<Pair<String, Long>>()

    /** Answers [path] with [replies] in turn, each for the request whose [key] it names. */
    private fun answer(path: String, key: String, vararg replies: Pair<String, String>) {
        // Replies are used front first. A request beyond the script makes removeFirst throw, and a
        // request whose action differs fails the check with "asked <action>"; either way the
        // action is already recorded in asked.
        val queue = ArrayDeque(replies.toList())
        routes[M + path] = { r ->
            val act = JSONObject(r.body.readUtf8()).getString(key)
            asked += act to SystemClock.uptimeMillis()
            queue.removeFirst().also { check(it.first == act) { "asked $act" } }.second
        }
    }

    /** Lets the main looper's time run until [done] holds. */
    private fun tickUntil(what: String, done: () -> Boolean) = waitFor(what) {
        // Each attempt advances the paused clock by 100 ms, so a poll that the app delays by 2000
        // ms fires after about 20 attempts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done()
    }

    /** The actions asked for, checking that each poll waited [gap] ms after the join or poll before it. */
    private fun steps(gap: Long) = asked.mapIndexed { i, (act, at) ->
        check(act != "poll" || at - asked.take(i).last { it.first != "leave" }.second >= gap) { "early poll: $asked" }
        act
    }

    private fun Activity.status() = findViewById<TextView>(R.id.status).text.toString()

    private fun Activity.opened(kind: String, id: Int, name: String) {
        val chat = shadowOf(app).nextStartedActivity
        // shortClassName keeps a leading dot for classes in the app package, which drop(1)
        // removes, and a missing id extra reads as 0.
        assertEquals("ChatThreadActivity $kind $id $name", "${chat.component!!.shortClassName.drop(1)} " +
            "${chat.getStringExtra("kind")} ${chat.getIntExtra("id", 0)} ${chat.getStringExtra("name")}")
        // The pairing screen must close itself once it has handed over to the chat.
        assertEquals(true, isFinishing)
    }

    @Test fun rouletteWaitsThenOpensThePairedChat() {
        signIn()
        val wait = """{"waiting":true,"pair_id":0}"""
        // Two waiting replies force a second poll, so the gap check covers two spaced polls before
        // pair 77 arrives.
        answer("roulette.php", "action", "join" to wait, "poll" to wait, "poll" to """{"waiting":false,"pair_id":77}""")
        val r = launch<RouletteActivity>()
        r.findViewById<View>(R.id.primary).performClick()
        assertEquals("Looking for someone", r.status())
        tickUntil("the pair") { r.isFinishing }
        assertEquals(listOf("join", "poll", "poll"), steps(2000))
        r.opened("roulette", 77, "Roulette")
    }

    @Test fun leavingTheRouletteQueue() {
        signIn()
        val none = """{"waiting":false,"pair_id":0}"""
        // The app still polls once after leaving, and steps times that poll from the join rather
        // than from the leave.
        answer("roulette.php", "action", "join" to """{"waiting":true,"pair_id":0}""", "leave" to none, "poll" to none)
        val r = launch<RouletteActivity>()
        r.findViewById<View>(R.id.primary).performClick()
        waitFor("the join") { asked.size == 1 }
        r.findViewById<View>(R.id.secondary).performClick()
        waitFor("the leave") { r.status() == "You left the queue." }
        tickUntil("the last poll") { r.status() == "Nobody is waiting yet." }
        assertEquals(listOf("join", "leave", "poll"), steps(2000))
    }

    @Test fun bumpFromTheMenuOpensTheDirectChat() {
        signIn()
        // The first poll already pairs, so exactly one poll, at 1000 ms or later, comes before the
        // direct chat opens.
        answer("bump.php", "act", "bump" to """{"paired":false,"waiting":true,"direct_id":0,"name":""}""",
            "poll" to """{"paired":true,"waiting":false,"direct_id":12,"name":"bob"}""")
        launch<MenuActivity>().findViewById<View>(R.id.bump).performClick()
        val b = next<BumpActivity>()
        b.findViewById<View>(R.id.primary).performClick()
        assertEquals("Bumping", b.status())
        tickUntil("the pair") { b.isFinishing }
        assertEquals(listOf("bump", "poll"), steps(1000))
        b.opened("direct", 12, "bob")
    }

    @Test fun bumpWithNobodyOrARefusalSaysSo() {
        signIn()
        // The first bump gets a refusal whose error text becomes the status. The second bump
        // waits, and its only poll lapses with neither paired nor waiting.
        answer("bump.php", "act", "bump" to """!{"ok":false,"error":"Sign in required."}""",
            "bump" to """{"paired":false,"waiting":true,"direct_id":0,"name":""}""",
            "poll" to """{"paired":false,"waiting":false,"direct_id":0,"name":""}""")
        val b = launch<BumpActivity>()
        b.findViewById<View>(R.id.primary).performClick()
        waitFor("the refusal") { b.status() == "Sign in required." }
        b.findViewById<View>(R.id.primary).performClick()
        tickUntil("the lapse") { b.status() == "Nobody bumped at the same time." }
        assertEquals(listOf("bump", "bump", "poll"), steps(1000))
    }
}
