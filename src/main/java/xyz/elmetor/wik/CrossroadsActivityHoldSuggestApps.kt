/*
 * Keeps a fetched app suggestion list with its origin and reshows suggestions if the search box is
 * still focused.
 */
package xyz.elmetor.wik

import android.util.Log

internal fun CrossroadsActivity.holdSuggestApps(visit: Int, list: List<WikApps.ListItem>?, origin: String) {
        mSuggestAppsAsking = false
        // The asking flag is cleared before this check, so a result dropped for a closing activity
        // or an older mSuggestVisit still ends the request.
        if (isFinishing || isDestroyed || visit != mSuggestVisit) return
        if (list != null) {
            mSuggestApps = list
            // The origin the held list came from is kept alongside it.
            mSuggestAppsOrigin = origin
            Log.i("WikApps", "search: suggest apps held n=${list.size} on=${RoomRegistry.hostOf(origin)}")
            val sb = mDiscoverSearchBox
            if (sb != null && sb.hasFocus()) suggestDiscover(sb.text?.toString().orEmpty())
        }
    }
