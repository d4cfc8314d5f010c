/*
 * Checks how server answers become what the profile screen shows, by routing profile.php and
 * reading either the loaded name or the status error.
 */
package site.syvitro.app

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Api.execute's rules, seen on the profile screen: the name it loads, or the error it shows. */
class ApiTest : AppTest() {
    /**
     * Waits until the status line is shown or the name field is filled, and reports whichever
     * happened.
     */
    private fun load(answer: String): String {
        route(M + "profile.php", answer)
        val screen = launch<ProfileActivity>()
        val name = screen.findViewById<EditText>(R.id.username)
        waitFor("the profile") { screen.shown(R.id.status) || name.text.isNotEmpty() }
        return if (screen.shown(R.id.status)) "error: " + screen.findViewById<TextView>(R.id.status).text else "name: ${name.text}"
    }

    @Test fun executeDecidesByStatusAndOkFlag() {
        signIn()
        assertEquals("name: bob", load("""{"username":"bob"}"""))
        assertEquals("error: Name taken.", load("""{"ok":false,"error":"Name taken."}"""))
        assertEquals("error: Refused.", load("""!{"ok":true,"error":"Refused."}"""))
        assertEquals("error: The model did not answer.", load("!<html>Bad gateway</html>"))
        // A 200 HTML body is not treated as an error, and the name falls back to the signed-in
        // "ann".
        assertEquals("name: ann", load("<html>fine</html>"))
    }

    @Test fun missingTokenFailsWithoutTheNetwork() {
        assertEquals("error: Sign in required.", load("""{"username":"bob"}"""))
        // Without a token, nothing reaches the server.
        assertTrue(sent.isEmpty())
    }
}
