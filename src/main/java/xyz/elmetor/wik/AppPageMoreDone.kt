/*
 * Adds a later page of ratings to the app page. Host, room and list generation are checked before
 * the list is touched, and every answer that passes those checks ends in a redraw.
 */
package xyz.elmetor.wik

import android.util.Log

/** One page of older ratings has arrived, or has not.  On success the
 *  page is folded in and the cursor advanced; on refusal the page says
 *  so and keeps showing what it already shows. */
internal fun AppPage.moreDone(key: String, gen: Int, page: WikApps.RatingsPage?) {
    // This is cleared before any early return, so the flag never stays set once an answer arrives.
    mLoadingMore = false
    if (host.isFinishing || host.isDestroyed || appRoom != key) return
    // A reload ran while this page loaded: the ratings list was
    // rebuilt, and the old cursor no longer fits it.  Drop the answer.
    if (gen != mGen) {
        Log.i("WikApps", "more ratings dropped: a reload ran since")
        draw()
        return
    }
    // A null page leaves mRatings, mMore and mBefore as they were, so the next request reuses the
    // same cursor.
    if (page == null) {
        host.toast(tr(R.string.apps_not_reached_label))
    } else {
        mRatings.addAll(page.ratings)
        mMore = page.more; mBefore = page.before
    }
    draw()
}
