package site.syvitro.app

import android.content.Context
import android.content.SharedPreferences

/**
 * The session token, username and last-seen bookkeeping, kept in shared preferences.
 */
class Session(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("dialog", Context.MODE_PRIVATE)

    /**
     * A blank stored token reads as null, the same as no token.
     */
    var token: String?
        get() = prefs.getString("token", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("token", value).apply()

    var username: String?
        get() = prefs.getString("username", null)
        set(value) = prefs.edit().putString("username", value).apply()

    /** Last seen id stored under the given key, -1 when none is stored yet. */
    fun lastSeen(key: String): Int = prefs.getInt("seen_$key", -1)

    /**
     * The seen_ prefix keeps these keys apart from token and username.
     */
    fun setLastSeen(key: String, id: Int) = prefs.edit().putInt("seen_$key", id).apply()

    fun clear() {
        prefs.edit().clear().apply()
        openChat = null
    }

    /**
     * These live in memory only, not in preferences, so they reset with the process.
     */
    companion object {
        /** Which conversation is currently open. */
        @Volatile var openChat: String? = null

        /** The incoming call currently ringing, 0 when none. */
        @Volatile var ringing: Int = 0
    }
}
