/*
 * Passes a peer's avatar bytes and MIME type straight to api.uploadLocalAvatar.
 */
package site.syvitro.app

internal fun ChatThreadActivity.uploadAvatar(peer: Int, bytes: ByteArray, mime: String) {
    api.uploadLocalAvatar(peer, bytes, mime)
}
