/*
 * Asks the server to delete one message, with the scope set to room or thread by the activity's
 * kind.
 */
package site.syvitro.app

internal fun deleteLineAction(
      activity: ChatThreadActivity,
      targetRoom: Int,
      line: ChatLine,
      ): RoomDetail = activity.api.roomAction(
      targetRoom,
      mapOf(
            "action" to "delete_message",
            "scope" to if (activity.kind != "thread") "room" else "thread",
            "message_id" to line.id,
            "thread_id" to activity.chatId,
            ),
      )
