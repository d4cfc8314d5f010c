package site.syvitro.app

// A set of powers in a room.
data class RoomPowers(
    val owner: Boolean,
    val rename: Boolean,
    val avatar: Boolean,
    val members: Boolean,
    val delete: Boolean,
    val threads: Boolean
)
