/*
 * Decides where the app starts: on a fresh launch it fetches the server's minimum version off the
 * main thread, then opens the update screen, the main screen when a token is already stored, or
 * the sign-in form. An OAuth redirect is checked first, both in onCreate and in onNewIntent; a
 * valid one saves its token and username to the Session and opens the main screen. Password
 * sign-in calls Api.login on the IO dispatcher and shows the exception's message if it fails.
 * Every route out of this activity ends with finish.
 */
package site.syvitro.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private val session by lazy { Session(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Completing the OAuth round-trip: the redirect carries the token and username.
        if (consumeOAuth(intent)) return

        setContentView(R.layout.activity_gate)

        lifecycleScope.launch {
            val minVersion = withContext(Dispatchers.IO) {
                // A failed version check becomes null, so a network error falls through to the
                // token or form branch instead of blocking launch.
                runCatching { Api(session).minimumVersion() }.getOrNull()
            }
            when {
                // For example, a server minimum of 12 with a VERSION_CODE of 11 opens the update
                // screen even when a token is stored.
                minVersion != null && minVersion.minVersion > BuildConfig.VERSION_CODE ->
                    openUpdate(minVersion)
                session.token != null -> openMain()
                else -> showForm()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the latest redirect.
        setIntent(intent)
        consumeOAuth(intent)
    }

    private fun showForm() {
        setContentView(R.layout.activity_login)

        val username = findViewById<EditText>(R.id.username)
        val password = findViewById<EditText>(R.id.password)
        val signIn = findViewById<Button>(R.id.signIn)
        val error = findViewById<TextView>(R.id.error)

        signIn.setOnClickListener {
            val user = username.text.toString().trim()
            val pass = password.text.toString()

            error.visibility = View.GONE

            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        Api(session).login(user, pass)
                    }
                    openMain()
                } catch (e: Exception) {
                    // The fallback text is shown only when the exception carries no message.
                    error.text = e.message ?: "Could not sign in."
                    error.visibility = View.VISIBLE
                }
            }
        }

        // Opens the Google consent screen in the browser.
        findViewById<Button>(R.id.googleSignIn).setOnClickListener {
            error.visibility = View.GONE
            val next = Uri.encode("google-app.php")
            val url = "https://login.example/google-start.php?next=$next"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /** Returns true if [intent] was the OAuth redirect and was handled. */
    private fun consumeOAuth(intent: Intent?): Boolean {
        val data = intent?.data ?: return false
        if (data.scheme != "syvitro" || data.host != "oauth") return false
        val token = data.getQueryParameter("token")?.trim().orEmpty()
        // Only exactly 64 hex characters, in either case, are accepted; anything else is treated
        // as not a redirect and leaves the current screen as it is.
        if (token.length != 64 || !token.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }) return false
        session.token = token
        // A blank or missing username is stored as null.
        session.username = data.getQueryParameter("username")?.trim()?.takeIf { it.isNotEmpty() }
        openMain()
        return true
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing means the back button does not return to the start screen.
        finish()
    }

    private fun openUpdate(minVersion: MinVersion) {
        startActivity(Intent(this, UpdateActivity::class.java)
            .putExtra("url", minVersion.apk)
            .putExtra("message", minVersion.message))
        finish()
    }
}
