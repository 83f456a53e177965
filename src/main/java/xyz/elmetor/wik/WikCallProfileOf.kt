/*
 * Reads a caller's profile page off the main thread, then on the main thread hands the result to
 * the listeners queued in WikCall.callerWaiting. The gen argument ties the read to one call: if
 * WikCall.generation has moved on, the answer is dropped and the queued listeners are left alone.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun profileOf(app: Context?, at: String, account: String, gen: Int) {
    val own = try {
        // With a null context, app!! throws; that exception falls into the catch below and counts
        // as a failed read. Only the first part of the returned pair is used.
        WikApi.userPage(app!!, at, account, 0L).first
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, rather than being logged as a
        // failed read.
        throw e
    } catch (e: Exception) {
        // Swallowed: a failed read leaves the caller unnamed, with the reason in the log.
        Log.i("WikCall", "profile of ${account.take(8)} not read: ${e.javaClass.simpleName}")
        null
    }
    withContext(Dispatchers.Main) {
        // The call turned over while the profile was read: nobody is waiting for this
        // answer anymore; drop it.
        if (gen != WikCall.generation) {
            Log.i("WikCall", "profile of ${account.take(8)} came after its call -- dropped")
            return@withContext
        }
        // Drain the waiting listeners whether or not a profile came back. A null profile
        // leaves the call unnamed.
        val callers = ArrayList(WikCall.callerWaiting)
        WikCall.callerWaiting.clear()
        // On a failed read the drained listeners are never called; callerFailed records the
        // failure instead.
        if (own == null) {
            WikCall.callerFailed = true      // the caller has no readable page
        } else {
            val c = WikCall.Caller(own.name, own.avatar).also { WikCall.caller = it }
            WikCall.learnName(account, own.name)   // the name is kept for the account too
            for (listener in callers) {
                // Each listener is guarded on its own, so one that throws does not stop the rest.
                try {
                    listener(c)
                } catch (e: Exception) {
                    Log.w("WikCall", "profile listener threw: $e")
                }
            }
        }
    }
}
