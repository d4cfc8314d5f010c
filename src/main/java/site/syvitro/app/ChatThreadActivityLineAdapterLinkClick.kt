/*
 * Passes a link tapped in a chat line on to the open-link confirmation.
 */
package site.syvitro.app

internal class ChatThreadActivityLineAdapterLinkClick internal constructor(private val activity: ChatThreadActivity) : (String) -> Unit {
    override operator fun invoke(url: String) {
        confirmOpenLink(activity, url)
    }
}
