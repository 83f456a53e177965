/*
 * Applies the answer to an updates toggle. Room and open count must still match, so a stale answer
 * never changes the held head.
 */
package xyz.elmetor.wik

import android.util.Log

/** One flip has answered, or not.  `got` puts the server's own reading
 *  onto the held head; null says the press changed nothing.  If the
 *  page moved while the request flew, the answer is dropped. */

internal fun AppPage.setUpdatesDone(
    room: String, opens: Int, req: Int, got: Boolean?, word: String,
) {
    if (host.isFinishing || host.isDestroyed) return
    if (appRoom != room || mOpens != opens) {
        // Busy is cleared only if this was the latest request, so a newer request still in flight
        // keeps mNotifyBusy set.
        if (req == mNotifyReq) mNotifyBusy = false
        Log.i("WikApps", "updates: the page moved -- answer dropped")
        return
    }
    mNotifyBusy = false
    val head = mHead
    if (got != null && head != null) {
        mHead = head.copy(updateNotify = got)
    }
    if (word.isNotBlank()) host.toast(word)
    draw()
}
