package site.syvitro.app

import android.location.Location

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the location as a chat message, answering the chosen reply, which is then cleared, and
 * appends it unless it is already in the list.
 */
internal suspend fun ChatThreadActivity.shareLocation(loc: Location) {
    try {
        val line = withContext(Dispatchers.IO) {
            api.sendChat(kind, chatId, LocationShare.messageFor(loc), replyTo)
        }
        clearReply()
        // Skips the append when a line with this id is already shown, avoiding a duplicate row.
        if (lines.none { it.id == line.id }) append(line)
    } catch (e: Exception) {
        status(e.message ?: "Could not send.")
    }
}
