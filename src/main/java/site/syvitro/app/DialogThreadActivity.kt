package site.syvitro.app

import android.animation.ValueAnimator
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Dialog AI chat thread. Messages are loaded from and sent to the server.
 */
class DialogThreadActivity : AppCompatActivity() {

    private val session: Session by lazy { Session(this) }
    internal val api: Api by lazy { Api(session) }
    private val lines = mutableListOf<DialogLine>()
    private val localImages = mutableMapOf<Int, ByteArray>()
    private var photo: ByteArray? = null
    private var photoMime = "image/jpeg"
    private var thinking = false
    var chatId = 0

    /**
     * Registered as a property initializer, since a result launcher has to be registered before
     * the activity is started.
     */
    private val pickPhoto: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) loadPhoto(uri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated screen keeps the id the server gave a new chat.
        chatId = savedInstanceState?.getInt("chatId") ?: intent.getIntExtra("id", 0)
        setContentView(R.layout.activity_thread)
        findViewById<TextView>(R.id.title).text =
            intent.getStringExtra("title")?.takeIf { it.isNotBlank() } ?: "Dialog AI"
        findViewById<ImageButton>(R.id.back).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.plus).setOnClickListener { pickPhoto.launch("image/*") }
        // Hide the call, search, settings and voice-note controls; the input and send button stay.
        findViewById<android.view.View>(R.id.callButton).visibility = android.view.View.GONE
        findViewById<android.view.View>(R.id.searchButton).visibility = android.view.View.GONE
        findViewById<android.view.View>(R.id.settings).visibility = android.view.View.GONE
        findViewById<android.view.View>(R.id.mic).visibility = android.view.View.GONE

        val list = findViewById<RecyclerView>(R.id.list)
        // A short thread sits at the bottom of the screen, next to the input.
        list.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        // No item animations: rows are added, removed and replaced without animating.
        list.itemAnimator = null
        list.adapter = LineAdapter()

        findViewById<ImageButton>(R.id.send).setOnClickListener { send() }

        refresh(scrollToEnd = true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("chatId", chatId)
    }

    // Dropping the adapter recycles every row, which stops a pulse that is still running.
    override fun onDestroy() {
        findViewById<RecyclerView>(R.id.list).adapter = null
        super.onDestroy()
    }

    private fun loadPhoto(uri: Uri) {
        // Falls back to JPEG when the resolver reports no type.
        val mime = contentResolver.getType(uri) ?: "image/jpeg"
        lifecycleScope.launch {
            // Read on the IO dispatcher, and a failed read is shown. If no stream can be opened,
            // the earlier pending photo, if any, is kept.
            val bytes = try {
                withContext(Dispatchers.IO) { contentResolver.openInputStream(uri)?.use { it.readBytes() } }
            } catch (e: Exception) {
                status(e.message ?: "Could not open the photo."); return@launch
            } ?: return@launch
            // 8 * 1024 * 1024 is 8,388,608 bytes; the whole file has already been read by this point.
            if (bytes.size > 8 * 1024 * 1024) {
                status("Choose a photo under 8 MB.")
                return@launch
            }
            photo = bytes
            photoMime = mime
            findViewById<ImageView>(R.id.pendingPhoto).apply {
                setImageBitmap(decodePhoto(bytes))
                visibility = android.view.View.VISIBLE
            }
            status("")
        }
    }

    private fun send() {
        val input = findViewById<EditText>(R.id.input)
        val text = input.text.toString().trim()
        // A photo without text is never sent, and a second tap while a reply is awaited is
        // ignored.
        if (text.isEmpty() || thinking) return

        // Captured before photo is cleared further down, so the coroutine sends the picture and
        // type that were picked when Send was tapped.
        val image = photo
        val mime = photoMime

        // Local rows get negative ids so they never collide with server ids.
        val localUserId = -((lines.maxOfOrNull { kotlin.math.abs(it.id) } ?: 0) + 1)
        if (image != null) localImages[localUserId] = image
        lines.add(DialogLine(localUserId, "user", text, if (image != null) "local" else null))
        // With shown ids 5 and 7 the user row gets -8 and this pending row -9, so both stay below
        // every server id and below each other.
        lines.add(DialogLine(localUserId - 1, "model", "", null, true))
        findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.list).scrollToPosition(lines.lastIndex)

        input.setText("")
        photo = null
        findViewById<ImageView>(R.id.pendingPhoto).apply {
            setImageDrawable(null)
            visibility = android.view.View.GONE
        }
        status("")
        thinking = true
        findViewById<ImageButton>(R.id.send).isEnabled = false

        lifecycleScope.launch {
            try {
                val (newId, history) = withContext(Dispatchers.IO) {
                    api.sendDialog(chatId, text, image, mime)
                }
                // A new chat starts at 0; the id the server returns is used by every later send
                // and refresh.
                chatId = newId
                // The server's transcript replaces the optimistic pair.
                localImages.clear()
                lines.clear()
                lines.addAll(history)
                findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
                if (lines.isNotEmpty()) {
                    findViewById<RecyclerView>(R.id.list).scrollToPosition(lines.lastIndex)
                }
            } catch (e: Exception) {
                // Take our optimistic "Thinking…" row out — otherwise it stays
                // on screen forever and looks like the reply is still coming.
                val pendingAt = lines.indexOfLast { it.thinking }
                // Only the pending row is removed; the user's optimistic row and its local photo
                // stay until the next successful send.
                if (pendingAt >= 0) {
                    lines.removeAt(pendingAt)
                    findViewById<RecyclerView>(R.id.list).adapter?.notifyItemRemoved(pendingAt)
                }
                status(e.message ?: "The model did not answer.")
            } finally {
                // Runs on success and failure alike, so the send button is never left disabled.
                thinking = false
                findViewById<ImageButton>(R.id.send).isEnabled = true
            }
        }
    }

    /** Loads the thread from the server and merges it into the shown lines. */
    private fun refresh(scrollToEnd: Boolean) {
        // Chat 0 has no server thread yet, so there is nothing to load.
        if (chatId < 1) return
        lifecycleScope.launch {
            try {
                val history = withContext(Dispatchers.IO) { api.dialogThread(chatId) }
                merge(history, scrollToEnd)
            } catch (e: Exception) {
                status(e.message ?: "Could not load the chat.")
            }
        }
    }

    /** Append only what's genuinely new — never re-draw rows that are already shown. */
    private fun merge(history: List<DialogLine>, scrollToEnd: Boolean = true) {
        // Rows are matched by id only, so a row already shown is never updated even if the
        // server's copy changed.
        val knownIds = lines.map { it.id }.toSet()
        val fresh = history.filter { it.id !in knownIds }
        // An empty list takes the whole history as is; otherwise new rows go at the end, whatever
        // their place in the server's order.
        if (lines.isEmpty()) {
            lines.addAll(history)
            findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
        } else if (fresh.isNotEmpty()) {
            val at = lines.size
            lines.addAll(fresh)
            findViewById<RecyclerView>(R.id.list).adapter?.notifyItemRangeInserted(at, fresh.size)
        }
        if (scrollToEnd && lines.isNotEmpty()) {
            findViewById<RecyclerView>(R.id.list).scrollToPosition(lines.lastIndex)
        }
    }

    private fun status(text: String) {
        findViewById<TextView>(R.id.status).apply {
            this.text = text
            // An empty or blank text hides the status line.
            visibility = if (text.isBlank()) android.view.View.GONE else android.view.View.VISIBLE
        }
    }

    /** Shows the thread's messages in the message bubble layout. */
    inner class LineAdapter : RecyclerView.Adapter<LineAdapter.Holder>() {
        override fun getItemCount() = lines.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = lines[position]
            val mine = item.role == "user"
            val pending = holder.itemView.findViewById<LinearLayout>(R.id.thinking)
            if (item.thinking) {
                holder.author.text = "Dialog AI"
                holder.body.visibility = android.view.View.GONE
                holder.bubble.setBackgroundResource(R.drawable.bg_card)
                holder.author.setTextColor(getColor(R.color.accent))
                pending.visibility = android.view.View.VISIBLE
                pulseThinking(pending)
                holder.itemView.findViewById<ImageView>(R.id.photoView).visibility =
                    android.view.View.GONE
                holder.itemView.findViewById<ImageView>(R.id.photoView).tag = null
                holder.itemView.findViewById<android.view.View>(R.id.voice).visibility =
                    android.view.View.GONE
                holder.itemView.findViewById<android.view.View>(R.id.file).visibility =
                    android.view.View.GONE
                // A pending row has nothing to react to, reply on, copy or delete.
                holder.itemView.findViewById<android.view.View>(R.id.reactions).visibility =
                    android.view.View.GONE
                holder.itemView.findViewById<android.view.View>(R.id.replyBtn).visibility =
                    android.view.View.GONE
                holder.itemView.findViewById<android.view.View>(R.id.forwardBtn).visibility =
                    android.view.View.GONE
                holder.itemView.findViewById<android.view.View>(R.id.delete).visibility =
                    android.view.View.GONE
                holder.itemView.findViewById<android.view.View>(R.id.copyBtn).visibility =
                    android.view.View.GONE
                return
            }
            // This holder is reused for a row that used to be "Thinking…" — drop
            // the pulse or the three dots animate forever above your message.
            stopThinking(pending)
            holder.body.visibility = android.view.View.VISIBLE
            // The copy action is only valid on a real message row.
            holder.itemView.findViewById<android.view.View>(R.id.copyBtn).visibility =
                android.view.View.VISIBLE
            holder.author.text = if (mine) "You" else "Dialog AI"
            bindMessage(holder.body, item.text, !mine) { url ->
                confirmOpenLink(this@DialogThreadActivity, url)
            }
            // Long-press the message text to copy it, like the copy button below.
            holder.body.setOnLongClickListener {
                copyMessage(this@DialogThreadActivity, item.text)
                true
            }
            holder.bubble.setBackgroundResource(if (mine) R.drawable.bg_mine else R.drawable.bg_card)
            // Own messages get white text on the mine background.
            holder.body.setTextColor(if (mine) Color.WHITE else getColor(R.color.ink))
            holder.author.setTextColor(if (mine) Color.WHITE else getColor(R.color.accent))

            // Recycled rows keep the views they were given — reset the photo every
            // bind or an image sent once shows on every row that reuses this holder.
            val photoView = holder.itemView.findViewById<ImageView>(R.id.photoView)
            photoView.setImageDrawable(null)
            photoView.visibility = android.view.View.GONE
            // A late download checks this tag, so a row without a remote image must not keep it.
            photoView.tag = null

            // A photo picked on this device is shown from memory; others are downloaded.
            val local = localImages[item.id]
            val image = item.image
            when {
                local != null -> {
                    photoView.setImageBitmap(decodePhoto(local))
                    photoView.visibility = android.view.View.VISIBLE
                }
                // "local" means the bytes live only in localImages; once the server transcript
                // replaces the rows, its own image value is shown instead.
                image != null && image != "local" -> {
                    // The tag is set before the download starts so the check after it can tell
                    // whether this view still shows the same image.
                    photoView.tag = image
                    lifecycleScope.launch {
                        val bytes = withContext(Dispatchers.IO) {
                            // A failed download leaves the photo hidden rather than reporting an
                            // error.
                            runCatching { api.downloadDialogImage(image) }.getOrNull()
                        } ?: return@launch
                        // Skip if the view was rebound to another row meanwhile.
                        if (photoView.tag != image) return@launch
                        // Bytes that don't decode also leave the photo hidden.
                        val bitmap = decodePhoto(bytes) ?: return@launch
                        photoView.setImageBitmap(bitmap)
                        photoView.visibility = android.view.View.VISIBLE
                    }
                }
            }
            // Message rows never render audio or files.
            holder.itemView.findViewById<android.view.View>(R.id.voice).visibility =
                android.view.View.GONE
            holder.itemView.findViewById<android.view.View>(R.id.file).visibility =
                android.view.View.GONE
            // Reactions, reply, forward and delete are not offered in this thread.
            holder.itemView.findViewById<android.view.View>(R.id.reactions).visibility =
                android.view.View.GONE
            holder.itemView.findViewById<android.view.View>(R.id.replyBtn).visibility =
                android.view.View.GONE
            holder.itemView.findViewById<android.view.View>(R.id.forwardBtn).visibility =
                android.view.View.GONE
            holder.itemView.findViewById<android.view.View>(R.id.delete).visibility =
                android.view.View.GONE
            // Set on every bind so the button copies the text of the row now shown, not of an
            // earlier one.
            holder.itemView.findViewById<android.view.View>(R.id.copyBtn).setOnClickListener {
                copyMessage(this@DialogThreadActivity, item.text)
            }
        }

        // A recycled row may still pulse, for example once a failed send removed the pending row.
        override fun onViewRecycled(holder: Holder) {
            stopThinking(holder.itemView.findViewById(R.id.thinking))
        }

        private fun pulseThinking(container: LinearLayout) {
            // Cancels any animators from an earlier bind first, so rebinding a pending row never
            // stacks a second set.
            stopThinking(container)
            val dots = mutableListOf<ValueAnimator>()
            for (index in 0 until container.childCount) {
                val view = container.getChildAt(index)
                // Alpha goes 0.2 to 1 and back over 1100 ms; with three dots the starts are 0, 160
                // and 320 ms, which gives the wave.
                val dot = ValueAnimator.ofFloat(0.2f, 1f, 0.2f).apply {
                    duration = 1100
                    startDelay = index * 160L
                    repeatCount = ValueAnimator.INFINITE
                    addUpdateListener { view.alpha = it.animatedValue as Float }
                    start()
                }
                dots += dot
            }
            // The animators are kept on the view so stopThinking can cancel them when the holder
            // is reused.
            container.tag = dots
            container.visibility = android.view.View.VISIBLE
        }

        private fun stopThinking(container: LinearLayout) {
            // If the tag holds anything other than the animator list, nothing is cancelled and
            // only the tag and visibility are reset.
            @Suppress("UNCHECKED_CAST")
            (container.tag as? List<ValueAnimator>)?.forEach { it.cancel() }
            container.tag = null
            container.visibility = android.view.View.GONE
        }

        inner class Holder(view: android.view.View) : RecyclerView.ViewHolder(view) {
            val bubble: android.view.View = view.findViewById(R.id.bubble)
            val author: TextView = view.findViewById(R.id.author)
            val body: TextView = view.findViewById(R.id.body)
        }
    }
}
