/*
 * Suspends the caller until the user answers a prompt about sending an uncompressed video, turning
 * the dialog's buttons, its dismissal and the host lifecycle into one Boolean through a
 * cancellable continuation. The dialog is built on whatever activity VideoCompress.host() returns,
 * while toasts and file-size text go through the owning MainActivity.
 */
package xyz.elmetor.wik

import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Compression of [name] failed on a metered link, so the user decides whether the full-size original
 * is sent anyway.
 *
 * Returns true only when the user chose to send the original; every other way out (Cancel, the dialog
 * going away, no screen to ask on, the coroutine being cancelled) is a no-send.
 */
internal class AskSendOriginal(private val name: String, private val owner: MainActivity,
                              private val bytes: Long) {

    suspend fun run(): Boolean {
        // Without a screen there is nobody to ask, so the file is not sent.
        val host = VideoCompress.host() as? androidx.appcompat.app.AppCompatActivity
        if (host == null) {
            Log.i("WikVideo", "compress failed, metered, no screen to ask on: $name is NOT sent")
            owner.appToast(tr(R.string.chat_video_compress_failed_not_sent_toast_format, name))
            return false
        }
        // Declared outside the suspend block so the finally clause can unregister it from the host
        // lifecycle on every exit, including cancellation.
        var observer: LifecycleEventObserver? = null
        try {
            // The dismiss listener and the ON_STOP observer check isActive because a button click
            // resumes first and the dialog then dismisses itself, which would otherwise try to
            // resume a second time.
            val decision = suspendCancellableCoroutine<Boolean> { cont ->
                val dialog = AlertDialog.Builder(host)
                    .setTitle(tr(R.string.chat_video_compress_failed_title))
                    .setMessage(tr(R.string.chat_video_compress_failed_metered_msg_format,
                        name, if (bytes > 0) owner.formatFileSize(bytes) else "?"))
                    .setPositiveButton(tr(R.string.chat_video_send_original_button)) { _, _ -> cont.resume(true) }
                    .setNegativeButton(tr(R.string.common_cancel_button)) { _, _ -> cont.resume(false) }
                    .setOnDismissListener { if (cont.isActive) cont.resume(false) }
                    .show()
                WikDialogs.dress(dialog)
                // Resume as no-send once the host screen stops, so the coroutine is not left parked.
                observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_STOP && cont.isActive) {
                        cont.resume(false)
                        // Dismissing here fires the dismiss listener, which finds the continuation
                        // already resumed and does nothing.
                        if (dialog.isShowing) dialog.dismiss()
                    }
                }.also { host.lifecycle.addObserver(it) }
                cont.invokeOnCancellation {
                    // A cancellation handler may run off the main thread, so the dismiss is posted
                    // to the host's UI thread.
                    host.runOnUiThread { if (dialog.isShowing) dialog.dismiss() }
                }
            }
            return decision
        } finally {
            observer?.let { host.lifecycle.removeObserver(it) }
        }
    }
}
