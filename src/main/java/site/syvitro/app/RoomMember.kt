package site.syvitro.app

// A room member with their permission flags.
data class RoomMember(
    val id: Int,
    val username: String,
    val owner: Boolean = false,
    val admin: Boolean = false,
    val canRename: Boolean = false,
    val canAvatar: Boolean = false,
    val canMembers: Boolean = false,
    val canDelete: Boolean = false,
    val canThreads: Boolean = false,
    // membership state
    val state: String = ""
)
