package site.syvitro.app

/** A signal sent from one user to another. */
data class Signal(
    val id: Int,
    val fromUser: Int,
    val toUser: Int,
    val signal: String,
    val payload: String,
)
