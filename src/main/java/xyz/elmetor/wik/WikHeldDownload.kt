/*
 * Runs the pre-download checks in order, then switches to main for finishDownload.
 */
package xyz.elmetor.wik

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Gather the download preconditions off-main (token + free space), then hand back to main ([finishDownload]). */
internal suspend fun runDownload(
    ctx: Context,
    n: WikHeld.Notice,
    host: AppCompatActivity,
) {
    val token = WikPrefs.tokenFor(ctx, n.origin)
    val pre =
        when {
            // A blank token is checked before space, so roomFor runs only when a token exists.
            token.isBlank() -> R.string.transmit_not_connected_label
            !WikTransmit.roomFor(ctx, n.size) -> R.string.transmit_no_space_label
            else -> null
        }
    // Only the first failing check's message id reaches main; null means both checks passed.
    withContext(Dispatchers.Main) { finishDownload(pre, host, n, token) }
}
