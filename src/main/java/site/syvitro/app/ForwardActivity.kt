/*
 * Lets the user pick a target chat and forwards one message there. On create it reuses the
 * FormActivity scaffold, hides the input and primary button, and loads chats off the main thread
 * into rows, which the inner adapter draws. Tapping a row calls send, which reads the source from
 * the launching intent, forwards on IO, then opens the target chat and closes. Failures of either
 * call show on the status line.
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

/**
 * Forward a message to another chat: pick the target from the list and it
 * is sent at once.
 */
class ForwardActivity : FormActivity() {

    /**
     * Backing list for the adapter. It is filled once after loading, and only on the main thread,
     * because the coroutine resumes there after withContext.
     */
    private val rows = mutableListOf<ChatRow>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.title).text = "Forward"
        findViewById<EditText>(R.id.input).visibility = View.GONE
        findViewById<Button>(R.id.primary).visibility = View.GONE
        findViewById<RecyclerView>(R.id.list).adapter = Adapter()

        lifecycleScope.launch {
            try {
                rows += withContext(Dispatchers.IO) {
                    // Chats whose kind is "thread" are left out, so they can never be chosen as
                    // targets.
                    api.chatChats().filter { it.kind != "thread" }
                }
                // A full refresh is needed because rows changed outside the adapter. If loading
                // throws, rows stays empty.
                findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
            } catch (e: Exception) {
                status(e.message ?: "Could not load chats.")
            }
        }
    }

    private fun send(row: ChatRow) {
        // Without a kind extra, a tap does nothing. Missing id or message extras fall back to 0.
        val fromKind = intent.getStringExtra("kind") ?: return
        val fromId = intent.getIntExtra("id", 0)
        val message = intent.getIntExtra("message", 0)
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    api.forward(fromKind, fromId, message, row.kind, row.id)
                }
                // Open the chat the message was forwarded to.
                startActivity(
                    Intent(this@ForwardActivity, ChatThreadActivity::class.java)
                        .putExtra("kind", row.kind)
                        .putExtra("id", row.id)
                        .putExtra("name", row.name))
                // Finishing means back from the opened chat skips this picker.
                finish()
            } catch (e: Exception) {
                status(e.message ?: "Could not forward.")
            }
        }
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.name)
            val preview: TextView = view.findViewById(R.id.preview)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false))
        override fun getItemCount() = rows.size
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = rows[position]
            holder.name.text = row.name
            holder.preview.text = row.preview
            // The listener is set again on each bind, so a recycled holder sends its current row.
            holder.itemView.setOnClickListener { send(row) }
        }
    }
}
