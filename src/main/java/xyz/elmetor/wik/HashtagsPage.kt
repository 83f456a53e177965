/*
 * Stores a hashtag search answer on the activity and redraws the discover tab when it is visible.
 */
package xyz.elmetor.wik

import android.util.Log
import android.view.View

import kotlin.jvm.internal.Ref

/**
 * Applies a hashtag answer, unless the account it was asked for has
 * changed since.
 */
internal fun CrossroadsActivity.applyHashtags(
    q: String,
    origin: String,
    acctGen: Ref.LongRef,
    refusedOrigin: String,
    got: List<WikApi.Hashtag>?,
    word: String
) {
    // The marker is cleared only while it still names this query, so a newer pending search stays
    // marked. It is cleared even if the answer is dropped as stale.
    if (mTagsAsking == q) mTagsAsking = null
    val tags = got
    // A blank origin skips the account staleness check.
    if (origin.isNotBlank() && AccountScope.isStale(origin, acctGen.element, "discover hashtags")) {
        return
    }
    if (isFinishing || isDestroyed) return
    mTagsFor = q
    mTagsRefused = refusedOrigin
    // A null answer becomes an empty list with word as the error.
    mTags = tags ?: emptyList()
    mTagsError = if (tags == null) word else ""
    mTagsOrigin = origin
    Log.i(
        "WikTag",
        "discover hashtags q_len=${q.length} n=${mTags.size} on=${RoomRegistry.hostOf(origin)}" +
            (if (got == null) " FAILED" else "")
    )
    if (mTab == R.id.tab_discover && pageDiscover.visibility == View.VISIBLE) renderDiscover()
}
