package site.syvitro.app

/** A titled link to a source. */
data class SourceLink(val title: String, val url: String)
