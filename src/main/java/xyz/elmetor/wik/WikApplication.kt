/*
 * The process's Application. The words come first (LanguageManager.initialize), since every screen
 * asks for texts; then the servers' feature flags kept from before are read, a fresh install gets its
 * own look (NewUserSeed), the memory diagnostics start and follow the activities, and ML Kit is
 * initialised (the manifest lists its parts). The theme takes the application from here.
 */
package xyz.elmetor.wik

import android.app.Application
import com.google.mlkit.common.sdkinternal.MlKitContext

/** Wik's Application, named by the manifest. */
class WikApplication : Application() {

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
        // A fresh install's own look, before the first screen paints.
        NewUserSeed.run(this)
        WikMem.start(this)
        registerActivityLifecycleCallbacks(WikMem.callbacks(this))
        MlKitContext.initializeIfNeeded(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        WikMem.onTrim(this, level)
    }
}
