/*
 * Runs one reconcile pass for a reason tag while holding WikPush.passLock, so passes taken through
 * that lock run one at a time. The given and refresh values and the ticket go to
 * WikPush.reconcileNow unchanged.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/** @suppress One convergence pass, run under the single-writer [WikPush.passLock]. */
internal class ReconcileAction(
    private val why: String,
    private val app: Context,
    private val given: String?,
    private val refresh: String?,
    private val ticket: Int,
) {

    /** Take the lock, run [WikPush.reconcileNow], and log any failure. */
    suspend fun run() {
        try {
            // withLock suspends until the lock is free and releases it even when the pass throws.
            WikPush.passLock.withLock { WikPush.reconcileNow(app, why, given, refresh, ticket) }
        } catch (e: CancellationException) {
            // Cancellation is not a failure; let it propagate.
            throw e
        } catch (e: Exception) {
            Log.e("WikPush", "reconcile why=$why failed: ${e.javaClass.simpleName} ${e.message}")
        }
    }
}
