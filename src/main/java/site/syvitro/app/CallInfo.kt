package site.syvitro.app

/**
 * One call and its members. `status` and `state` are kept as
 * separate strings.
 */
data class CallInfo(
    val id: Int,
    val kind: String,
    val refId: Int,
    val callerId: Int,
    val status: String,
    val state: String,
    val members: List<RoomMember>,
    val video: Boolean = false,
    val callerName: String = "",
)
