package site.syvitro.app

/** Render a reaction chip as "🙂 2", using the glyph map for display. */
internal fun reactionLabel(glyph: Map<String, String>, r: Reaction): CharSequence {
    // Emoji keys missing from the map display as-is.
    val sym = glyph[r.emoji] ?: r.emoji
    // A count of 1 shows just the glyph; a count of 3 gives "🙂 3".
    return sym + if (r.count > 1) " " + r.count else ""
}
