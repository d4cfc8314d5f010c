/*
 * Callback that first closes the dialog and then copies the given text with copyMessage.
 */
package site.syvitro.app

import android.app.Dialog

internal class ChatThreadActivityMessageMenuCopy internal constructor(
      private val dialog: Dialog,
      private val activity: ChatThreadActivity,
      private val text: String,
      ) : () -> Unit {
    override operator fun invoke() {
        dialog.dismiss()
        copyMessage(activity, text)
    }
}
