/*
 * Loads a room's details through the activity's API client.
 */
package site.syvitro.app

internal fun fetchRoomDetail(activity: ChatThreadActivity, room: Int): RoomDetail = activity.api.room(room)
