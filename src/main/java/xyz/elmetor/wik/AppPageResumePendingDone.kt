/*
 * Resumes a parked app update once its page head has been fetched. It reports a missing head,
 * makes sure the right room is showing, and checks that the entry still matches before downloading
 * with install.
 */
package xyz.elmetor.wik

import android.util.Log

/** The parked update resumes on the page that owns it — opened on
 *  demand, in place if it is already here.  The update goes on only if
 *  the entry and versionCode are still the ones we left off at. */
internal fun AppPage.resumePendingDone(
    head: WikApps.Head?, wasGone: Boolean, room: String?, o: String?,
    entryId: String, vc: Long,
) {
    if (host.isFinishing || host.isDestroyed) return
    if (head == null) {
        host.toast(tr(if (wasGone) {
            R.string.apps_page_gone_label
        } else {
            R.string.apps_not_reached_label
        }))
        return
    }
    if (appRoom != room) {
        // o and room must be non-null here, because this runs whenever the shown room differs from
        // room.
        host.openAppPage(o!!, room!!)
    }
    // The recheck drops the update when opening did not leave appRoom equal to room.
    if (appRoom != room) {
        Log.i("WikApps", "parked update: the app page did not open -- dropped")
        return
    }
    val entry = head.entry
    // It is cleared before actionOf is asked, so the check below is not answered from an earlier
    // value.
    mActionCache = null
    if (entry.id != entryId || (entry.versionCode ?: 0L) != vc ||
        actionOf(entry) != WikApps.Action.UPDATE
    ) {
        Log.i("WikApps", "parked update: the entry or this phone's " +
            "copy moved -- the page opens, nothing is downloaded")
        return
    }
    // A blank sha256 or a size of zero or less stops here, with a toast naming the entry, before
    // any download starts.
    if (entry.sha256.isBlank() || entry.size <= 0L) {
        host.toast(tr(R.string.apps_update_no_hash_format, entry.title))
        return
    }
    download(head, entry, install = true)
}
