/*
 * Hosts the app's home screen: it sends users without a session token to login, asks the server
 * for a minimum version, and then either opens the update screen or builds the list shell. Two
 * modes share one RecyclerView. showDialog and showChat each set the header and pass a loader to
 * load, which fetches rows off the main thread into allRows. applyFilter narrows allRows into
 * visible by chip and search text, and RowAdapter draws only visible. onResume reloads whichever
 * mode is active, but only once the shell is up.
 */
package site.syvitro.app

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One surface, two modes:
 *  - Dialog: your dialog threads.
 *  - Chat:   conversations — 1:1 DMs and rooms.
 */
class MainActivity : AppCompatActivity() {
    private val session by lazy { Session(this) }
    private val api by lazy { Api(session) }
    /**
     * True while the Dialog tab is active; onResume uses it to pick which loader to rerun, and
     * load checks it to decide whether to update the launcher badge.
     */
    private var dialogMode = true
    /**
     * Holds the Row.kind value the chips filter on. "all" turns off kind filtering; "direct" and
     * "room" must match kinds returned by chatChats. The chips show only in Chat mode, so Dialog
     * mode ignores it.
     */
    private var filter = "all"
    /**
     * Set only by showShell. It keeps onResume from touching views of activity_main while the gate
     * layout is still shown or the version check is pending.
     */
    private var ready = false
    /**
     * allRows is the last list a loader returned, and visible is the filtered subset the adapter
     * reads. Both are only changed on the main thread.
     */
    private val allRows = mutableListOf<Row>()
    private val visible = mutableListOf<Row>()
    /** The load still running, cancelled when a newer one starts so only the newest fills allRows. */
    private var loading: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemePref.apply(this)
        super.onCreate(savedInstanceState)
        if (session.token == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // Before anything else: is this build still supported?
        setContentView(R.layout.activity_gate)
        // The version check swallows any failure as null, so a server error lets the user into the
        // shell with no update prompt. Only a minimum above this build's version forces the update
        // screen.
        lifecycleScope.launch {
            val min = withContext(Dispatchers.IO) { runCatching { api.minimumVersion() }.getOrNull() }
            if (min != null && min.minVersion > BuildConfig.VERSION_CODE) {
                startActivity(
                    Intent(this@MainActivity, UpdateActivity::class.java)
                        .putExtra("url", min.apk)
                        .putExtra("message", min.message),
                )
                finish()
            } else {
                showShell()
                // Below the forced limit, a successful response still reaches UpdatePrompt once
                // the shell is built.
                if (min != null) UpdatePrompt.show(this@MainActivity, min)
            }
        }
    }

    private fun showShell() {
        // Must be set before the first onResume that follows, so later resumes refresh the list.
        ready = true
        setContentView(R.layout.activity_main)

        // Notification permission is a runtime request only from API 33, so older versions skip
        // it. The request code 1 is not handled in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // Runs every time the shell is built, after the permission request is issued but without
        // waiting for its answer.
        ContextCompat.startForegroundService(this, Intent(this, InboxService::class.java))

        findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = RowAdapter()
        }
        findViewById<Button>(R.id.tabDialog).setOnClickListener { showDialog() }
        findViewById<Button>(R.id.tabChat).setOnClickListener { showChat() }
        findViewById<ImageButton>(R.id.menu).setOnClickListener {
            startActivity(Intent(this, MenuActivity::class.java))
        }
        findViewById<Button>(R.id.newChat).setOnClickListener {
            lifecycleScope.launch {
                try {
                    // Creates the dialog on the IO dispatcher, then opens its thread with the
                    // returned id. On failure the exception message goes into the shared empty
                    // label.
                    val id = withContext(Dispatchers.IO) { api.createDialog() }
                    startActivity(Intent(this@MainActivity, DialogThreadActivity::class.java).putExtra("id", id))
                } catch (e: Exception) {
                    val empty = findViewById<TextView>(R.id.empty)
                    empty.text = e.message
                    empty.visibility = View.VISIBLE
                }
            }
        }

        findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Refilters on every keystroke against rows already loaded; it makes no network call.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = applyFilter()
            override fun afterTextChanged(s: Editable?) {}
        })
        findViewById<TextView>(R.id.chipAll).setOnClickListener { setFilter("all") }
        findViewById<TextView>(R.id.chipDirect).setOnClickListener { setFilter("direct") }
        findViewById<TextView>(R.id.chipGroups).setOnClickListener { setFilter("room") }

        // The first load happens here, because onResume returned early while ready was false.
        showChat() // Chat is the home section
    }

    /**
     * Reruns the active loader on each return to the screen, so rows changed in thread screens
     * show up.
     */
    override fun onResume() {
        super.onResume()
        if (!ready) return
        watchIncoming(this, api)
        if (dialogMode) showDialog() else showChat()
    }

    private fun showDialog() {
        dialogMode = true
        paintTabs()
        findViewById<TextView>(R.id.title).text = getString(R.string.section_dialog)
        findViewById<ImageButton>(R.id.menu).visibility = View.VISIBLE
        findViewById<Button>(R.id.newChat).visibility = View.VISIBLE
        findViewById<View>(R.id.chips).visibility = View.GONE
        load {
            api.dialogChats().map {
                // A blank server title is shown as "New chat". Dialog rows carry no preview or
                // unread flag, so the adapter shows the say_hi text for every one.
                val name = it.title.ifBlank { "New chat" }
                Row(
                    key = it.id.toString(),
                    name = name,
                    preview = "",
                    unread = false,
                    kind = "dialog",
                    id = it.id,
                )
            }
        }
    }

    private fun showChat() {
        dialogMode = false
        paintTabs()
        findViewById<TextView>(R.id.title).text = getString(R.string.section_chatchat)
        findViewById<ImageButton>(R.id.menu).visibility = View.VISIBLE
        findViewById<Button>(R.id.newChat).visibility = View.GONE
        findViewById<View>(R.id.chips).visibility = View.VISIBLE
        load {
            // Drops conversations of kind "thread". The key prefixes the kind, so a direct chat
            // and a room with the same id get different keys, such as "direct:7" and "room:7".
            api.chatChats()
                .filter { it.kind != "thread" }
                .map { Row("${it.kind}:${it.id}", it.name, it.preview, it.unread, it.kind, it.id) }
        }
    }

    private fun setFilter(f: String) {
        filter = f
        paintChips()
        applyFilter()
    }

    private fun applyFilter() {
        // The query is trimmed and lowercased, so " Ann " matches "anna" in either the name or the
        // preview.
        val q = findViewById<EditText>(R.id.search).text.toString().trim().lowercase()
        visible.clear()
        visible.addAll(
            allRows.filter {
                (dialogMode || filter == "all" || it.kind == filter) &&
                    (q.isEmpty() || it.name.lowercase().contains(q) || it.preview.lowercase().contains(q))
            },
        )
        // The whole list is rebound because visible is rebuilt from scratch rather than diffed.
        findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
        findViewById<TextView>(R.id.empty).apply {
            text = getString(if (q.isNotEmpty()) R.string.search_nothing else R.string.empty_chats)
            // The empty label appears only when nothing matches and the progress bar is not on
            // screen. Its text tells a search miss apart from having no chats at all.
            visibility =
                if (visible.isEmpty() && !this@MainActivity.findViewById<ProgressBar>(R.id.progress).isShown) View.VISIBLE
                else View.GONE
        }
    }

    private fun paintTabs() {
        val tabD = findViewById<Button>(R.id.tabDialog)
        val tabC = findViewById<Button>(R.id.tabChat)
        // The active tab gets the accent tint with white text, and the other gets the surface tint
        // with ink text. The two buttons always show opposite states.
        tabD.backgroundTintList = ColorStateList.valueOf(getColor(if (dialogMode) R.color.accent else R.color.surface))
        tabD.setTextColor(if (dialogMode) Color.WHITE else getColor(R.color.ink))
        tabC.backgroundTintList = ColorStateList.valueOf(getColor(if (dialogMode) R.color.surface else R.color.accent))
        tabC.setTextColor(if (dialogMode) getColor(R.color.ink) else Color.WHITE)
    }

    private fun paintChips() {
        // Keys must match the filter strings that setFilter receives, or no chip would appear
        // selected.
        mapOf("all" to R.id.chipAll, "direct" to R.id.chipDirect, "room" to R.id.chipGroups).forEach { (k, id) ->
            val on = k == filter
            findViewById<TextView>(id).apply {
                setBackgroundResource(if (on) R.drawable.bg_chip_on else R.drawable.bg_chip)
                setTextColor(if (on) Color.WHITE else getColor(R.color.ink))
            }
        }
    }

    /**
     * The block runs on Dispatchers.IO, so it must not touch views. The progress bar stays visible
     * until the block returns or throws. A load still running is cancelled first, so rows of the
     * other tab never land here, and it leaves the bar to the newer load.
     */
    private fun load(block: () -> List<Row>) {
        val bar = findViewById<ProgressBar>(R.id.progress)
        bar.visibility = View.VISIBLE
        loading?.cancel()
        loading = lifecycleScope.launch {
            try {
                val rows = withContext(Dispatchers.IO) { block() }
                // The bar goes first, so the refilter below may show the empty label.
                bar.visibility = View.GONE
                if (allRows != rows) {
                    allRows.clear()
                    allRows.addAll(rows)
                }
                applyFilter()
                // Only chat rows carry unread flags, so the badge count is updated only in Chat
                // mode.
                if (!dialogMode) {
                    val unread = allRows.count { it.unread }
                    LauncherBadge.update(this@MainActivity, unread)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val empty = findViewById<TextView>(R.id.empty)
                // A failed load keeps the previous rows on screen and shows the error text over
                // them.
                empty.text = e.message ?: "Could not load chats."
                empty.visibility = View.VISIBLE
            } finally {
                if (isActive) bar.visibility = View.GONE
            }
        }
    }

    private fun avatarColor(name: String): Int {
        val palette = intArrayOf(0xFF5B4FE9.toInt(), 0xFF0A7CFF.toInt(), 0xFF0E9F77.toInt(),
            0xFFEF5D16.toInt(), 0xFFE0336F.toInt(), 0xFFC28F12.toInt())
        // Masking the sign bit keeps the index non-negative. For example, a hash of -1 becomes
        // 2147483647, and 2147483647 % 6 = 1 picks the second color. Equal names always get the
        // same color.
        val h = name.hashCode() and 0x7fffffff
        return palette[h % palette.size]
    }

    /**
     * kind is "dialog" for Dialog mode, or the server's conversation kind in Chat mode. It decides
     * both chip filtering and which screen a tap opens.
     */
    private data class Row(val key: String, val name: String, val preview: String, val unread: Boolean, val kind: String, val id: Int)

    private inner class RowAdapter : RecyclerView.Adapter<RowAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.name)
            val preview: TextView = view.findViewById(R.id.preview)
            val unread: View = view.findViewById(R.id.unread)
            val avatar: TextView = view.findViewById(R.id.avatar)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false))

        /**
         * The count comes from visible, not allRows, so it must be read only after applyFilter has
         * rebuilt the list.
         */
        override fun getItemCount() = visible.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = visible[position]
            holder.name.text = row.name
            holder.preview.text = row.preview.ifBlank { getString(R.string.say_hi) }
            holder.unread.visibility = if (row.unread) View.VISIBLE else View.GONE
            // The initial is the first non-space character in upper case, so "  bob" gives "B",
            // and a blank name gives "?".
            holder.avatar.text = row.name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            holder.avatar.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(avatarColor(row.name))
            }
            // The listener captures this binding's row, so a recycled holder always opens its
            // current row.
            holder.itemView.setOnClickListener {
                if (row.kind == "dialog") {
                    startActivity(
                        Intent(this@MainActivity, DialogThreadActivity::class.java)
                            .putExtra("id", row.id)
                            .putExtra("title", row.name),
                    )
                } else {
                    startActivity(
                        Intent(this@MainActivity, ChatThreadActivity::class.java)
                            .putExtra("kind", row.kind)
                            .putExtra("id", row.id)
                            .putExtra("name", row.name),
                    )
                }
            }
        }
    }
}
