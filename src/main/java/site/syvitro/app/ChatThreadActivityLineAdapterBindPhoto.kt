package site.syvitro.app

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun bindPhoto(line: ChatLine, holder: ChatThreadActivity.LineAdapter.Holder, activity: ChatThreadActivity) {
    val bitmap = withContext(Dispatchers.IO) {
        // A failed download or decode returns early and leaves the holder unchanged.
        runCatching { activity.api.downloadFile(line.fileId) }.getOrNull()?.let { decodePhoto(it) }
    } ?: return
    // Cached before the rebind check, so a later bind can reuse the bitmap.
    ChatThreadActivity.photoCache.put(line.fileId, bitmap)
    // The holder may have been rebound to another line while the photo was loading
    if (holder.photo.tag != line.fileId) {
        return
    }
    holder.photo.setImageBitmap(bitmap)
    holder.photo.visibility = View.VISIBLE
}
