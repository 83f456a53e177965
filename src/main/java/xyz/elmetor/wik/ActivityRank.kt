/*
 * Maps the server's rank answer to one of three label string resources for the profile header, or
 * to null when nothing should show.
 */
package xyz.elmetor.wik

/**
 * The activity rank on the Me profile header: a single word, never a number.
 * When the rank is not shown, or the band is unknown, nothing is rendered.
 */
object ActivityRank {

    const val ROUTE = "/me/activity/rank"

    /** delay in ms before the rank is fetched. */
    const val WAIT_MS = 800L

    /**
     * The band word resource, or null when `shown != true`. A `band` outside
     * top10/top25/top50 yields null too.
     */
    fun wordRes(shown: Any?, band: Any?): Int? {
        // The string "true" or a missing value hides the rank, even when the band is valid.
        if (shown != true) return null
        return when (band as? String) {
            "top10" -> R.string.home_profile_rank_top10_label
            "top25" -> R.string.home_profile_rank_top25_label
            "top50" -> R.string.home_profile_rank_top50_label
            else -> null
        }
    }
}
