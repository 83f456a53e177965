/*
 * Shows the removal message and reloads, but only while the host activity is alive.
 */
package xyz.elmetor.wik

/** Announce the anthem removal, then refresh the page. */
suspend fun RoomSettingsPage.notifyAnthemRemoved(word: String) {
    if (!host.isFinishing && !host.isDestroyed) {
        host.toast(word)
        reload()
    }
}
