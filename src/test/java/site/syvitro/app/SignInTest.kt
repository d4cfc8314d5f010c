/*
 * Checks LoginActivity's browser sign-in: the Google button opens a browser, and an oauth redirect
 * in the app's own scheme that carries a hex token stores the session and moves on to
 * MainActivity. Version replies of 19 keep the update gate from closing the login screen first.
 */
package site.syvitro.app

import android.content.Intent
import android.net.Uri
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SignInTest : AppTest() {
    /**
     * 64 lowercase hex digits, the token length that the redirect accepts.
     */
    private val hex = "0123456789abcdef".repeat(4)

    private fun redirect(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri), app, LoginActivity::class.java)

    @Test fun googleButtonOpensBrowserAndRedirectSignsIn() {
        route(M + "version.php", """{"min_version":19,"latest":19}""")
        val login = launch<LoginActivity>()
        waitFor("the form") { login.findViewById<Button>(R.id.googleSignIn) != null }
        login.findViewById<Button>(R.id.googleSignIn).performClick()
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // Only the part before the query is compared, so the query parameters may vary.
        assertEquals("https://login.example/google-start.php", browser.data.toString().substringBefore('?'))

        val back = launch<LoginActivity>(redirect("syvitro://oauth?token=$hex&username=gina"))
        assertEquals(true, back.isFinishing)
        assertEquals(hex, Session(app).token)
        assertEquals("gina", Session(app).username)
        next<MainActivity>()
    }

    @Test fun redirectWithBadTokenIsIgnoredOnNewIntent() {
        route(M + "version.php", """{"min_version":19,"latest":19}""")
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        waitFor("the form") { controller.get().findViewById<Button>(R.id.googleSignIn) != null }
        // Rejected in turn: 63 digits, 65 digits, a non-hex last digit, another scheme and another
        // host. newIntent delivers each one to the screen that is already running.
        for (bad in listOf("syvitro://oauth?token=${hex.drop(1)}", "syvitro://oauth?token=${hex}0", "syvitro://oauth?token=${hex.dropLast(1)}g",
                "other://oauth?token=$hex", "syvitro://login?token=$hex")) {
            controller.newIntent(redirect(bad))
            assertNull(bad, Session(app).token)
            assertNull(bad, shadowOf(app).nextStartedActivity)
        }
        // Upper-case digits are accepted and stored unchanged.
        controller.newIntent(redirect("syvitro://oauth?token=${hex.uppercase()}"))
        assertEquals(hex.uppercase(), Session(app).token)
        assertEquals(true, controller.get().isFinishing)
        next<MainActivity>()
    }
}
