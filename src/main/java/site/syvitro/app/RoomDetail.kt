package site.syvitro.app

/** A room's detail: members, threads, and the caller's powers. */
data class RoomDetail(
    val id: Int,
    val title: String,
    val powers: RoomPowers,
    val members: List<RoomMember>,
    val threads: List<RoomThread>,
)
