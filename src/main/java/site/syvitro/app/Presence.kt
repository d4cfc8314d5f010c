package site.syvitro.app

/** Another user's presence: online flag, display text and last-seen time. */
data class Presence(val online: Boolean, val text: String, val seenAt: String)
