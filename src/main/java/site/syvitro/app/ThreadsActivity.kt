/*
 * Lists the threads of one group room and lets the user start new ones. load fetches the room on
 * the IO dispatcher and refills the rows list that the adapter reads. It then shows or hides the
 * form controls according to the user's powers. create posts a new thread and then calls load
 * again. Tapping a row opens that thread's chat screen.
 */
package site.syvitro.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ThreadsActivity : FormActivity() {
  private var roomId = 0
  private val rows = ArrayList<RoomThread>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Falls back to 0 when the intent carries no id.
    roomId = intent.getIntExtra("id", 0)
    findViewById<TextView>(R.id.title).text = "Threads"
    findViewById<EditText>(R.id.input).hint = "Thread name"
    findViewById<Button>(R.id.primary).text = "Start a thread"
    // Shown at first, but load hides it again when the user holds no power.
    findViewById<Button>(R.id.secondary).visibility = View.VISIBLE
    findViewById<Button>(R.id.secondary).text = "Manage group"
    findViewById<Button>(R.id.secondary).setOnClickListener {
      startActivity(Intent(this, GroupActivity::class.java)
        .putExtra("id", roomId).putExtra("name", intent.getStringExtra("name")))
    }
    findViewById<RecyclerView>(R.id.list).adapter = Adapter()
    findViewById<Button>(R.id.primary).setOnClickListener { create() }
    load()
  }

  private fun load() {
    lifecycleScope.launch {
      try {
        val detail = withContext(Dispatchers.IO) { api.room(roomId) }
        // The list is refilled only after the IO call returns, back on the main dispatcher.
        rows.clear()
        rows.addAll(detail.threads)
        findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
        status(if (rows.isEmpty()) "No threads yet." else "")
        val powers = detail.powers
        // Only users with the threads power get the name field and the start button.
        findViewById<EditText>(R.id.input).visibility =
          if (powers.threads) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.primary).visibility =
          if (powers.threads) View.VISIBLE else View.GONE
        // The manage button is shown when the user holds any group power
        val anyPower = powers.owner || powers.rename || powers.avatar || powers.members ||
          powers.delete || powers.threads
        findViewById<Button>(R.id.secondary).visibility = if (anyPower) View.VISIBLE else View.GONE
      } catch (e: Exception) {
        status(e.message ?: "Could not load threads.")
      }
    }
  }

  private fun create() {
    val title = findViewById<EditText>(R.id.input).text.toString().trim()
    if (title.isEmpty()) return
    lifecycleScope.launch {
      try {
        withContext(Dispatchers.IO) {
          api.roomAction(roomId, mapOf("action" to "thread", "title" to title))
        }
        // The input is cleared only once the server accepts the action, and load then refetches
        // the whole room instead of adding the row locally.
        findViewById<EditText>(R.id.input).setText("")
        load()
      } catch (e: Exception) {
        status(e.message ?: "Could not start the thread.")
      }
    }
  }

  private inner class Adapter : RecyclerView.Adapter<Adapter.Holder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
      Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false))
    override fun getItemCount() = rows.size
    /**
     * The preview line is blanked for every thread row.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
      val thread = rows[position]
      holder.name.text = thread.title
      holder.preview.text = ""
      holder.itemView.setOnClickListener {
        // Sends kind set to "thread", unlike the "direct" kind used for contacts, and passes the
        // room id along with the thread id.
        startActivity(Intent(this@ThreadsActivity, ChatThreadActivity::class.java)
          .putExtra("kind", "thread").putExtra("id", thread.id)
          .putExtra("roomId", roomId).putExtra("name", thread.title))
      }
    }
    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
      val name: TextView = view.findViewById(R.id.name)
      val preview: TextView = view.findViewById(R.id.preview)
    }
  }
}
