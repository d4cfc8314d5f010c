package site.syvitro.app

import android.app.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Delete this conversation from the server, then leave the screen. */
internal suspend fun ChatThreadActivity.deleteConversation(dialog: Dialog) {
    try {
        withContext(Dispatchers.IO) { deleteConversationOnServer() }
        // This is reached only after a successful server delete; on failure the dialog and screen
        // stay.
        dialog.dismiss(); finish()
    } catch (e: Exception) { status(e.message ?: "Could not delete the conversation.") }
}
