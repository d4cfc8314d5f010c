package site.syvitro.app

/** The server's version gate: the lowest build allowed and the newest one offered. */
data class MinVersion(
    val minVersion: Int,
    val apk: String,
    val message: String,
    val latest: Int,
    val important: Boolean,
    val notes: String,
)
