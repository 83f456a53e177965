/*
 * Trims the picked anthem source to a time range and then sends the trimmed file, or cleans up and
 * warns the user when trimming fails. Every trim exception except cancellation is folded into the
 * same Failed outcome, so the when block below handles both paths in one place.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cut the source at `[fromMs]..[toMs]` to `out`, then send it with
 * [RoomSettingsPage.sendNow]. On a failed cut the output file is deleted
 * and a toast is shown.
 */
suspend fun RoomSettingsPage.runAnthemCut(
    ctx: Context,
    uri: Uri,
    totalMs: Int,
    fromMs: Int,
    toMs: Int,
    out: File,
    pageRef: WeakReference<RoomSettingsPage>,
    sid: String,
    origin: String
) {
    // Cancellation is rethrown; any other exception becomes a Failed outcome.
    val outcome = try {
        RingTrim.cut(ctx, uri, totalMs, fromMs, toMs, out)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // include the exception in the log so "Failed" is still diagnosable
        Log.w("WikAnthem", "anthem trim threw: $e")
        // The failure reason is just the exception's simple class name, for example "IOException".
        RingTrim.Outcome.Failed(e.javaClass.simpleName)
    }
    when (outcome) {
        is RingTrim.Outcome.Done -> {
            sendNow(pageRef, ctx, sid, origin, out, true)
        }

        is RingTrim.Outcome.Failed -> {
            // A failed trim may leave a partial file; it is removed, and a failed delete is only
            // logged.
            if (out.exists() && !out.delete()) {
                Log.w("WikAnthem", "could not delete ${out.name}")
            }
            // Toasts need the main thread, and this suspend function may be running on another
            // dispatcher.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    ctx,
                    tr(R.string.anthem_cut_failed_toast),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
