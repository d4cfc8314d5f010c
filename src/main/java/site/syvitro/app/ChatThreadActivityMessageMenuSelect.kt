/*
 * Callback that first closes the dialog and then toggles this line's selection by its id.
 */
package site.syvitro.app

import android.app.Dialog

internal class ChatThreadActivityMessageMenuSelect internal constructor(
      private val dialog: Dialog,
      private val activity: ChatThreadActivity,
      private val line: ChatLine,
      ) : () -> Unit {
    override operator fun invoke() {
        dialog.dismiss()
        activity.toggleSelected(line.id)
    }
}
