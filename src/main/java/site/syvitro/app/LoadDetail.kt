package site.syvitro.app

/** Fetch the room detail; throws on failure for the caller to handle. */
internal suspend fun ChatThreadActivity.loadDetail(): RoomDetail = api.room(chatId)
