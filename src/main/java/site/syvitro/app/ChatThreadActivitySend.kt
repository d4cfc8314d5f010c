/*
 * Sends text through api.sendChat on the IO dispatcher, then clears the input and reply and
 * appends the returned line; any exception becomes a status message.
 */
package site.syvitro.app

import android.widget.EditText
import android.widget.ImageButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatThreadActivity.send(input: EditText, text: String, quoted: Int, quote: String) {
    try {
        val line = withContext(Dispatchers.IO) { api.sendChat(kind, chatId, text, quoted) }
        val shown = if (quoted > 0 && line.reply.isBlank()) line.copy(reply = quote) else line
        input.setText("")
        clearReply()
        append(shown)
    } catch (e: Exception) {
        status(e.message ?: "Could not send.")
    } finally {
        // Runs on success and failure alike, so the send button always ends matching canSend.
        findViewById<ImageButton>(R.id.send).isEnabled = canSend
    }
}
