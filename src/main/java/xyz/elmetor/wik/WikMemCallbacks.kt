/*
 * Follows the activities for WikMem: each created activity counts as live and is held weakly for
 * the forensic count, and the screens WikMem names get a sample when they are created and
 * destroyed.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class WikMemCallbacks(private val app: Application) : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        WikMem.live.incrementAndGet()
        val held = WikMem.track(activity)
        WikMem.screenOf(activity)?.let { WikMem.report(app, "create", it, -1, -1, held) }
    }

    override fun onActivityDestroyed(activity: Activity) {
        WikMem.live.decrementAndGet()
        WikMem.screenOf(activity)?.let {
            WikMem.report(app, "destroy", it, WikMem.countViews(activity.window?.decorView), -1, WikMem.pruned())
        }
    }

    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
