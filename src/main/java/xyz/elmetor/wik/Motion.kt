/*
 * Decides on every call, never caching, whether animations may play, by checking the app's Reduce
 * Motion preference, then the animator master switch, then the global duration scale. enabled
 * answers silently, while allows also logs each site and reason pair once.
 */
package xyz.elmetor.wik

import android.animation.ValueAnimator
import android.content.Context
import android.provider.Settings
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/** Gates non-essential animation/motion. Motion plays unless the app's Reduce Motion
 *  preference or the system settings turn it off. */
object Motion {

    const val TAG = "WikMotion"
    /**
     * Keys are "site|reason". A concurrent set lets allows run on any thread, and add returns
     * false for repeats.
     */
    private val logged: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun enabled(ctx: Context): Boolean = stillReason(ctx) == null

    /** Gate + one-shot diagnostic at every animation start site, so logcat shows the *live*
     *  state and which site is holding. `false` = hold still. */
    fun allows(ctx: Context, site: String): Boolean {
        val why = stillReason(ctx) ?: return true
        // A site held for "app" logs once. If it is later held for "system", it logs again because
        // the key differs.
        if (logged.add("$site|$why")) Log.i(TAG, "held still site=$site why=$why")
        return false
    }

    /** The reason to hold still, or `null` = motion plays. Read live (never cached). Checks, in
     *  order, our own Reduce Motion preference, then the ValueAnimator master switch, then the
     *  system animator duration scale (0 == "Remove animations"). */
    private fun stillReason(ctx: Context): String? {
        val app = ctx.applicationContext ?: ctx
        if (DisplayPrefs.getReduceMotion(app)) return "app"
        if (!ValueAnimator.areAnimatorsEnabled()) return "system"
        // A duration scale of 0 means the system removed animations; unreadable counts as 1.
        val scale = try {
            Settings.Global.getFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        } catch (_: Exception) { 1f }
        // Only exactly zero holds still, so a slowed scale such as 0.5 still plays.
        return if (scale == 0f) "system" else null
    }
}
