/*
 * Background half of room deletion. It resolves the room's server key and sends the DELETE. Every
 * failure is mapped to a display string, and then the code switches to the main thread so
 * confirmDeleteRoomApply can update state and the UI.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Confirmation done → actually DELETE the room (identified by its server key) on [origin]. On
 * success, forget it locally + repoint Last Place if that was it, then refresh both lists. Any
 * failure is just shown — the room is left untouched.
 */
internal suspend fun CrossroadsActivity.confirmDeleteRoomRequest(origin: String, room: RoomEntry) {
    var error: String? = null
    try {
        val key = resolveRoomKey(origin, room)
        // A blank key is treated like a server 404, so it falls to the generic delete-failed
        // message.
        if (key.isBlank()) throw ApiError(404, "room_not_found")
        api(origin, "DELETE", "/rooms/$key")
    } catch (e: ApiError) {
        error =
            when (e.error) {
                "default_room" -> tr(R.string.home_a_server_s_default_room_cannot_label)
                "room_has_members" -> tr(R.string.home_remove_the_other_members_first_label)
                "founder_only" -> tr(R.string.home_only_the_founder_can_delete_the_label)
                else -> tr(R.string.home_delete_failed_format, WikErrors.text(e.error))
            }
    } catch (e: Exception) {
        // Non-API exceptions, such as network failures, become an unreachable-server message for
        // this origin.
        error = HubOnly.unreachableText(e, origin)
    }
    withContext(Dispatchers.Main) {
        confirmDeleteRoomApply(error, room)
    }
}
