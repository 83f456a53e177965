/*
 * Swaps a finished background active-rooms fetch into the activity's fields, and redraws only when
 * the slice that ActiveRooms.shown picks out has changed.
 */
package xyz.elmetor.wik

import android.util.Log

/**
 * Land one of the quiet warm fetches' results: takes it as the shown set,
 * re-renders once if the visible slice changed, and discards it if the activity
 * died in the meantime.
 */
internal fun CrossroadsActivity.applyWarmedActiveRooms(got: ActiveRooms.Listing?, hub: String) {
    // Landed: a later warm may ask again.
    mActiveRoomsAsking = false
    // The asking flag was already cleared above, so a discarded result still lets a later warm ask
    // again.
    if (isFinishing || isDestroyed) return
    val before: List<ActiveRooms.Room> = ActiveRooms.shown(mActiveRooms)
    mActiveRooms = got
    mActiveRoomsOrigin = hub
    val shown: List<ActiveRooms.Room> = ActiveRooms.shown(got)
    Log.i("WikLook", "active rooms: newcomer=${got?.newcomer == true} " +
        "rooms=${got?.rooms?.size ?: 0} shown=${shown.size}")
    // List equality compares elements in order, so identical rooms leave the screen alone even
    // though the origin was updated.
    if (before != shown) renderRooms()
}
