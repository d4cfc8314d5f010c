/*
 * Callback that first closes the dialog and then starts a reply to this line through the activity.
 */
package site.syvitro.app

import android.app.Dialog

internal class ChatThreadActivityMessageMenuReply internal constructor(
      private val dialog: Dialog,
      private val activity: ChatThreadActivity,
      private val line: ChatLine,
      ) : () -> Unit {
    override operator fun invoke() {
        dialog.dismiss()
        activity.beginReply(line)
    }
}
