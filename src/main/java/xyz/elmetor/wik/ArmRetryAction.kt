/*
 * Waits a minute, logs the retry, then asks WikPush.reconcile for a pass tagged repair_retry.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import kotlinx.coroutines.delay

/** @suppress One-shot minute backoff before a repair retry pass, armed via [WikPush.armRetry]. */
internal class ArmRetryAction(private val app: Context) {

    /** Sleep a minute, then run a normal convergence pass. */
    suspend fun run() {
        // delay suspends rather than blocks; cancelling the coroutine here skips the reconcile
        // entirely.
        delay(60_000)
        Log.i("WikPush", "push repair retry fires")
        WikPush.reconcile(app, "repair_retry")
    }
}
