/*
 * The process's Application. The words come first (LanguageManager.initialize), since every screen
 * asks for texts; then the servers' feature flags kept from before are read (the periodic auto-update
 * check is queued when they ask for it, the periodic check for new messages always), a fresh install gets its
 * own look (NewUserSeed), the memory diagnostics start and follow the activities, and ML Kit is
 * initialised (the manifest lists its parts). The theme takes the application from here.
 */
package xyz.elmetor.wik

import android.app.Application
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import com.google.mlkit.common.sdkinternal.MlKitContext

/** Wik's Application, named by the manifest. */
class WikApplication : Application(), Configuration.Provider {

    companion object {
        /** The running application, set before anything else in [onCreate]. */
        lateinit var app: WikApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        LanguageManager.initialize(this)
        // The flags the servers reported last time, until their sockets report again.
        WikFeatures.load(this)
        // The periodic auto-update check, once the hub's flags ask for Wik's or the hub apps' updates.
        if (WikFeatures.isOn("auto_update") || AutoUpdateApps.wanted(this)) AutoUpdate.schedule(this)
        // The periodic check for new messages in rooms left at "instant" (WikNotifyWorker).
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("wik_notify_check", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(WikNotifyWorker::class.java, 15L, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
        // A fresh install's own look, before the first screen paints.
        NewUserSeed.run(this)
        WikMem.start(this)
        registerActivityLifecycleCallbacks(WikMem.callbacks(this))
        registerActivityLifecycleCallbacks(WikTransmitLifecycleCallbacks())
        MlKitContext.initializeIfNeeded(this)
    }

    /** WorkManager's setup, read on its first use: the manifest does not merge its own initializer. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        WikMem.onTrim(this, level)
    }
}
