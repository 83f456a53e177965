/*
 * Runs one push-repair pass at a time under WikPush.passLock, repairing and then forcing a
 * reconcile when a Firebase handle exists. Failures are only logged, and repairQueued is reset on
 * every outcome so a later pass can be queued.
 */
package xyz.elmetor.wik

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * One repair pass behind [WikPush.passLock]: repairs and reconciles when Firebase is
 * available, then always clears the queued flag.
 */
internal suspend fun repairResume(app: android.content.Context) {
    try {
        WikPush.passLock.withLock {
            WikPush.firebase("repair_resume")?.let {
                WikPush.repair(app, it, "repair_resume")
                WikPush.reconcileNow(app, "repair_resume", "", "", -1)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown ahead of the generic Exception catch so coroutine cancellation is not logged as
        // a repair failure.
        throw e
    } catch (e: Exception) {
        Log.e("WikPush", "push repair failed: ${e.javaClass.simpleName} ${e.message}")
    } finally {
        WikPush.repairQueued.set(false)
    }
}
