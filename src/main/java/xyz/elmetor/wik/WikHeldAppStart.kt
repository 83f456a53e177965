/*
 * Sweeps the same xfer folder that holds part files, so the caller continues even if this fails.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log

import java.io.File

/** Prune leftover partial files from the transfer folder; a failure is only logged. */
internal suspend fun prunePartFiles(ctx: Context) {
    try {
        DownloadSave.prunePart(File(ctx.filesDir, "xfer"))
    } catch (e: Exception) {
        // Only the exception class name is logged, not its message.
        Log.w("WikHeld", "start prune: " + e.javaClass.simpleName)
    }
}
