package site.syvitro.app

import android.app.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Block or unblock [peer], then close the dialog and refresh. */
internal suspend fun ChatThreadActivity.updatePeerBlock(dialog: Dialog, peer: Int, block: Boolean) {
    try {
        withContext(Dispatchers.IO) { setPeerBlockOnServer(peer, block) }
        // This runs only once the server accepts the change; a failure keeps the dialog open
        // without refreshing.
        dialog.dismiss()
        refresh(false)
    } catch (e: Exception) { status(e.message ?: "Could not update the block.") }
}
