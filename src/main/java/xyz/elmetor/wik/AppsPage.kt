/*
 * Stores one page of the apps listing on the activity and redraws the discover tab if it is
 * showing. Offset 0 starts a new listing and replaces items, error, paging and origins, while a
 * later offset appends.
 */
package xyz.elmetor.wik

import android.util.Log
import android.view.View

internal fun CrossroadsActivity.applyAppsPage(
    offset: Int,
    got: WikApps.ListPage?,
    word: String,
    q: String,
    cat: String,
    origin: String,
    refusedOrigin: String
) {
    // The in-flight marker is cleared before the finishing check, so it is reset even when the
    // answer is dropped.
    mAppsAsking = null
    if (isFinishing || isDestroyed) return
    if (offset > 0) {
        if (got == null) {
            toast(word)
        } else if (mAppsFor == q && mAppsCategoryFor == cat) {
            mApps = mApps + got.items
            mAppsMore = got.more
            mAppsNext = got.nextOffset
        }
    } else {
        mAppsFor = q
        // A failed first page leaves an empty list, with word as mAppsError, more false and next
        // offset 0.
        mApps = got?.items ?: emptyList()
        mAppsError = if (got == null) word else ""
        mAppsMore = got?.more ?: false
        mAppsNext = got?.nextOffset ?: 0
        mAppsOrigin = origin
        mAppsRefused = refusedOrigin
        mAppsCategoryFor = cat
    }
    // Only the first page of the unfiltered listing becomes the suggestions.
    if (q.isEmpty() && cat.isEmpty() && got != null && offset == 0) {
        mSuggestApps = got.items
        mSuggestAppsOrigin = origin
    }
    Log.i(
        "WikApps",
        "discover apps q_len=${q.length} category=${cat.ifBlank { "all" }} offset=$offset " +
            "n=${mApps.size} more=$mAppsMore on=${RoomRegistry.hostOf(origin)}" +
            (if (got == null) " FAILED" else "")
    )
    if (mTab == R.id.tab_discover && pageDiscover.visibility == View.VISIBLE) renderDiscover()
}
