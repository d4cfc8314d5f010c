/*
 * Handles a tap on a search result by closing the dialog and scrolling the chat list to the
 * matching line.
 */
package site.syvitro.app

import android.app.Dialog
import androidx.recyclerview.widget.RecyclerView

internal class ChatThreadActivityOpenSearchResultClick internal constructor(
      private val dialog: Dialog,
      private val activity: ChatThreadActivity,
      private val line: ChatLine,
      ) : () -> Unit {
    override operator fun invoke() {
        dialog.dismiss()
        val idx: Int = activity.lines.indexOfFirst { it.id == line.id }
        // A line no longer in lines gives -1, so nothing scrolls.
        if (idx >= 0) {
          activity.findViewById<RecyclerView>(R.id.list).scrollToPosition(idx)
        }
    }
}
