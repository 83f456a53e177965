/*
 * Opens the picked Uri off-main and turns any failure to open it into a null source, which makes
 * finishPick show the unreadable message.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Open the user's chosen file, then hand the result back to main ([finishPick]); a file that cannot be
 *  opened is logged and passed on as null. */
internal suspend fun runPick(
    ctx: Context,
    uri: Uri,
    host: AppCompatActivity,
    account: String,
    person: String,
    at: String,
) {
    val src =
        try {
            WikTransmit.open(ctx, uri)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels instead of being caught by
            // the broad Exception branch below.
            throw e
        } catch (e: Exception) {
            Log.w("WikHeld", "pick not readable: " + e.javaClass.simpleName)
            null
        }
    // Also runs after a failure, so a null source still reaches finishPick.
    withContext(Dispatchers.Main) { finishPick(src, host, account, person, at) }
}
