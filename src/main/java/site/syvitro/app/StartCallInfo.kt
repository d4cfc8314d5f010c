package site.syvitro.app

/** Start a call for this chat — a direct call on a direct chat, otherwise a group call in [room]. */
internal suspend fun ChatThreadActivity.startCallInfo(video: Boolean, room: Int, ids: List<Int>): CallInfo {
    // Group calls use room and ids and always pass false, ignoring video.
    return if (kind == "direct") api.startCall("direct", chatId, video = video)
    else api.startCall("group", room, ids, false)
}
