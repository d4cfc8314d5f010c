/*
 * Turns the shared form screen into a way to open a direct chat by username. The button reads the
 * trimmed input and asks the server on the IO dispatcher to open that contact. It then starts the
 * chat screen with the returned id and closes itself, or shows the error text.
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

class StartChatActivity : FormActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    findViewById<TextView>(R.id.title).text = "New chat"
    findViewById<EditText>(R.id.input).hint = "Username"
    findViewById<Button>(R.id.primary).text = "New chat"
    findViewById<Button>(R.id.primary).setOnClickListener { open() }
  }

  private fun open() {
    val name = findViewById<EditText>(R.id.input).text.toString().trim()
    if (name.isEmpty()) return
    lifecycleScope.launch {
      try {
        val json = withContext(Dispatchers.IO) { api.contactAction("open", mapOf("username" to name)) }
        // The id comes from direct_id in the reply, and optString gets the typed username as its
        // fallback name.
        startActivity(Intent(this@StartChatActivity, ChatThreadActivity::class.java)
          .putExtra("kind", "direct").putExtra("id", json.getInt("direct_id"))
          .putExtra("name", json.optString("name", name)))
        finish()
      } catch (e: Exception) {
        status(e.message ?: "Add this contact first.")
      }
    }
  }
}
