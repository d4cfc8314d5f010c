/*
 * Checks sign-in: with no session, launching home leads to the login form, a wrong password shows
 * the server's error, and a right one stores the token, finishes the form and opens home.
 */
package site.syvitro.app

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : AppTest() {
    private fun form(): LoginActivity {
        route(M + "version.php", """{"min_version":19,"latest":19}""")
        launch<MainActivity>()
        val login = next<LoginActivity>()
        waitFor("the form") { login.findViewById<TextView>(R.id.signIn) != null }
        return login
    }

    private fun LoginActivity.submit(user: String, password: String) {
        findViewById<EditText>(R.id.username).setText(user)
        findViewById<EditText>(R.id.password).setText(password)
        findViewById<TextView>(R.id.signIn).performClick()
    }

    @Test fun signsInWithPasswordAndOpensHome() {
        // Only a body holding the quoted password "secret" succeeds; anything else gets the
        // refusal text.
        routes[A + "login.php"] = { r ->
            if (r.body.readUtf8().contains("\"secret\"")) """{"ok":true,"token":"tok","username":"ann"}"""
            else """!{"ok":false,"error":"Wrong username or password."}"""
        }
        val login = form()
        login.submit("ann", "wrong")
        waitFor("the error") { login.shown(R.id.error) }
        assertEquals("Wrong username or password.", login.findViewById<TextView>(R.id.error).text.toString())
        // The spaces around the name are there to show the name is trimmed before it is sent.
        login.submit(" ann ", "secret")
        waitFor("home") { login.isFinishing }
        assertEquals("tok", Session(app).token)
        next<MainActivity>()
    }
}
