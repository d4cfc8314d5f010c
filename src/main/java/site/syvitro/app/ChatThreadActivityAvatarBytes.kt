/*
 * Reads every byte at a URI, or returns null when no stream opens.
 */
package site.syvitro.app

import android.net.Uri

internal fun ChatThreadActivity.readAvatarBytes(uri: Uri): ByteArray? =
    contentResolver.openInputStream(uri)?.use { it.readBytes() }
