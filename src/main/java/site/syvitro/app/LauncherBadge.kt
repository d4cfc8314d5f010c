package site.syvitro.app

import android.content.Context
import android.content.Intent

/** The unread count on the launcher icon. */
object LauncherBadge {
    /** Unread rows as the home list shows them; threads are left out. */
    fun countUnread(chats: List<ChatRow>): Int = chats.count { it.unread && it.kind != "thread" }

    /** Broadcasts the count that launchers read for the app's icon. */
    fun update(context: Context, count: Int) {
        context.sendBroadcast(Intent("android.intent.action.BADGE_COUNT_UPDATE")
            .putExtra("badge_count", count)
            .putExtra("badge_count_package_name", context.packageName)
            .putExtra("badge_count_class_name", MainActivity::class.java.name))
    }
}
