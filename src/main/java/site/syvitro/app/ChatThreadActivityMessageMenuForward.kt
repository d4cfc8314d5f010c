/*
 * Callback that first closes the dialog and then starts forwarding this line through the activity.
 */
package site.syvitro.app

import android.app.Dialog

internal class ChatThreadActivityMessageMenuForward internal constructor(
      private val dialog: Dialog,
      private val activity: ChatThreadActivity,
      private val line: ChatLine,
      ) : () -> Unit {
    override operator fun invoke() {
        dialog.dismiss()
        activity.beginForward(line)
    }
}
