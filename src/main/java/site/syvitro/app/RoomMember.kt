package site.syvitro.app

// A room member with their permission flags.
data class RoomMember(
    val id: Int,
    val username: String,
    val owner: Boolean,
    val admin: Boolean,
    val canRename: Boolean,
    val canAvatar: Boolean,
    val canMembers: Boolean,
    val canDelete: Boolean,
    val canThreads: Boolean,
    // membership state
    val state: String = ""
)
