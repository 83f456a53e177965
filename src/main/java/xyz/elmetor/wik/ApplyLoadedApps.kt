/*
 * Applies an async apps result to the page, but only if the page is still alive and showing that
 * room.
 */
package xyz.elmetor.wik

/**
 * Land the loaded apps list. Only applied while the page is alive and
 * still shows the same room; a `null` result keeps the current apps.
 */
fun RoomSettingsPage.applyLoadedApps(room: RoomEntry, gotApps: WikApps.RoomApps?, gotNote: String) {
    if (host.isFinishing || host.isDestroyed || mRoomId != room.id) return
    gotApps?.let { mApps = it }
    // The note is replaced even when the apps result is null.
    mAppsNote = gotNote
    draw()
}
