/*
 * Runs WikNotify.checkAll, tagged as coming from the worker, inside a WorkManager coroutine job.
 * Cancellation is rethrown, while any other failure is only logged.
 */
package xyz.elmetor.wik

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

/** Background run of [WikNotify.checkAll]. */
class WikNotifyWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        try { WikNotify.checkAll(applicationContext, "worker") }
        // A CancellationException must propagate unswallowed: CoroutineWorker relies on it
        // to mark the work as stopped.
        catch (ce: CancellationException) { throw ce }
        catch (e: Exception) { android.util.Log.w("WikNotify", "worker run failed: ${e.javaClass.simpleName} ${e.message}") }
        // Returns success even after a logged failure, so WorkManager does not schedule a retry
        // for this run.
        return Result.success()
    }
}
