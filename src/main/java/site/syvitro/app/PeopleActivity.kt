/*
 * Sends contact requests by username and lists incoming requests that a tap accepts. load() fills
 * the shared rows list and the inner Adapter reads it. load() runs on creation and again after
 * each accept. Network calls run on Dispatchers.IO, and list and view changes happen back on the
 * main thread in lifecycleScope, so these coroutines end when the activity is destroyed. An accept
 * that returns a positive direct_id opens that direct chat.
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

class PeopleActivity : FormActivity() {
    /**
     * Only changed on the main thread inside load(), and read by position in Adapter.
     */
    private val rows = ArrayList<RoomMember>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.title).text = "Add contact"
        findViewById<EditText>(R.id.input).hint = "Username"
        findViewById<Button>(R.id.primary).text = "Add contact"
        findViewById<Button>(R.id.primary).setOnClickListener { request() }
        // The adapter is attached before load() so its later notifyDataSetChanged has something to
        // refresh.
        findViewById<RecyclerView>(R.id.list).adapter = Adapter()
        load()
    }

    private fun request() {
        val username = findViewById<EditText>(R.id.input).text.toString().trim()
        if (username.isEmpty()) return
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { api.contactAction("request", mapOf("username" to username)) }
                // Cleared only on success, so a failed request keeps the typed username for a
                // retry.
                findViewById<EditText>(R.id.input).setText("")
                status("Request sent.")
            } catch (e: Exception) {
                status(e.message ?: "Could not add that contact.")
            }
        }
    }

    private fun load() {
        lifecycleScope.launch {
            try {
                val incoming = withContext(Dispatchers.IO) { api.incomingRequests() }
                // Clear then addAll replaces the whole list: three shown rows and a reply of one
                // leaves one row, which is why a full notifyDataSetChanged follows.
                rows.clear()
                rows.addAll(incoming)
                findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
            } catch (e: Exception) {
                status(e.message ?: "Could not load requests.")
            }
        }
    }

    private fun accept(id: Int) {
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    api.contactAction("accept", mapOf("request_id" to id))
                }
                // load() starts its own coroutine without waiting, so the refresh and the chat
                // launch below run independently.
                load()
                val direct = result.optInt("direct_id")
                // A direct_id of 0 or below opens nothing, while 42 opens direct thread 42; no
                // name extra is passed and this screen stays open.
                if (direct > 0) {
                    startActivity(
                        Intent(this@PeopleActivity, ChatThreadActivity::class.java)
                            .putExtra("kind", "direct")
                            .putExtra("id", direct)
                    )
                }
            } catch (e: Exception) {
                status(e.message ?: "Could not accept.")
            }
        }
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false))

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // The row is captured at bind time, so the click accepts that request's id rather than
            // looking up the position at tap time.
            val row = rows[position]
            holder.name.text = row.username
            // The preview slot of the shared row layout shows an action label instead of message
            // text.
            holder.preview.text = "Accept"
            holder.itemView.setOnClickListener { accept(row.id) }
        }

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.name)
            val preview: TextView = view.findViewById(R.id.preview)
        }
    }
}
