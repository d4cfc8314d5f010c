/*
 * Lets the user name a new group, creates it through the API and opens its chat thread. onCreate
 * relabels the inherited title, input and primary button, and the button runs create(). create()
 * sends the trimmed name off the main thread, then starts ChatThreadActivity with kind "room" and
 * the returned id and title. Errors keep the user on this screen and show a message.
 */
package site.syvitro.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewGroupActivity : FormActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.title).text = "New group"
        findViewById<EditText>(R.id.input).hint = "Group name"
        findViewById<Button>(R.id.primary).text = "New group"
        findViewById<Button>(R.id.primary).setOnClickListener { create() }
    }

    private fun create() {
        val title = findViewById<EditText>(R.id.input).text.toString().trim()
        // Whitespace-only input trims to empty and sends no request.
        if (title.isEmpty()) return
        lifecycleScope.launch {
            try {
                val group = withContext(Dispatchers.IO) { api.createGroup(title) }
                startActivity(
                    Intent(this@NewGroupActivity, ChatThreadActivity::class.java)
                        .putExtra("kind", "room")
                        .putExtra("id", group.id)
                        .putExtra("name", group.title)
                )
                // Finishing after starting the thread keeps this form from reappearing when the
                // user leaves the chat.
                finish()
            } catch (e: Exception) {
                // A null exception message falls back to this fixed text.
                status(e.message ?: "Could not create the group.")
            }
        }
    }
}
