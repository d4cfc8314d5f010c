/*
 * Returns the page that api.chatThread gives for this activity's kind and chatId.
 */
package site.syvitro.app

internal fun ChatThreadActivity.refreshPage(): ChatPage = api.chatThread(kind, chatId)
