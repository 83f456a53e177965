/*
 * Runs RingTrim.cut for the picked uri and time range on the caller's dispatcher and turns any
 * exception into a Failed outcome. It then switches to Main so CutRingtoneDeliverCoroutine can
 * report the result.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.Uri
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Trims the picked ringtone, then reports the outcome on the Main dispatcher. */
internal class CutRingtoneCoroutine(
    private val ctx: Context?,
    private val uri: Uri,
    private val totalMs: Int,
    private val fromMs: Int,
    private val toMs: Int,
    private val page: WeakReference<CrossroadsActivity>,
) {
    suspend fun run() {
        val outcome: RingTrim.Outcome = try {
            // A null ctx throws here and is caught below, which yields
            // Failed("NullPointerException").
            RingTrim.cut(ctx!!, uri, totalMs, fromMs, toMs)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a failed trim.
            throw e
        } catch (e: Exception) {
            Log.w("WikRing", "trim threw: $e")
            RingTrim.Outcome.Failed(e::class.java.simpleName)
        }
        // Only plain values cross over to the main thread.
        withContext(Dispatchers.Main) { CutRingtoneDeliverCoroutine(outcome, ctx, page).run() }
    }
}
