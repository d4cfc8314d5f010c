package site.syvitro.app

/** One inbox row. */
data class ChatRow(
    val kind: String,
    val id: Int,
    val name: String,
    val preview: String,
    val unread: Boolean,
    val lastId: Int,
)
