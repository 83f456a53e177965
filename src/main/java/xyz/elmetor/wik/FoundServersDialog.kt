/*
 * Turns a scan's results into either a toast, when nothing answered, or a pick list whose choice
 * is saved as the room's first server URL.
 */
package xyz.elmetor.wik

import android.app.AlertDialog

/**
 * The dialog that lists the Wik servers a network scan found at a host, letting the user
 * put one first in the room's server list. Shown on the main thread after
 * [scanForHosts] finishes probing the host's ports.
 */
internal fun showFoundServers(activity: CrossroadsActivity, found: List<String>, host: String, room: RoomEntry) {
    if (activity.isFinishing || activity.isDestroyed) return
    if (found.isEmpty()) {
        activity.toast(tr(R.string.home_nothing_answered_on_toast_format, host))
        return
    }
    val choices = found.toTypedArray()
    // On a pick, the chosen URL goes first and any existing entry that normalises to it is
    // dropped, so existing [A, B] with B normalising to choice C saves [C, A].
    val dlg = AlertDialog.Builder(activity)
        .setTitle(tr(R.string.home_answering_on_title_format, host))
        .setItems(choices) { _, which ->
            activity.saveUrls(room, listOf(choices[which]) + room.serverUrls.filterNot { RoomRegistry.normaliseUrl(it) == choices[which] })
        }
        .setNegativeButton(tr(R.string.common_cancel_button), null)
        .show()
    WikDialogs.dress(dlg)
}
