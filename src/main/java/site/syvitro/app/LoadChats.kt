package site.syvitro.app

/** The chat list; null if it doesn't load. */
internal suspend fun ChatThreadActivity.loadChats(): List<ChatRow>? = runCatching { api.chatChats() }.getOrNull()
