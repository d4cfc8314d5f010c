package site.syvitro.app

/** Fetch the raw bytes of a voice note from the file store. */
internal suspend fun ChatThreadActivity.downloadVoice(line: ChatLine): ByteArray {
    // Nothing is caught here, so a failed download throws to the caller.
    return api.downloadFile(line.fileId)
}
