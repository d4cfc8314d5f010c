package site.syvitro.app

/** One chat line. The file fields describe an attachment, if the line
 *  carries one. */
data class ChatLine(
    val id: Int,
    val mine: Boolean,
    val author: String,
    val body: String,
    val reply: String = "",
    val fileId: Int = 0,
    val fileName: String = "",
    val fileMime: String = "",
    val reactions: List<Reaction> = emptyList(),
    val createdAt: String = "",
)
