/*
 * Pairs this user with whoever presses Bump at about the same time and opens a direct chat with
 * them. The form's text field is hidden, so the screen is a single button. A press sends "bump",
 * then sends "poll" once a second while the answer says waiting and carries no direct_id. A
 * positive direct_id opens the chat thread for that id and name and closes this screen; any other
 * outcome, or a thrown error, ends in the status line.
 */
package site.syvitro.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Bump: two people who press at about the same time are paired and get a direct chat.
class BumpActivity : FormActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.title).text = "Bump"
        // Bump takes no text, so the field is removed from the layout.
        findViewById<EditText>(R.id.input).visibility = View.GONE
        findViewById<Button>(R.id.primary).text = "Bump"
        findViewById<Button>(R.id.primary).setOnClickListener { bump() }
    }

    private fun bump() {
        status("Bumping")
        lifecycleScope.launch {
            try {
                var answer = withContext(Dispatchers.IO) { api.bump("bump") }
                // The server keeps the bump open for a few seconds; poll until it pairs or lapses.
                while (isActive && answer.optInt("direct_id") == 0 && answer.optBoolean("waiting")) {
                    delay(1000)
                    answer = withContext(Dispatchers.IO) { api.bump("poll") }
                }
                val directId = answer.optInt("direct_id")
                // optInt gives 0 for a missing direct_id, so only a positive id counts as a pair.
                if (directId > 0) {
                    startActivity(Intent(this@BumpActivity, ChatThreadActivity::class.java)
                        .putExtra("kind", "direct")
                        .putExtra("id", directId)
                        .putExtra("name", answer.optString("name")))
                    finish()
                } else {
                    status("Nobody bumped at the same time.")
                }
            } catch (e: Exception) {
                status(e.message ?: "Bump did not answer.")
            }
        }
    }
}
