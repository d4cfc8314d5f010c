/*
 * Callback that first closes the dialog and then asks the activity to delete this line.
 */
package site.syvitro.app

import android.app.Dialog

internal class ChatThreadActivityMessageMenuDelete internal constructor(
      private val dialog: Dialog,
      private val activity: ChatThreadActivity,
      private val line: ChatLine,
      ) : () -> Unit {
    override operator fun invoke() {
        dialog.dismiss()
        activity.deleteLine(line)
    }
}
