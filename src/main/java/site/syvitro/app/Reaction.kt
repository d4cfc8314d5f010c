package site.syvitro.app

/** One reaction chip on a message. */
data class Reaction(val emoji: String, val count: Int, val mine: Boolean)
