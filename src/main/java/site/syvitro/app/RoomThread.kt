package site.syvitro.app

// A thread in a room.
data class RoomThread(val id: Int, val title: String)
