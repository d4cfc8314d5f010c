package site.syvitro.app

/** Block or unblock [peer] server-side. */
internal fun ChatThreadActivity.setPeerBlockOnServer(peer: Int, block: Boolean) = api.setPeerBlock(peer, block)
