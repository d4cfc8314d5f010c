/*
 * Holds a chat's numeric id and title as one immutable value.
 */
package site.syvitro.app

data class DialogChat(val id: Int, val title: String)
