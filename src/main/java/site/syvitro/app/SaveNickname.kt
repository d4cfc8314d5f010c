package site.syvitro.app

import android.app.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Persist a new nickname for [peer], then close the dialog and refresh. */
internal suspend fun ChatThreadActivity.saveNickname(peer: Int, name: String, dialog: Dialog) {
    // The nickname is set and the screen refreshed only after the server call succeeds, so a
    // failed save leaves the dialog open.
    try {
        withContext(Dispatchers.IO) { saveNickname(this@saveNickname, peer, name) }
        nickname = name
        dialog.dismiss()
        refresh(false)
    } catch (e: Exception) { status(e.message ?: "Could not save the nickname.") }
}
