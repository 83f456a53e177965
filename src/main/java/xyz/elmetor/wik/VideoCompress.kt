/*
 * The shared ground of the media jobs that outlive a screen: the screen that is in front (the
 * host that their dialogs and confirms are shown on), the scope their uploads run in, and the
 * cache folder their temporary output files are written to, with a sweep of the ones a killed
 * job left behind.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.content.Context
import android.util.Log
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Host screen, upload scope and temp folder of the media jobs. */
object VideoCompress {

    private const val TAG = "WikVideo"

    /** Folder under cacheDir for temporary media output. */
    private const val TEMP_DIR = "media_tmp"

    /** A temp file untouched this long belongs to no running job any more. */
    private const val STALE_MS = 60L * 60 * 1000

    /**
     * The scope of the uploads: a screen going away does not stop them, and one failing does not
     * cancel the others.
     */
    val uploads = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Weak, so a screen that went away is not kept alive by a job that outlives it.
    @Volatile private var hostRef: WeakReference<Activity>? = null

    /** [a] is the screen in front now: later dialogs of the media jobs are shown on it. */
    fun watch(a: Activity) {
        hostRef = WeakReference(a)
    }

    /** The screen to show on, or null when the last watched one is gone or going. */
    fun host(): Activity? {
        val a = hostRef?.get() ?: return null
        return if (a.isFinishing || a.isDestroyed) null else a
    }

    /** The temp folder, made when missing; null when it cannot be made. */
    fun tempDir(ctx: Context): File? {
        val dir = File(ctx.cacheDir, TEMP_DIR)
        return if (dir.isDirectory || dir.mkdirs()) dir else null
    }

    /**
     * Deletes the temp files older than [STALE_MS]: left by a job the process died in. Newer ones
     * may belong to a job still running, so they stay.
     */
    fun sweep(ctx: Context) {
        val cutoff = System.currentTimeMillis() - STALE_MS
        val gone = File(ctx.cacheDir, TEMP_DIR).listFiles().orEmpty()
            .count { it.isFile && it.lastModified() < cutoff && it.delete() }
        if (gone > 0) Log.i(TAG, "swept $gone stale temp files")
    }
}
