/*
 * Edits a room's display name: renameOnServer opens a dialog through FieldSave.editField only for
 * rooms that pass nameOnServer. Its request lambda fetches the room from the server and sends a
 * PATCH only when FounderPower accepts the returned room; otherwise it returns a JSON object
 * carrying the _local marker instead. The trailing callback hands the stored value and that result
 * to applyName. applyName reloads the registry entry, writes either a local label or the server
 * name and icon, and redraws through redraw, which tests can intercept with redrawForTest.
 */
package xyz.elmetor.wik

import android.util.Log
import androidx.annotation.VisibleForTesting
import org.json.JSONObject

/**
 * Editing of a room's display name from the room's home panel: saved on the server when the
 * current instance is the founder ([FounderPower]), otherwise kept as a local label.
 */
object FieldEdits {
    /** Marker field of a result that was kept as a local label only. */
    const val LOCAL = "_local"

    private const val TAG = "WikSave"

    /** Test hook: when non-null, redraws are routed here instead of [CrossroadsActivity.renderRooms]. */
    @VisibleForTesting
    internal var redrawForTest: ((CrossroadsActivity) -> Unit)? = null

    /**
     * Is the display name held by the server? Only for a room without a transport that has a
     * server URL; otherwise the label stays local.
     */
    fun nameOnServer(room: RoomEntry): Boolean =
        room.transport.isBlank() && RoomRegistry.normaliseUrl(room.primaryUrl).isNotBlank()

    /** Founder rule, delegated to [FounderPower]. */
    fun founderPower(desc: JSONObject?): Boolean = FounderPower.of(desc)

    /** The stored name: the local label on the `_local` branch, the server's name otherwise. */
    fun nameStored(a: JSONObject): String =
        if (a.has(LOCAL)) FieldSave.storedString(a, LOCAL).orEmpty()
        else FieldSave.field("room_name")(a) as String

    /** Open the name dialog; return false (dialog NOT opened) if the display name is not
     *  editable on the server (transport room, or no server URL). */
    fun renameOnServer(host: CrossroadsActivity, room: RoomEntry): Boolean {
        // A room with a transport or a blank normalised URL returns false before any dialog or
        // network call.
        if (!nameOnServer(room)) return false
        val url = RoomRegistry.normaliseUrl(room.primaryUrl)
        // An unnamed room seeds the dialog with an empty string rather than
        // RoomRegistry.displayName, so the unchanged-input check in reseeds compares against that
        // empty value.
        val displayed = if (room.name.isBlank()) "" else RoomRegistry.displayName(room)
        // Input is cut to 64 characters in both request and reseeds, so a name that differs only
        // past the 64th character counts as unchanged.
        FieldSave.editField(
            host,
            tr(R.string.home_room_name_title),
            RoomRegistry.hostOf(room.primaryUrl),
            displayed,
            64,
            false,
            url,
            "room name id=" + room.id.take(8),
            send = { v ->
                val name = v.take(64)
                val key = host.resolveRoomKey(url, room)
                if (key.isBlank()) throw ApiError(404, "room_not_found")
                val srv = host.api(url, "GET", "/rooms/$key").optJSONObject("room")
                // Not the founder: nothing is sent, the name becomes a local label.
                if (!founderPower(srv)) JSONObject().put(LOCAL, name)
                else host.api(url, "PATCH", "/rooms/$key", JSONObject().put("name", name))
            },
            answer = { a -> nameStored(a) },
            // Blank or unchanged input: nothing to save.
            unchanged = { v -> v.isBlank() || v.take(64) == displayed },
            okLabel = tr(R.string.common_save_button)
        ) { stored, a -> applyName(host, room, stored, a) }
        return true
    }

    /** Redraw the rooms, or hand the redraw to [redrawForTest] when it is set. */
    private fun redraw(host: CrossroadsActivity) {
        // A set redrawForTest returns Unit, which is non-null, so renderRooms is reached only when
        // the hook is null.
        redrawForTest?.invoke(host) ?: host.renderRooms()
    }

    /**
     * A result holding the _local key comes from the non-founder branch of request; any other
     * result is treated as the PATCH response.
     */
    internal fun applyName(host: CrossroadsActivity, room: RoomEntry, stored: String, a: JSONObject) {
        // Do not write or redraw onto an activity that is already closing.
        if (host.isFinishing || host.isDestroyed) return
        // Merge onto the fresh registry entry, not onto the captured one.
        val room = RoomRegistry.load(host.applicationContext)
            .firstOrNull { it.id == room.id } ?: room
        if (a.has(LOCAL)) {
            Log.i(TAG, "room name id=" + room.id.take(8) + " local label (not the founder)")
            // Takes stored as is, without the blank fallback used on the server branch.
            RoomRegistry.upsert(
                host.applicationContext,
                room.copy(name = stored, customised = true)
            )
            redraw(host)
            return   // no toast: the label is only stored here
        }
        // When updated is null or its icon is blank, the icon already in the registry is kept.
        val updated = RoomRegistry.ServerRoom.from(a.optJSONObject("room"))
        // A blank stored name keeps the current registry name, e.g. stored "" with room.name "Lab"
        // keeps "Lab".
        RoomRegistry.upsert(host.applicationContext, room.copy(
            name = stored.ifBlank { room.name },
            // Icon served by the server, otherwise the one already stored.
            icon = updated?.icon?.takeIf { it.isNotBlank() } ?: room.icon,
            customised = false))
        redraw(host)
        // Only the server branch shows this toast.
        host.toast(tr(R.string.home_saved_for_everyone_toast))
    }
}
