/*
 * Fetches the user's activity rank and maps it through ActivityRank, treating any failure as no
 * rank.
 */
package xyz.elmetor.wik

import android.util.Log
import java.util.concurrent.CancellationException

internal suspend fun profileRank(activity: CrossroadsActivity, origin: String): Int? {
    return try {
        val r = activity.api(origin, "GET", "/me/activity/rank")
        // JSON nulls become Kotlin nulls before the mapping.
        ActivityRank.wordRes(if (r.isNull("shown")) null else r.opt("shown"), if (r.isNull("band")) null else r.opt("band"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiError) {
        Log.i("WikLook", "profile rank: none (${e.code})")
        null
    } catch (e: Exception) {
        Log.i("WikLook", "profile rank: none (${e.javaClass.simpleName})")
        null
    }
}
