/*
 * Sends the chosen stored icon through FieldSave.pickSave; on success it merges the reply into the
 * local room registry, redraws the list and confirms.
 */
package xyz.elmetor.wik

import org.json.JSONObject

/** Points the room at the stored icon `cp` via PATCH /rooms/{key}; on success stores the
 *  server's name and the saved icon on this phone. */
internal fun pushRoomIconSaved(activity: CrossroadsActivity, origin: String,
        key: String, cp: String, room: RoomEntry) {
    if (activity.isFinishing || activity.isDestroyed) return
    // Only the first eight characters of key go into the label. The stored icon comes from given
    // in the success lambda, not from the reply, and a blank given keeps the old icon.
    FieldSave.pickSave(activity, tr(R.string.fieldsave_room_icon_title), origin,
        "room icon key=" + key.take(8),
        { activity.api(origin, "PATCH", "/rooms/$key", JSONObject().put("icon", cp)) },
        FieldSave.field("room_icon")) { given, j ->
        val server = RoomRegistry.ServerRoom.from(j.optJSONObject("room"))
        // A thin reply must not wipe a name or icon already on this phone.
        RoomRegistry.upsert(activity.applicationContext, room.copy(
            name = server?.name?.ifBlank { room.name } ?: room.name,
            icon = given.ifBlank { room.icon },
            customised = false))
        activity.renderRooms()
        activity.toast(tr(R.string.home_saved_for_everyone_toast))
    }
}
