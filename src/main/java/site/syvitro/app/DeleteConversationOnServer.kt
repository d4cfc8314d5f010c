package site.syvitro.app

/** Delete the conversation server-side. */
internal fun ChatThreadActivity.deleteConversationOnServer() = api.deleteConversation(kind, chatId)
