package site.syvitro.app

/** React to a line, returning the line's updated reactions. */
internal suspend fun ChatThreadActivity.reactToLine(line: ChatLine, emoji: String): List<Reaction> {
    // The list comes straight from the server; failures throw to the caller.
    return api.react(kind, chatId, line.id, emoji)
}
