package site.syvitro.app

/** Everything needed to render a conversation. */
data class ChatPage(
    val presence: Presence?,
    val lines: List<ChatLine>,
    val canSend: Boolean,
    val blocked: Boolean,
    val canDelete: Boolean,
    val roomId: Int,
    val peerId: Int = 0,
    val nickname: String = "",
    val title: String = "",
    val members: List<ChatPerson> = emptyList(),
)
