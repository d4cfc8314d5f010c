/*
 * Pairs a chat participant's numeric id with their username.
 */
package site.syvitro.app

data class ChatPerson(val id: Int, val username: String)
