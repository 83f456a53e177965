/*
 * Applies one refresh result to the app page state and redraws. It then runs a queued reload if
 * one was asked for in the meantime. The host and room checks come before any state is written.
 */
package xyz.elmetor.wik

import android.util.Log
import org.json.JSONObject

/** One refresh has landed.  `gotPage` says the ratings part arrived at
 *  all; `mGen` counts relists, which is what lets a slower "more
 *  ratings" answer notice the list below it has moved.  When a reload
 *  was asked for while this one ran, one more runs now. */
internal fun AppPage.reloadDone(
    key: String, from: String, gotHead: WikApps.Head?,
    gotBans: Set<String>, gotHolds: Set<String>, gotMe: String,
    ladder: JSONObject?, gotAbQuote: AfterburnerRow.AbQuote?,
    gotAbSeq: Int, visit: Int, gotPage: WikApps.RatingsPage?,
    gotError: String?,
) {
    mLoading = false
    // The flag is read and cleared before the host check, so a queued reload is dropped along with
    // a closed or changed page.
    val cascade = mReloadAgain; mReloadAgain = false
    if (host.isFinishing || host.isDestroyed || appRoom != key) return
    origin = from
    // Bans, holds and mMe change only when a head arrived, so a failed head fetch keeps the
    // earlier values together.
    if (gotHead != null) {
        mHead = gotHead
        mBans = gotBans; mHolds = gotHolds
        mMe = gotMe
    }
    if (ladder != null) mHype = ladder
    mAb.adopt(gotAbQuote, gotAbSeq, visit)
    if (gotPage != null) {
        // The list relisted: number it, so an older paging cursor is
        // recognized as stale.
        mGen++; mRatings.clear(); mRatings.addAll(gotPage.ratings)
        mMore = gotPage.more; mBefore = gotPage.before
    }
    // This is assigned on every refresh, so a null gotError clears an earlier error.
    mError = gotError
    draw()
    // A reload asked for while this one ran happens now.
    if (cascade) {
        Log.i("WikApps", "app page reload again app=${key.take(8)}")
        reload()
    }
}
