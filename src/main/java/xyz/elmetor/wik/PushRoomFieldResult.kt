/*
 * Handles the outcome of a room-field push: a missing update either ends silently or shows a
 * refusal, and an update is merged, stored, redrawn and confirmed.
 */
package xyz.elmetor.wik

/** Main-thread result of pushing a room field: toasts a refusal, or stores the server's
 *  name and icon, keeping this phone's where the server's is blank. */
internal fun pushRoomFieldResult(
    activity: CrossroadsActivity,
    updated: RoomRegistry.ServerRoom?,
    refused: String?,
    room: RoomEntry,
) {
    // Returns early once the activity is closing, so no toast or render runs on a dead screen.
    if (activity.isFinishing || activity.isDestroyed) return
    if (updated == null) {
        if (refused != null)
            activity.toast(tr(R.string.home_kept_on_this_phone_server_said_toast_format, refused))
        return
    }
    // For example, a blank server name with a non-blank server icon keeps this phone's name and
    // takes the server's icon.
    RoomRegistry.upsert(
        activity.applicationContext,
        room.copy(name = updated.name.ifBlank { room.name },
                  icon = updated.icon.ifBlank { room.icon },
                  customised = false))
    activity.renderRooms()
    activity.toast(tr(R.string.home_saved_for_everyone_toast))
}
