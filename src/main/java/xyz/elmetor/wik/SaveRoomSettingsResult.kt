/*
 * Finishes a room-settings save using the Ref holders filled by earlier work. It reports a refusal
 * or an error, or else merges the server's room into the registry, shows a toast and refreshes the
 * activity's lists.
 */
package xyz.elmetor.wik

import kotlin.jvm.internal.Ref

internal suspend fun saveRoomSettingsResult(activity: CrossroadsActivity, error: Ref.ObjectRef<String?>, refused: Ref.ObjectRef<ApiError?>, onRefused: ((ApiError) -> Boolean)?, updated: Ref.ObjectRef<RoomRegistry.ServerRoom?>, room: RoomEntry, dropped: Ref.IntRef, onDone: (() -> Unit)?) {
    val e = error.element
    val refusal = refused.element
    // A refusal ends the flow only when onRefused returns true; otherwise the error check still
    // runs.
    if (refusal != null && onRefused?.invoke(refusal) == true) return
    if (e != null) { activity.toast(e); return }
    val server = updated.element
    if (server != null) {
        val ctx = activity.applicationContext
        // A customised room keeps its own icon, and its own name if that is not blank; blank
        // server fields fall back to the local values.
        RoomRegistry.upsert(ctx, room.copy(
            name = if (room.customised && room.name.isNotBlank()) room.name else server.name.ifBlank { room.name },
            icon = if (room.customised) room.icon else server.icon.ifBlank { room.icon },
            kind = server.kind.ifBlank { room.kind },
        ))
    }
    // A dropped count of 2, for example, selects the removed-items format.
    val msg = if (dropped.element > 0) tr(R.string.home_saved_removed_toast_format, dropped.element)
    else tr(R.string.home_saved_toast)
    activity.toast(msg)
    activity.renderRooms()
    activity.refreshServers()
    onDone?.invoke()
}
