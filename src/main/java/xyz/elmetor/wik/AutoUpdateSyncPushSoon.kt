/*
 * Wraps AutoUpdate.syncPush so that any Exception is logged by class name and swallowed. The
 * optional done callback is then posted to the main looper whether the push succeeded or failed.
 */
package xyz.elmetor.wik

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Runs the push diff, logs a failure, then posts the optional callback
 * on the main thread.
 */
internal suspend fun pushSoon(app: Context, why: String, hub: AutoUpdate.Hub, done: (() -> Unit)?) {
    try {
        AutoUpdate.syncPush(app, why, hub)
    } catch (e: Exception) {
        Log.w("WikAutoUpd", "push road why=$why failed: ${e.javaClass.simpleName}")
    }
    done?.let { end -> Handler(Looper.getMainLooper()).post { end() } }
}
