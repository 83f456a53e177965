/*
 * Feeds activity lifecycle events into WikTransmit. Resumes are reported to it. The stored resumed
 * activity and prompt host are cleared only when that same activity pauses or is destroyed.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class WikTransmitLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = WikTransmit.onResumed(activity)
    /**
     * The identity check means a pause of some other activity leaves the stored one in place.
     */
    override fun onActivityPaused(activity: Activity) { if (WikTransmit.resumed?.get() === activity) WikTransmit.resumed = null }
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) {
        // Destroying the prompt host also drops the dialog together with its host.
        if (WikTransmit.promptHost?.get() === activity) { WikTransmit.promptHost = null; WikTransmit.dialog = null }
    }
}
