/*
 * Keeps the screen awake in two independent ways. The first is the window flag
 * FLAG_KEEP_SCREEN_ON, which named owners share: hold adds an owner to the window's set, let
 * removes it, and the flag is only touched when the set goes from empty to one or from one to
 * empty. The second is Timed, a single PowerManager wake lock per instance. It is taken and
 * dropped through set, and acquire always gets a timeout, so a lock that is never dropped still
 * ends. windowOf turns a View into the Activity window that hold and let expect.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import java.util.HashSet
import java.util.WeakHashMap

internal object ScreenAwake {

    const val OWNER_VIDEO_SCREEN = "video_screen"
    const val OWNER_EMBED_SCREEN = "embed_screen"
    const val OWNER_INLINE_VIDEO = "inline_video"
    const val OWNER_INLINE_EMBED = "inline_embed"
    const val OWNER_CALL = "call"
    const val OWNER_APPS_UPLOAD = "apps_upload"
    const val OWNER_VOICE_TAKE = "voice_take"
    const val OWNER_AIR_VIEW = "air_view"
    const val OWNER_DOWNLOAD = "download"

    const val TAG = "WikAwake"

    /**
     * SCREEN_BRIGHT_WAKE_LOCK is deprecated in PowerManager, hence the suppression.
     */
    @Suppress("DEPRECATION")
    internal const val SHARE_LEVEL = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
    internal const val PROXIMITY_LEVEL = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK

    /**
     * This is 3 × 60 × 60 × 1000 = 10,800,000 ms, three hours. Passed as maxMs, it is the timeout
     * given to acquire.
     */
    internal const val PROXIMITY_MAX_MS = 3L * 60 * 60 * 1000
    internal const val SHARE_MAX_MS = 3L * 60 * 60 * 1000

    // Owners currently keeping each window's screen on.
    private val holders = WeakHashMap<Window, HashSet<String>>()

    /**
     * Null windows are logged and ignored. Because owners live in a set, holding the same owner
     * twice counts once. For example, video_screen then call gives a set of two, and the flag is
     * added only on the first.
     */
    fun hold(w: Window?, owner: String, why: String) {
        if (w == null) {
            Log.w(TAG, "keep on +$owner why=$why -- no window, nothing held")
            return
        }
        // WeakHashMap holds windows weakly, so a window that is otherwise unreachable drops out
        // with its owners.
        val set = holders.getOrPut(w) { HashSet() }

        // add returns false for an owner already present, so a repeat returns early without
        // logging.
        if (!set.add(owner)) return
        if (set.size == 1) {
            try {
                w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } catch (e: Exception) {
                Log.w(TAG, "keep on: $e")
            }
        }
        Log.i(TAG, "keep on +$owner why=$why holders=${set.size}")
    }

    /**
     * Unknown windows and owners that were never held do nothing. With {video_screen, call},
     * letting call leaves {video_screen} and the flag stays on.
     */
    fun let(w: Window?, owner: String, why: String) {
        if (w == null) return
        val set = holders[w] ?: return
        if (!set.remove(owner)) return
        if (set.isEmpty()) {
            // The entry is removed when the last owner leaves, so the next hold starts a fresh set
            // of size 1 and sets the flag again.
            holders.remove(w)
            try {
                w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } catch (e: Exception) {
                Log.w(TAG, "keep on clear: $e")
            }
        }
        Log.i(TAG, "keep on -$owner why=$why holders=${set.size}")
    }

    /**
     * Follows baseContext through ContextWrapper layers until it reaches an Activity. It returns
     * null for a null view or for a chain that ends without one.
     */
    fun windowOf(v: View?): Window? {
        var ctx: Context? = v?.context
        while (ctx is ContextWrapper) {
            if (ctx is Activity) return ctx.window
            ctx = ctx.baseContext
        }
        return null
    }

    /**
     * releaseFlags is passed unchanged to WakeLock.release.
     */
    class Timed(
        private val level: Int,
        private val tag: String,
        private val maxMs: Long,
        private val releaseFlags: Int = 0,
    ) {
        private var lock: PowerManager.WakeLock? = null
        /**
         * Once the level has been reported unsupported, every later take on this instance returns
         * at once without asking PowerManager again.
         */
        private var unsupported = false

        fun set(ctx: Context, on: Boolean, why: String) {
            if (on) take(ctx, why) else drop(why)
        }

        /**
         * This is false when nothing was taken, and also when the timeout has already let the lock
         * go.
         */
        fun held() = lock?.isHeld == true

        private fun take(ctx: Context, why: String) {
            // A stored lock makes a second take a no-op, even after its timeout, until drop clears
            // it.
            if (lock != null || unsupported) return
            val pm = ctx.applicationContext.getSystemService(PowerManager::class.java)
                ?: return
            if (!pm.isWakeLockLevelSupported(level)) {
                unsupported = true
                Log.i(TAG, "$tag level $level not supported on this phone -- nothing held")
                return
            }
            try {
                val wl = pm.newWakeLock(level, tag)
                // Because the lock is not reference counted, a single release ends it however
                // often it was acquired.
                wl.setReferenceCounted(false)
                wl.acquire(maxMs)
                lock = wl
                Log.i(TAG, "$tag held why=$why bound=${maxMs}ms")
            } catch (e: Exception) {

                // lock stays null here, so a later take tries again.
                Log.w(TAG, "$tag not taken: ${e.javaClass.simpleName} ${e.message}")
            }
        }

        private fun drop(why: String) {
            val l = lock ?: return
            // lock is cleared before releasing, so a release that throws cannot leave a stale lock
            // blocking the next take.
            lock = null
            // isHeld is false once acquire's timeout has fired, and release is skipped in that
            // case.
            val wasHeld = l.isHeld
            if (wasHeld) {
                try {
                    l.release(releaseFlags)
                } catch (e: Exception) {
                    Log.w(TAG, "$tag release: $e")
                }
            }
            Log.i(TAG, "$tag let go why=$why${if (wasHeld) "" else " (it had run out at its bound)"}")
        }
    }
}
