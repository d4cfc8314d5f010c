/*
 * Uploads bytes via api.uploadChat on the IO dispatcher, then clears the reply and appends the
 * returned line.
 */
package site.syvitro.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatThreadActivity.uploadBytes(
    quoted: Int,
    quote: String,
    bytes: ByteArray,
    name: String,
    mime: String,
    voice: Boolean,
) {
    try {
        val line = withContext(Dispatchers.IO) {
            api.uploadChat(kind, chatId, bytes, name, mime, quoted, voice)
        }
        // With a chosen reply (quoted > 0) but a blank returned reply, shows the local quote
        // instead.
        val shown = if (quoted > 0 && line.reply.isBlank()) line.copy(reply = quote) else line
        clearReply()
        append(shown)
    } catch (e: Exception) {
        status(e.message ?: "Could not send the file.")
    }
}
