/*
 * Saves a nickname for a peer through the activity's API client.
 */
package site.syvitro.app

internal fun saveNickname(activity: ChatThreadActivity, peer: Int, name: String) {
    activity.api.saveNickname(peer, name)
}
