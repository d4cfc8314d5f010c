/*
 * Tells DiffUtil how the old chat lines relate to a new page, so only added, moved or changed rows
 * get redrawn.
 */
package site.syvitro.app

import androidx.recyclerview.widget.DiffUtil

class ChatThreadActivityApplyLinesDiff internal constructor(private val old: List<ChatLine>, private val pageLines: List<ChatLine>) : DiffUtil.Callback() {
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = old[oldItemPosition] == pageLines[newItemPosition]

    /**
     * A matching id means the same message, even when its contents differ.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = old[oldItemPosition].id == pageLines[newItemPosition].id

    override fun getNewListSize(): Int = pageLines.size

    override fun getOldListSize(): Int = old.size
}
