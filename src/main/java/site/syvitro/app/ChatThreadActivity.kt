/*
 * Displays one chat, direct or room, and polls the server every three seconds while it is in
 * front, merging each fetched page into the shared `lines` list that the inner LineAdapter
 * renders. refresh loads the page, updates permission flags, roomId, peer and members, then
 * applyLines diffs the new lines into the RecyclerView. Sending, uploads, reactions and deletions
 * either call refresh or edit `lines` by index and notify the adapter. Voice notes are recorded to
 * a cache file by startVoice and stopVoice, uploaded as bytes, and played through one shared
 * MediaPlayer keyed by playingFile. Selection, reply state and the settings dialog live in
 * activity fields that the adapter reads on every bind.
 */
package site.syvitro.app

import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.LruCache
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

class ChatThreadActivity : AppCompatActivity() {
    /**
     * Built on first access, so Session receives the activity only once it is in use; api is built
     * on this same session.
     */
    private val session by lazy { Session(this) }
    val api by lazy { Api(session) }
    /**
     * The adapter's only data source: getItemCount and every bind read it directly, so each change
     * needs a matching notify call. applyLines replaces it wholesale, while append, react and
     * deleteLine edit it by index.
     */
    val lines = mutableListOf<ChatLine>()
    /**
     * Set from the intent extras by applyChatIntent; together with kind it forms the "kind:id" key
     * written to Session.openChat.
     */
    var chatId = 0
    /**
     * Starts from the roomId extra and is overwritten by refresh whenever the page reports a
     * positive room id. Calls and deletions use it when kind is not "room".
     */
    private var roomId = 0
    /**
     * Compared with "direct" and "room" throughout; it falls back to "direct" when the extra is
     * missing.
     */
    var kind = "direct"
    /**
     * Reported by the server on each refresh; it gates sending, attaching, recording, the reply
     * row and the emoji row of the message menu.
     */
    var canSend = true
    private var canDelete = false
    /**
     * elapsedRealtime stamps, with zero meaning never loaded. refresh reloads room detail and the
     * launcher badge only after 30 s have passed since these.
     */
    private var roomLoadedAt = 0L
    private var badgeAt = 0L
    /**
     * Id of the message being answered, 0 when none. send and uploadBytes copy it before
     * launching, so a later clearReply cannot change a request already in flight.
     */
    var replyTo = 0
    private var replyText = ""
    /**
     * Non-null only while recording: startVoice refuses to start a second recorder, and the level
     * loop in showRecording stops once this is null.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Output file of the current recording; stopVoice clears it together with recorder, and
     * onDestroy deletes it.
     */
    private var voiceFile: File? = null
    private var recPulse: ObjectAnimator? = null
    private var recJob: Job? = null
    var nickname = ""
    private var peerId = 0
    private var members = emptyList<ChatPerson>()
    private var settingsDialog: Dialog? = null
    /**
     * How far in pixels a finger may drift before a press stops counting as a tap or a long press.
     */
    private val touchSlop by lazy { ViewConfiguration.get(this).scaledTouchSlop }
    /**
     * Ids of selected messages, kept in insertion order. An empty set means selection mode is off
     * and the composer is shown.
     */
    private val selected = linkedSetOf<Int>()
    /**
     * Started in onResume and cancelled in onPause, so polling runs only while the screen is in
     * front.
     */
    private var poll: Job? = null
    private var player: MediaPlayer? = null
    /**
     * File id held by the shared player, 0 when nothing is loaded; binds and watchVoice compare it
     * with the bar tag.
     */
    private var playingFile = 0
    /**
     * Views of the row now playing. Rebinding the row for playingFile repoints these, so the
     * progress loop follows recycled views.
     */
    private var voiceButton: ImageButton? = null
    private var voiceProgress: ProgressBar? = null
    private var voiceJob: Job? = null
    /**
     * Parses server timestamps in the yyyy-MM-dd HH:mm:ss form as UTC. shortClock then prints them
     * in the device zone, so 10:05:00 shows as 12:05 on a UTC+2 device.
     */
    private val utcClock = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val shortClock = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * applyChatIntent must run before the call and threads buttons are shown or hidden, because
     * both read kind. The list stacks from the end so a short chat sits at the bottom, and the
     * item animator is off so the diff updates from polling do not animate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyChatIntent(intent)
        roomId = intent.getIntExtra("roomId", 0)
        setContentView(R.layout.activity_thread)
        findViewById<TextView>(R.id.title).text = intent.getStringExtra("name") ?: "Chat"
        findViewById<ImageButton>(R.id.back).setOnClickListener { finish() }
        val lineList = findViewById<RecyclerView>(R.id.list)
        lineList.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        lineList.itemAnimator = null
        lineList.adapter = LineAdapter()
        findViewById<ImageButton>(R.id.send).setOnClickListener { send() }
        findViewById<ImageButton>(R.id.plus).setOnClickListener { view -> showAttachMenu(view) }
        findViewById<Button>(R.id.settings).setOnClickListener { openSettings() }
        val call = findViewById<ImageButton>(R.id.callButton)
        call.visibility = if (kind == "direct") View.VISIBLE else View.GONE
        // A tap places an audio call and a long press a video call, both with an empty invite
        // list.
        call.setOnClickListener { placeCall(emptyList(), false) }
        call.setOnLongClickListener { placeCall(emptyList(), true); true }
        findViewById<Button>(R.id.threads).setOnClickListener {
            startActivity(Intent(this, ThreadsActivity::class.java)
                .putExtra("id", chatId)
                .putExtra("name", findViewById<TextView>(R.id.title).text.toString()))
        }
        // Hold to record: pressing starts recording, and lifting or a cancelled gesture stops and
        // sends it. Returning true keeps the rest of the gesture coming to this listener.
        findViewById<ImageButton>(R.id.mic).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> { startVoice(); true }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { stopVoice(); true }
                else -> false
            }
        }
        if (kind == "room") findViewById<Button>(R.id.threads).visibility = View.VISIBLE

        // Поиск, множественный выбор, ответ
        findViewById<ImageButton>(R.id.searchButton).setOnClickListener { openSearch() }
        findViewById<ImageButton>(R.id.selClose).setOnClickListener { clearSelection() }
        findViewById<ImageButton>(R.id.selCopy).setOnClickListener { copySelected() }
        findViewById<ImageButton>(R.id.selForward).setOnClickListener { forwardSelected() }
        findViewById<TextView>(R.id.replying).setOnClickListener { clearReply() }
    }

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(10) gives 27.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Returns "" when the value cannot be parsed, so a bad timestamp leaves the meta text empty
     * instead of throwing.
     */
    fun clock(value: String): String = try {
        shortClock.format(utcClock.parse(value) ?: return "")
    } catch (_: Throwable) { "" }

    // Шторка: диалог с прозрачным окном и вертикальным списком в скролле.
    private fun sheet(): Pair<Dialog, LinearLayout> {
        val dialog = Dialog(this)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_sheet)
            setPadding(dp(10), dp(10), dp(10), dp(10))
        }
        val scroll = ScrollView(this).apply { addView(box) }
        dialog.setContentView(scroll)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // 88% ширины экрана, высота по содержимому.
        val width = (resources.displayMetrics.widthPixels * 0.88f).toInt()
        // On a 1080 px wide screen the sheet is 950 px wide.
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        return dialog to box
    }

    /**
     * Appends one clickable text row, with danger switching it to the danger color. Callers
     * dismiss the dialog themselves inside onClick.
     */
    internal fun sheetRow(box: LinearLayout, text: String, danger: Boolean = false, onClick: () -> Unit) {
        box.addView(TextView(this).apply {
            this.text = text
            textSize = 16f
            setTextColor(getColor(if (danger) R.color.danger else R.color.ink))
            setPadding(dp(14), dp(13), dp(14), dp(13))
            setBackgroundResource(android.R.drawable.list_selector_background)
            setOnClickListener { onClick() }
        })
    }

    // Единое меню действий с сообщением: реакция, ответ, копия, пересылка,
    // выбор и удаление. Открывается долгим нажатием и тапом по реакциям.
    private fun messageMenu(line: ChatLine) {
        val (dialog, box) = sheet()
        // Эмодзи сверху, в горизонтальном скролле.
        val emoji = listOf("👍", "❤️", "😂", "😮", "😢", "🔥", "🎉", "👏", "🙏", "💯",
            "🤔", "👎", "😍", "🤯", "😡", "✅", "👀", "🤝", "💔", "🥳", "😎", "🤣", "😭", "⚡")
        // The reaction row appears when sending is allowed or in any room chat, so reacting in a
        // room does not depend on canSend.
        if (canSend || kind == "room") {
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            for (e in emoji) row.addView(TextView(this).apply {
                text = e; textSize = 26f; setPadding(dp(8), dp(6), dp(8), dp(6))
                setOnClickListener { dialog.dismiss(); react(line, e) }
            })
            box.addView(HorizontalScrollView(this).apply {
                isHorizontalScrollBarEnabled = false; addView(row)
            })
        }
        // Uses the shown body, so a voice note whose caption only repeats a file name gets no Copy
        // row.
        val body = shownBody(line)
        if (canSend) sheetRow(box, "↩  Відповісти", onClick = ChatThreadActivityMessageMenuReply(dialog, this, line))
        if (body.isNotBlank()) sheetRow(box, "⧉  Копіювати", onClick = ChatThreadActivityMessageMenuCopy(dialog, this, body))
        sheetRow(box, "↪  Переслати", onClick = ChatThreadActivityMessageMenuForward(dialog, this, line))
        sheetRow(box, "☑  Вибрати", onClick = ChatThreadActivityMessageMenuSelect(dialog, this, line))
        // Deletion is offered only outside direct chats and only when the server granted
        // canDelete; deleteLine also needs a known room.
        if (canDelete && kind != "direct") sheetRow(box, "🗑  Видалити", true, ChatThreadActivityMessageMenuDelete(dialog, this, line))
        dialog.show()
    }

    // --- Множественный выбор ---
    fun toggleSelected(id: Int) {
        // remove returns false when the id was absent, so a single call toggles it: a second
        // toggle of the same id removes it again.
        if (!selected.remove(id)) selected.add(id)
        findViewById<LinearLayout>(R.id.selBar).visibility =
            if (selected.isEmpty()) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.composer).visibility =
            if (selected.isEmpty()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.selCount).text = "Вибрано: ${selected.size}"
        // A full rebind is needed because every row's alpha depends on whether the set is empty.
        findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
    }

    private fun clearSelection() {
        selected.clear()
        findViewById<LinearLayout>(R.id.selBar).visibility = View.GONE
        findViewById<LinearLayout>(R.id.composer).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
    }

    private fun copySelected() {
        // Joins the selected messages in list order, not selection order, with blank lines between
        // them. A message with no shown text contributes its file name.
        val text = lines.filter { selected.contains(it.id) }
            .joinToString("\n\n") { shownBody(it).ifBlank { it.fileName } }
        copyMessage(this, text)
        clearSelection()
    }

    private fun forwardSelected() {
        // Only the first selected message by list position is forwarded; the others are dropped
        // when the selection is cleared.
        val first = lines.firstOrNull { selected.contains(it.id) } ?: return
        clearSelection()
        beginForward(first)
    }

    // --- Поиск по чату ---
    private fun openSearch() {
        val (dialog, box) = sheet()
        val field = EditText(this).apply {
            hint = "Пошук у чаті"
            setBackgroundResource(R.drawable.bg_field)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setTextColor(getColor(R.color.ink))
            setHintTextColor(getColor(R.color.muted))
        }
        box.addView(field)
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(results)
        field.addTextChangedListener(ChatThreadActivityOpenSearchWatcher(results, this, dialog))
        dialog.show()
        field.requestFocus()
    }

    /**
     * A reused activity receiving another chat: the old lines are cleared before refresh so the
     * diff does not mix two chats, and openChat takes the new key. The old chat's title, room,
     * reply and selection go with them, and clearSelection tells the list of the cleared lines.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        applyChatIntent(intent)
        Session.openChat = "$kind:$chatId"
        lines.clear()
        findViewById<TextView>(R.id.title).text = intent.getStringExtra("name") ?: "Chat"
        roomId = intent.getIntExtra("roomId", 0)
        roomLoadedAt = 0L
        clearReply()
        clearSelection()
        refresh(true)
    }

    // Id чата берём из chatId, а при его отсутствии — из id.
    private fun applyChatIntent(source: Intent) {
        kind = source.getStringExtra("kind") ?: "direct"
        chatId = source.getIntExtra("chatId", 0)
        // An intent with only id=7 yields chatId 7; with chatId=5 and id=7, the 5 wins.
        if (chatId == 0) chatId = source.getIntExtra("id", 0)
    }

    /**
     * Marks this chat as open and refreshes at once, scrolling to the end only if nothing is
     * loaded yet, then restarts the 3 s loop. poll is cancelled first so repeated resumes never
     * run two loops.
     */
    override fun onResume() {
        super.onResume()
        Session.openChat = "$kind:$chatId"
        watchIncoming(this, api)
        refresh(lines.isEmpty())
        poll?.cancel()
        poll = lifecycleScope.launch {
            while (isActive) {
                delay(3_000)
                refresh(false)
                watchIncoming(this@ChatThreadActivity, api)
            }
        }
    }

    override fun onPause() {
        // Clears openChat only if it still holds this chat's key, so a key written by another
        // screen is left alone.
        if (Session.openChat == "$kind:$chatId") Session.openChat = null
        poll?.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        // MediaRecorder.stop throws when it is called too soon after starting, so each step is
        // wrapped to let release and the file cleanup still run.
        recorder?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        recorder = null
        voiceFile?.delete()
        // The recording dot pulses without end, so it is stopped with the screen.
        recPulse?.cancel()
        voiceJob?.cancel()
        player?.release()
        player = null
        super.onDestroy()
    }

    private fun showAttachMenu(anchor: View) {
        // The item ids 1 and 2 are matched in the click listener below, and returning true marks
        // the click as handled.
        if (!canSend) return
        PopupMenu(this, anchor).apply {
            menu.add(0, 1, 0, getString(R.string.attach_file))
            menu.add(0, 2, 1, getString(R.string.attach_location))
            setOnMenuItemClickListener {
                when (it.itemId) {
                    1 -> pickFile.launch("*/*")
                    2 -> requestLocation()
                }
                true
            }
        }.show()
    }

    /**
     * Registered as a field initializer, before the activity starts, as the result API requires. A
     * cancelled pick delivers null and is ignored.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) sendUri(uri, voice = false)
    }

    // Геолокация: достаточно любого из разрешений на местоположение.
    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result.values.any { it }) shareLocation()
            else status(getString(R.string.location_denied))
        }

    /**
     * Asks for both permissions only when neither is held; if either one is already granted, the
     * location is fetched directly.
     */
    private fun requestLocation() {
        val fine = ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.ACCESS_COARSE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) {
            locationPermission.launch(arrayOf(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ))
        } else {
            shareLocation()
        }
    }

    /**
     * Shows a waiting status while LocationShare.fetch runs. A null result ends with a failure
     * status; otherwise the status is cleared and the coordinates are sent as the body of an
     * ordinary message, which is appended to the chat.
     */
    private fun shareLocation() {
        status(getString(R.string.location_wait))
        LocationShare.fetch(this) { loc ->
            if (loc == null) { status(getString(R.string.location_failed)); return@fetch }
            status("")
            lifecycleScope.launch { shareLocation(loc) }
        }
    }

    /**
     * Trims the input and does nothing for empty text or when sending is off. The button stays
     * disabled until the request ends, so one press sends once. The input and reply are cleared
     * only on success, so a failed send keeps the text for another try.
     */
    private fun send() {
        val input = findViewById<EditText>(R.id.input)
        val body = input.text.toString().trim()
        if (body.isEmpty() || !canSend) return
        val reply = replyTo
        val replyPreview = replyText
        findViewById<ImageButton>(R.id.send).isEnabled = false
        lifecycleScope.launch { send(input, body, reply, replyPreview) }
    }

    /**
     * The preview falls back from body to file name to "Message": a voice note with an empty body
     * named voice-1.m4a shows "Reply: voice-1.m4a".
     */
    fun beginReply(line: ChatLine) {
        replyTo = line.id
        replyText = line.body.ifBlank { line.fileName }.ifBlank { "Message" }
        findViewById<TextView>(R.id.replying).apply {
            text = "Reply: $replyText"
            visibility = View.VISIBLE
        }
    }

    fun clearReply() {
        replyTo = 0
        replyText = ""
        findViewById<TextView>(R.id.replying).visibility = View.GONE
    }

    // Пересылка через экран выбора получателя.
    fun beginForward(line: ChatLine) {
        // Only the source chat and the message id are passed on.
        startActivity(Intent(this, ForwardActivity::class.java)
            .putExtra("kind", kind).putExtra("id", chatId).putExtra("message", line.id))
    }

    /**
     * Checks the size twice. The descriptor length can be unknown (-1) and pass, so the bytes
     * actually read are checked again. The file is read on the IO dispatcher; a stream that cannot
     * be opened ends silently, one that fails shows its error, and the whole file is held in
     * memory before upload.
     */
    private fun sendUri(uri: Uri, voice: Boolean) {
        val mime = contentResolver.getType(uri) ?: "application/octet-stream"
        val filename = displayName(uri)
        lifecycleScope.launch {
            runCatching {
                val size = withContext(Dispatchers.IO) { contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L }
                if (size > MAX_FILE) { status("That file is larger than 30 MB."); return@launch }
                val bytes = withContext(Dispatchers.IO) { contentResolver.openInputStream(uri)?.use { it.readBytes() } } ?: return@launch
                if (bytes.size > MAX_FILE) { status("That file is larger than 30 MB."); return@launch }
                uploadBytes(bytes, filename, mime, voice)
            }.onFailure { status(it.message ?: "Could not send the file.") }
        }
    }

    /**
     * Takes the provider's display name from the first row. It falls back to "file" when the query
     * returns nothing, the column is missing or the name is blank.
     */
    private fun displayName(uri: Uri): String {
        contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) cursor.getString(index)?.takeIf { it.isNotBlank() }?.let { return it }
                }
            }
        return "file"
    }

    /**
     * Uploads the file as a message of its own, which is appended to the chat. Reply state is
     * captured before launching, as in send.
     */
    private fun uploadBytes(bytes: ByteArray, filename: String, mime: String, voice: Boolean) {
        if (!canSend) { status(getString(R.string.cannot_send)); return }
        if (bytes.size > MAX_FILE) { status("That file is larger than 30 MB."); return }
        val reply = replyTo
        val replyPreview = replyText
        lifecycleScope.launch { uploadBytes(reply, replyPreview, bytes, filename, mime, voice) }
    }

    /**
     * Without the microphone permission it only asks for it and returns, so that press does not
     * record.
     */
    private fun startVoice() {
        if (recorder != null) return
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 8); return
        }
        // The current time in the name gives each recording a fresh cache file.
        val file = File(cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        // The constructor that takes a context exists from API 31; older releases use the one
        // without arguments.
        val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()
        try {
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setOutputFile(file.absolutePath)
            next.prepare()
            next.start()
        } catch (error: Exception) {
            runCatching { next.release() }
            file.delete()
            status(error.message ?: "Could not record.")
            return
        }
        recorder = next
        voiceFile = file
        showRecording(true)
    }

    // Режим записи: мигающая точка, таймер и полоса громкости.
    private fun showRecording(on: Boolean) {
        val bar = findViewById<LinearLayout>(R.id.recBar)
        val dot = findViewById<View>(R.id.recDot)
        val time = findViewById<TextView>(R.id.recTime)
        val level = findViewById<ProgressBar>(R.id.recLevel)
        val input = findViewById<EditText>(R.id.input)
        bar.visibility = if (on) View.VISIBLE else View.GONE
        input.visibility = if (on) View.INVISIBLE else View.VISIBLE
        // The timer loop and the pulse are both cancelled on every call, so switching on twice
        // never leaves two loops running.
        recJob?.cancel()
        recPulse?.cancel()
        if (!on) { time.text = "0:00"; level.progress = 0; return }
        recPulse = ObjectAnimator.ofFloat(dot, View.ALPHA, 1f, 0.2f).apply {
            duration = 700
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
            start()
        }
        val started = SystemClock.elapsedRealtime()
        recJob = lifecycleScope.launch {
            while (isActive && recorder != null) {
                val s = ((SystemClock.elapsedRealtime() - started) / 1000).toInt()
                // Elapsed whole seconds as m:ss; for example, 75 s shows 1:15.
                time.text = "%d:%02d".format(s / 60, s % 60)
                val amp = recorder?.maxAmplitude ?: 0
                // maxAmplitude is the 16-bit peak since the last read: 8000 gives 8000*100/32767 =
                // 24, and silence is raised to 4 so the bar never disappears.
                level.progress = (amp * 100 / 32767).coerceIn(4, 100)
                delay(120)
            }
        }
    }

    /**
     * Returns early only when neither a recorder nor a file is pending. State is cleared and the
     * UI reset before the recorder stops, so the level loop stops reading it.
     */
    private fun stopVoice() {
        val active = recorder ?: run { if (voiceFile == null) return else null }
        val file = voiceFile
        recorder = null
        voiceFile = null
        showRecording(false)
        if (active != null) {
            runCatching { active.stop() }
            runCatching { active.release() }
        }
        // Missing or empty output is dropped without any message.
        if (file == null || !file.exists() || file.length() < 1L) return
        // Over 30 MB the file is removed and nothing is uploaded.
        if (file.length() > MAX_FILE) { file.delete(); status("That file is larger than 30 MB."); return }
        val bytes = file.readBytes()
        file.delete()
        // Sent as audio/mp4 with the voice flag, matching the MPEG_4 and AAC recorder setup.
        uploadBytes(bytes, file.name, "audio/mp4", true)
    }

    /**
     * A direct chat calls straight away with no invites. For a room it invites everyone in
     * members, or, when that is empty, the room's members from roomDetail minus the current user.
     */
    private fun askCall() {
        if (kind == "direct") { placeCall(emptyList(), false); return }
        val targetRoom = if (kind == "room") chatId else roomId
        if (targetRoom < 1) {
            status("Open the group to start a call.")
            return
        }
        lifecycleScope.launch {
            runCatching {
                // Реальные участники, без своего имени.
                val people = if (members.isNotEmpty()) members else {
                    withContext(Dispatchers.IO) { fetchRoomDetail(this@ChatThreadActivity, targetRoom) }.members
                        .filter { it.username != session.username }
                        .map { ChatPerson(it.id, it.username) }
                }
                if (people.isEmpty()) {
                    status("Nobody else is in this group.")
                    return@launch
                }
                placeCall(people.map { it.id }, false)
            }.onFailure { status(it.message ?: "Could not start the call.") }
        }
    }

    /**
     * The local roomId shadows the field: in a room chat it is the chat id itself. Starts the call
     * on the server, then opens CallActivity as the caller with the returned call id.
     */
    private fun placeCall(invited: List<Int>, video: Boolean) {
        val roomId = if (kind == "room") chatId else this.roomId
        val name = findViewById<TextView>(R.id.title).text.toString()
        lifecycleScope.launch {
            runCatching {
                val info = withContext(Dispatchers.IO) { startCallInfo(video, roomId, invited) }
                startActivity(Intent(this@ChatThreadActivity, CallActivity::class.java)
                    .putExtra("callId", info.id).putExtra("caller", true)
                    .putExtra("name", name).putExtra("video", video))
            }.onFailure { status(it.message ?: "Could not start the call.") }
        }
    }

    /**
     * Replaces only the matching line's reactions with the list the server returns and notifies
     * that one row. The index is looked up after the request, since a poll may have replaced lines
     * meanwhile.
     */
    private fun react(line: ChatLine, emoji: String) {
        lifecycleScope.launch {
            runCatching {
                val updated = withContext(Dispatchers.IO) { reactToLine(line, emoji) }
                val index = lines.indexOfFirst { it.id == line.id }
                if (index >= 0) {
                    lines[index] = lines[index].copy(reactions = updated)
                    findViewById<RecyclerView>(R.id.list).adapter?.notifyItemChanged(index)
                }
            }.onFailure { status(it.message ?: "Could not react.") }
        }
    }

    /**
     * Sends reaction codes rather than emoji; reactionLabel maps these codes back to symbols for
     * display.
     */
    private fun emojiMenu(line: ChatLine) {
        val emojis = arrayOf("👍", "😂", "😮", "😢")
        val codes = arrayOf("like", "laugh", "wow", "sad")
        AlertDialog.Builder(this).setItems(emojis) { _, index -> react(line, codes[index]) }.show()
    }

    // Голосовые — вложенные аудиофайлы; узнаём их по mime и по имени файла.
    private fun isAudio(line: ChatLine): Boolean {
        // Only lines with an attachment can count as audio.
        if (line.fileId < 1) return false
        val mime = line.fileMime.lowercase(Locale.ROOT)
        val name = line.fileName.lowercase(Locale.ROOT)
        // && binds tighter than ||, so .webm counts only when the name starts with voice or the
        // mime is the generic octet-stream; clip.webm sent as video/webm is not audio.
        return mime.startsWith("audio/")
            || name.endsWith(".m4a") || name.endsWith(".mp3") || name.endsWith(".ogg")
            || name.endsWith(".wav") || name.endsWith(".aac")
            || name.startsWith("voice") && name.endsWith(".webm")
            || mime == "application/octet-stream" && name.endsWith(".webm")
    }

    // Расширение временного файла для плеера — по mime и имени.
    private fun voiceExt(line: ChatLine): String {
        val mime = line.fileMime.lowercase(Locale.ROOT)
        val name = line.fileName.lowercase(Locale.ROOT)
        // Order matters: webm is checked first, so audio/webm with a .ogg name still gets webm.
        // Anything unmatched, including audio/mp4, becomes m4a.
        return when {
            "webm" in mime || name.endsWith(".webm") -> "webm"
            "ogg" in mime || name.endsWith(".ogg") -> "ogg"
            "mpeg" in mime || "mp3" in mime || name.endsWith(".mp3") -> "mp3"
            "wav" in mime || name.endsWith(".wav") -> "wav"
            else -> "m4a"
        }
    }

    /**
     * Non-audio lines show their body unchanged. For audio, a caption equal to the file name or
     * shaped like a recording name is hidden: "voice-1712.m4a" shows nothing, while "Listen to
     * this" stays.
     */
    fun shownBody(line: ChatLine): String {
        if (!isAudio(line)) return line.body
        if (line.body.isBlank() || line.body == line.fileName) return ""
        // Подпись, которая выглядит как обычное имя голосового файла,
        // не показывается — виден только плеер.
        if (Regex("""(?i)^(voice|audio|recording)([-_. ].+)?\.(webm|m4a|mp3|ogg|wav|aac|mp4)$""")
                .matches(line.body)) return ""
        return line.body
    }

    /**
     * If the same file is already loaded, it toggles pause and resume on the existing player and
     * restarts the progress loop. Otherwise it downloads the file, writes it to a cache file named
     * by id and extension, and a new player replaces the old one.
     */
    private fun playVoice(line: ChatLine, button: ImageButton, bar: ProgressBar) {
        if (playingFile == line.fileId && player != null) {
            val active = player!!
            if (active.isPlaying) { active.pause(); button.setImageResource(R.drawable.ic_play) }
            else { active.start(); button.setImageResource(R.drawable.ic_pause); watchVoice() }
            return
        }
        lifecycleScope.launch {
            runCatching {
                val bytes = withContext(Dispatchers.IO) { downloadVoice(line) }
                val temp = File(cacheDir, "play-${line.fileId}.${voiceExt(line)}")
                temp.writeBytes(bytes)
                // The old progress loop and player are dropped before the new one starts, so only
                // one message plays at a time. The field is cleared and the old row reset at once,
                // so a note that fails to load below leaves no released player to tap.
                voiceJob?.cancel()
                player?.release()
                player = null
                voiceButton?.setImageResource(R.drawable.ic_play)
                voiceProgress?.progress = 0
                val next = MediaPlayer()
                // A player that cannot load the note is released before the failure is shown.
                player = try { next.apply {
                    setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                    // MediaPlayer allows closing the descriptor once setDataSource returns, so the
                    // stream is closed right away.
                    FileInputStream(temp).use { setDataSource(it.fd) }
                    // On completion the row now showing the note resets and playingFile returns to
                    // 0, which also ends the watchVoice loop.
                    setOnCompletionListener {
                        voiceButton?.setImageResource(R.drawable.ic_play)
                        voiceProgress?.progress = 0
                        playingFile = 0
                    }
                    prepare()
                    start()
                } } catch (e: Exception) { next.release(); throw e }
                playingFile = line.fileId
                voiceButton = button
                voiceProgress = bar
                button.setImageResource(R.drawable.ic_pause)
                watchVoice()
            }.onFailure { status(it.message ?: "Could not play that message.") }
        }
    }

    /**
     * Updates the current bar every 200 ms on a 0 to 1000 scale. It stops when the player or bar
     * is gone, nothing is playing, or the bar was rebound to another file. Example: 12 s into a 48
     * s clip gives 12000*1000/48000 = 250.
     */
    private fun watchVoice() {
        voiceJob?.cancel()
        voiceJob = lifecycleScope.launch {
            while (isActive) {
                val active = player ?: break
                val bar = voiceProgress ?: break
                if (playingFile == 0 || bar.tag != playingFile) break
                if (active.duration > 0) bar.progress =
                    (active.currentPosition * 1000 / active.duration).coerceIn(0, 1000)
                delay(200)
            }
        }
    }

    /**
     * The direct peer wins; otherwise the first checked box in the dialog's people list, and
     * failing that the first member. Returns 0 when nothing applies, which callers treat as no
     * choice.
     */
    private fun chosenPeer(dialog: Dialog): Int {
        if (peerId > 0) return peerId
        val box = dialog.findViewById<LinearLayout>(R.id.people)
        for (index in 0 until box.childCount) {
            val check = box.getChildAt(index) as? CheckBox ?: continue
            if (check.isChecked) return check.tag as Int
        }
        return members.firstOrNull()?.id ?: 0
    }

    /**
     * Keeps the dialog in settingsDialog so the avatar pick can later read the chosen person and
     * close it. Checkboxes appear only for non-direct chats with known members, and each is tagged
     * with the member id for chosenPeer.
     */
    private fun openSettings() {
        val dialog = Dialog(this).also { settingsDialog = it }
        dialog.setContentView(R.layout.dialog_settings)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // On a 1080 px screen the dialog is 972 px wide.
        val width = (resources.displayMetrics.widthPixels * 0.9f).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<EditText>(R.id.nickname).setText(nickname)
        val peopleBox = dialog.findViewById<LinearLayout>(R.id.people)
        if (kind == "direct" || members.isEmpty()) peopleBox.visibility = View.GONE
        else for (p in members) {
            val check = CheckBox(this).apply {
                text = p.username
                tag = p.id
                setTextColor(getColor(R.color.ink))
            }
            peopleBox.addView(check)
        }

        // Reads the person and the trimmed nickname at click time; an empty nickname is still
        // sent.
        dialog.findViewById<Button>(R.id.saveNick).setOnClickListener {
            val id = chosenPeer(dialog)
            val value = dialog.findViewById<EditText>(R.id.nickname).text.toString().trim()
            if (id < 1) { status("Choose a person."); return@setOnClickListener }
            lifecycleScope.launch { saveNickname(id, value, dialog) }
        }
        dialog.findViewById<Button>(R.id.localAvatar).setOnClickListener {
            // The person is checked before the picker opens and read again in uploadAvatar after
            // the pick.
            if (chosenPeer(dialog) < 1) status("Choose a person.") else pickAvatar.launch("image/*")
        }
        // Заблокировать / разблокировать собеседника.
        dialog.findViewById<Button>(R.id.blockOn).setOnClickListener { peerAction(dialog, true) }
        dialog.findViewById<Button>(R.id.blockOff).setOnClickListener { peerAction(dialog, false) }
        // Вызов из настроек: заглушка.
        dialog.findViewById<Button>(R.id.callPeople).apply {
            text = "In development"
            setOnClickListener { }
        }
        // On success the dialog closes and the activity finishes; a failure keeps both open.
        dialog.findViewById<Button>(R.id.deleteChat).setOnClickListener {
            lifecycleScope.launch { deleteConversation(dialog) }
        }
        dialog.show()
    }

    /**
     * Shared by block and unblock; the flag picks both the API call and the status text.
     */
    private fun peerAction(dialog: Dialog, block: Boolean) {
        val id = chosenPeer(dialog)
        if (id < 1) { status("Choose a person."); return }
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { setPeerBlockOnServer(id, block) }
                dialog.dismiss()
                status(if (block) "Аккаунт заблокирован." else "Аккаунт разблокирован.")
            }.onFailure { status(it.message ?: "Не удалось изменить блокировку.") }
        }
    }

    /**
     * Registered at construction like pickFile; null from a cancelled pick is ignored.
     */
    private val pickAvatar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadAvatar(uri)
    }

    /**
     * Reads the image on the IO dispatcher, and a stream that cannot be opened ends quietly
     * through return@launch. The mime falls back to image/jpeg.
     */
    private fun uploadAvatar(uri: Uri) {
        // Получатель — человек, выбранный в настройках, иначе собеседник.
        val target = settingsDialog?.let { chosenPeer(it) } ?: peerId
        if (target < 1) { status("Choose a person."); return }
        lifecycleScope.launch {
            runCatching {
                val bytes = withContext(Dispatchers.IO) { readAvatarBytes(uri) } ?: return@launch
                val mime = contentResolver.getType(uri) ?: "image/jpeg"
                withContext(Dispatchers.IO) { uploadAvatar(target, bytes, mime) }
                settingsDialog?.dismiss()
                status("Photo saved.")
            }.onFailure { status(it.message ?: "Could not save the photo.") }
        }
    }

    /**
     * Loads the page, updates permission flags, presence, peer, nickname and members, enables or
     * disables the composer, then diffs the lines in. Room detail and the unread badge are fetched
     * at most once per 30 s. A room's title always comes from room detail, not from the page.
     */
    fun refresh(scroll: Boolean) {
        lifecycleScope.launch {
            runCatching {
                val page = withContext(Dispatchers.IO) { refreshPage() }
                canSend = page.canSend
                canDelete = page.canDelete
                // A zero room id on the page keeps the previous value.
                if (page.roomId > 0) roomId = page.roomId
                val presence = findViewById<TextView>(R.id.presence)
                page.presence?.takeIf { it.text.isNotBlank() }?.let {
                    presence.visibility = View.VISIBLE
                    presence.text = it.text
                } ?: run { presence.visibility = View.GONE; presence.text = "" }
                peerId = page.peerId
                nickname = page.nickname
                members = page.members
                // Room titles are left to the room detail below.
                if (page.title.isNotBlank() && kind != "room")
                    findViewById<TextView>(R.id.title).text = page.title

                findViewById<EditText>(R.id.input).isEnabled = canSend
                findViewById<ImageButton>(R.id.send).isEnabled = canSend
                findViewById<ImageButton>(R.id.plus).isEnabled = canSend
                findViewById<ImageButton>(R.id.mic).isEnabled = canSend
                // The cannot-send notice shows only in direct chats. It is cleared after sending
                // is allowed again only while the label still shows that notice, so other messages
                // stay.
                if (!canSend && kind == "direct") status(getString(R.string.cannot_send))
                else if (canSend && findViewById<TextView>(R.id.status).text == getString(R.string.cannot_send)) status("")
                val now = SystemClock.elapsedRealtime()
                // Loaded at 100000 ms, a poll at 125000 skips this and one at 131000 reloads.
                if (kind == "room" && (roomLoadedAt == 0L || now - roomLoadedAt > 30_000)) {
                    roomLoadedAt = now
                    val detail = withContext(Dispatchers.IO) { loadDetail() }
                    findViewById<TextView>(R.id.title).text = detail.title
                    // For room chats this replaces page.canDelete until the next refresh sets it
                    // again.
                    canDelete = detail.powers.delete
                }
                applyLines(page.lines, scroll)
                if (badgeAt == 0L || now - badgeAt > 30_000) {
                    badgeAt = now
                    // loadChats may return null, and then the badge is left as it is.
                    withContext(Dispatchers.IO) { loadChats() }?.let {
                        LauncherBadge.update(this@ChatThreadActivity, LauncherBadge.countUnread(it))
                    }
                }
            }.onFailure { status(it.message ?: "Could not load messages.") }
        }
    }

    /**
     * Does nothing when the new list equals the current one, so idle polls cost little. The diff
     * runs against a copy taken before lines is overwritten. The view jumps to the end unless the
     * user scrolled up: keepPosition needs a non-empty list, no forced scroll, and the last
     * visible row more than one away from the end.
     */
    private fun applyLines(next: List<ChatLine>, scroll: Boolean) {
        val list = findViewById<RecyclerView>(R.id.list)
        if (lines == next) return
        val keepPosition = lines.isNotEmpty() && !scroll && !nearBottom()
        val old = lines.toList()
        val diff = DiffUtil.calculateDiff(ChatThreadActivityApplyLinesDiff(old, next))
        lines.clear()
        lines.addAll(next)
        list.adapter?.let { diff.dispatchUpdatesTo(it) }
        if (!keepPosition && lines.isNotEmpty()) list.scrollToPosition(lines.lastIndex)
    }

    /**
     * Ignores a line whose id is already present, so a message that polling also delivers is not
     * added twice; otherwise it is added at the end and scrolled to.
     */
    fun append(line: ChatLine) {
        if (lines.any { it.id == line.id }) return
        lines.add(line)
        val list = findViewById<RecyclerView>(R.id.list)
        list.adapter?.notifyItemInserted(lines.lastIndex)
        list.scrollToPosition(lines.lastIndex)
    }

    // Удаление идёт через комнату: в группе это сам чат, иначе — связанная комната.
    fun deleteLine(line: ChatLine) {
        val targetRoom = if (kind == "room") chatId else roomId
        // Nothing happens without a known room.
        if (targetRoom < 1) return
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { deleteLineAction(this@ChatThreadActivity, targetRoom, line) }
                // The index is looked up after the server call, since polling may have changed
                // lines meanwhile.
                val index = lines.indexOfFirst { it.id == line.id }
                if (index >= 0) {
                    lines.removeAt(index)
                    findViewById<RecyclerView>(R.id.list).adapter?.notifyItemRemoved(index)
                }
            }.onFailure { status(it.message ?: "Could not delete.") }
        }
    }

    /**
     * True when the last or second-to-last row is visible: with 50 lines, last visible index 48
     * counts and 47 does not.
     */
    private fun nearBottom(): Boolean {
        val list = findViewById<RecyclerView>(R.id.list)
        val layout = list.layoutManager as LinearLayoutManager
        return layout.findLastVisibleItemPosition() >= lines.lastIndex - 1
    }

    /**
     * A blank value hides the label, so callers clear it with status("").
     */
    fun status(value: String) {
        val label = findViewById<TextView>(R.id.status)
        label.text = value
        label.visibility = if (value.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Binds straight from the activity's lines, selected, playingFile and player, so those must be
     * current before any notify call.
     */
    inner class LineAdapter : RecyclerView.Adapter<LineAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val bubble: View = view.findViewById(R.id.bubble)
            val author: TextView = view.findViewById(R.id.author)
            val body: TextView = view.findViewById(R.id.body)
            val reply: TextView = view.findViewById(R.id.reply)
            val photo: ImageView = view.findViewById(R.id.photoView)
            val file: TextView = view.findViewById(R.id.file)
            val reactions: TextView = view.findViewById(R.id.reactions)
            val meta: TextView = view.findViewById(R.id.meta)
            val delete: ImageButton = view.findViewById(R.id.delete)
            val replyBtn: ImageButton = view.findViewById(R.id.replyBtn)
            val forwardBtn: ImageButton = view.findViewById(R.id.forwardBtn)
            /**
             * Pending long-press callback. It is replaced on each bind and removed beforehand, so
             * a stale callback cannot fire for another message.
             */
            var hold: Runnable = Runnable { }
            var moved = false
            /**
             * Per-holder touch state for telling taps, double taps and long presses apart.
             */
            var downX = 0f; var downY = 0f; var downAt = 0L; var lastTap = 0L
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))

        override fun getItemCount() = lines.size

        /**
         * Every branch resets the views it does not use, because holders are recycled between
         * photo, voice, file and text rows.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val line = lines[position]
            val shownAsVoice = isAudio(line)
            val displayedBody = if (shownAsVoice) shownBody(line) else line.body
            holder.author.text = line.author
            // Links in the body are asked about before they open.
            bindMessage(holder.body, displayedBody, false, ChatThreadActivityLineAdapterLinkClick(this@ChatThreadActivity))
            holder.itemView.findViewById<View>(R.id.thinking).visibility = View.GONE
            holder.itemView.findViewById<View>(R.id.copyBtn).setOnClickListener {
                copyMessage(this@ChatThreadActivity, displayedBody)
            }
            holder.bubble.setBackgroundResource(if (line.mine) R.drawable.bg_mine else R.drawable.bg_card)
            // Own messages get white text on the mine background.
            holder.body.setTextColor(if (line.mine) Color.WHITE else getColor(R.color.ink))
            holder.author.setTextColor(if (line.mine) Color.WHITE else getColor(R.color.accent))

            if (line.reply.isBlank()) holder.reply.visibility = View.GONE
            else { holder.reply.visibility = View.VISIBLE; holder.reply.text = line.reply }

            // Cleared first so a recycled row never shows the previous image while a new one
            // loads, nor takes a late one meant for the row it showed before.
            holder.photo.setImageDrawable(null)
            holder.photo.visibility = View.GONE
            holder.photo.tag = null
            val voice = holder.itemView.findViewById<View>(R.id.voice)
            val play = holder.itemView.findViewById<ImageButton>(R.id.voicePlay)
            val bar = holder.itemView.findViewById<ProgressBar>(R.id.voiceBar)
            // Image attachments come from photoCache or are downloaded and decoded. The photo is
            // tagged with the file id, so a late result is applied only if the holder still shows
            // the same file.
            if (line.fileId > 0 && line.fileMime.startsWith("image/")) {
                voice.visibility = View.GONE
                holder.photo.tag = line.fileId
                holder.file.visibility = View.GONE; holder.file.setOnClickListener(null)
                photoCache.get(line.fileId)?.let { holder.photo.setImageBitmap(it); holder.photo.visibility = View.VISIBLE }
                    ?: lifecycleScope.launch { bindPhoto(line, holder, this@ChatThreadActivity) }
            } else if (shownAsVoice) {
                holder.file.visibility = View.GONE; holder.file.setOnClickListener(null)
                voice.visibility = View.VISIBLE
                // The bar's tag is the file id that watchVoice compares with playingFile.
                bar.tag = line.fileId
                play.setImageResource(if (playingFile == line.fileId && player?.isPlaying == true) R.drawable.ic_pause else R.drawable.ic_play)
                // Rebinding the playing message points the progress loop at this row's views.
                if (playingFile == line.fileId) { voiceButton = play; voiceProgress = bar }
                play.setOnClickListener { playVoice(line, play, bar) }
            } else if (line.fileId > 0) {
                voice.visibility = View.GONE
                holder.file.visibility = View.VISIBLE
                holder.file.text = line.fileName
                holder.file.setOnClickListener(null)
            } else { voice.visibility = View.GONE; holder.file.visibility = View.GONE; holder.file.setOnClickListener(null) }

            val summary = reactionLabel(line.reactions)
            if (summary.isBlank()) holder.reactions.visibility = View.GONE
            else { holder.reactions.visibility = View.VISIBLE; holder.reactions.text = summary }
            holder.meta.text = clock(line.createdAt)
            holder.meta.setTextColor(if (line.mine) 0xCCFFFFFF.toInt() else getColor(R.color.muted))
            // Tapping the reaction summary opens the same menu as a long press.
            holder.reactions.setOnClickListener { messageMenu(line) }
            // Выбранные — подсвечены, остальные приглушены.
            holder.bubble.alpha = if (selected.isEmpty() || selected.contains(line.id)) 1f else 0.45f
            // The same rule as the menu's delete row: hidden in direct chats and without
            // canDelete.
            holder.delete.visibility = if (!canDelete || kind == "direct") View.GONE else View.VISIBLE
            holder.delete.setOnClickListener { deleteLine(line) }
            holder.replyBtn.setOnClickListener { beginReply(line) }
            holder.forwardBtn.setOnClickListener { beginForward(line) }

            // Жесты: долгое нажатие — меню сообщения, двойной тап — ♥,
            // в режиме выбора тап переключает сообщение.
            holder.itemView.removeCallbacks(holder.hold)
            // moved is reset along with the new callback, so a long press can fire for this bind.
            holder.moved = false
            // The position is read when the callback runs, not captured at bind, so the menu opens
            // for whichever message the row shows at that moment.
            holder.hold = Runnable {
                if (holder.moved) return@Runnable
                val pos = holder.bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return@Runnable
                messageMenu(lines[pos])
            }
            holder.itemView.setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        holder.downX = event.x
                        holder.downY = event.y
                        holder.downAt = event.eventTime
                        holder.moved = false
                        view.removeCallbacks(holder.hold)
                        // Holding for 450 ms opens the menu; lifting or moving past touchSlop
                        // before then cancels it.
                        view.postDelayed(holder.hold, 450)
                    }
                    MotionEvent.ACTION_UP -> {
                        view.removeCallbacks(holder.hold)
                        // A tap is a press that did not move and was shorter than 450 ms.
                        val tap = !holder.moved && event.eventTime - holder.downAt < 450
                        if (tap && selected.isNotEmpty()) {
                            // В режиме выбора тап переключает сообщение.
                            val pos = holder.bindingAdapterPosition
                            if (pos != RecyclerView.NO_POSITION) toggleSelected(lines[pos].id)
                        } else if (tap) {
                            // двойной тап → ♥
                            val since = event.eventTime - holder.lastTap
                            // A second tap 40 to 350 ms after the first sends ♥: taps at 1000 and
                            // 1200 ms react, and lastTap resets so a third tap starts over. A gap
                            // under 40 ms just makes this the new first tap.
                            if (since in 40..350) {
                                holder.lastTap = 0L
                                val pos = holder.bindingAdapterPosition
                                if (pos != RecyclerView.NO_POSITION) react(lines[pos], "❤️")
                            } else holder.lastTap = event.eventTime
                        } else holder.lastTap = 0L
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (abs(event.x - holder.downX) > touchSlop || abs(event.y - holder.downY) > touchSlop) {
                            holder.moved = true
                            view.removeCallbacks(holder.hold)
                        }
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        holder.moved = true
                        holder.lastTap = 0L
                        view.removeCallbacks(holder.hold)
                    }
                }
                // Returning false lets the view's own touch handling still receive every event.
                false
            }
        }

        /**
         * Removes the pending long press and marks the holder as moved, so a callback already
         * queued does nothing.
         */
        override fun onViewRecycled(holder: Holder) {
            holder.itemView.removeCallbacks(holder.hold)
            holder.moved = true
        }
    }

    /**
     * Maps known codes to emoji and keeps unknown ones as they are, each followed by its count
     * when above one: like twice plus one heart gives "👍 2   ❤️".
     */
    private fun reactionLabel(values: List<Reaction>): String {
        if (values.isEmpty()) return ""
        val emoji = mapOf("heart" to "❤️", "like" to "👍", "laugh" to "😂", "wow" to "😮", "sad" to "😢")
        return values.joinToString("   ") { reactionLabel(emoji, it) }
    }

    /**
     * Members here are shared by every instance of the activity, so photoCache keeps decoded
     * photos across chats and outlives any one screen.
     */
    companion object {
        /**
         * 31,457,280 bytes; the same limit applies to picked files, voice recordings and
         * uploadBytes.
         */
        private const val MAX_FILE = 30 * 1024 * 1024 // 30 MB

        // Кэш фото в памяти: до 1/8 кучи, размер записей считается в килобайтах.
        val photoCache: LruCache<Int, Bitmap> = object : LruCache<Int, Bitmap>(
            (Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()
        ) {
            // Entries are sized in KB to match the KB capacity: a 1000×1000 ARGB_8888 bitmap,
            // 4,000,000 bytes, counts as 3906.
            override fun sizeOf(key: Int, value: Bitmap) =
                value.byteCount / 1024
        }
    }
}
