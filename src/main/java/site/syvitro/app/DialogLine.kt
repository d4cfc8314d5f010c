/*
 * One dialog entry: image may be null, and thinking defaults to false.
 */
package site.syvitro.app

data class DialogLine(
    val id: Int,
    val role: String,
    val text: String,
    val image: String?,
    val thinking: Boolean = false,
)
