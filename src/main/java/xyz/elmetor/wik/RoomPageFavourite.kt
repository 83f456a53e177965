/*
 * Toasts a non-blank message, then reloads unless the host is closing.
 */
package xyz.elmetor.wik

// Shows the favourite result (if any) and re-reads the page.

internal fun RoomPage.showFavouriteResult(said: String) {
    if (host.isFinishing || host.isDestroyed) return
    if (said.isNotBlank()) host.toast(said)
    reload()
}
