/*
 * Keeps a fetched hashtag suggestion list with its origin and reshows suggestions if the search
 * box is focused. Results are dropped for a switched account scope, a closing activity or an older
 * visit.
 */
package xyz.elmetor.wik

import android.util.Log
import kotlin.jvm.internal.Ref

internal fun CrossroadsActivity.holdSuggestTags(
        origin: String,
        acctGen: Ref.LongRef,
        visit: Int,
        list: List<WikApi.Hashtag>?,
    ) {
        // This is cleared before any early return, so every outcome ends the pending request.
        mSuggestAsking = false
        // Origin-scope: a suggestion fetched for a since-switched server must
        // not fill the dropdown now bound to a different one.
        if (origin.isNotBlank() &&
            AccountScope.isStale(origin, acctGen.element, "suggest hashtags")
        ) return
        if (isFinishing || isDestroyed || visit != mSuggestVisit) return
        // A null list leaves the previously held tags and their origin unchanged.
        if (list == null) return
        mSuggestTags = list
        mSuggestTagsOrigin = origin
        Log.i("WikTag", "search: suggest hashtags held n=${list.size} on=${RoomRegistry.hostOf(origin)}")
        // Surface the held list if the field still has focus, filtered by
        // the field's current text.
        val sb = mDiscoverSearchBox
        if (sb != null && sb.hasFocus()) suggestDiscover(sb.text?.toString().orEmpty())
    }
