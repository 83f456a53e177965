/*
 * Tracks one multi-request file upload. Each request's progress callback, from counter, turns
 * request-relative bytes into absolute bytes. at() clamps them and feeds the ShowRule and any open
 * dialog. The ShowRule is asked whether a dialog exists and is given show() to open one. Callers
 * wrap each request in beginRequest and endRequest, and call end once when the send finishes. The
 * dialog's cancel goes through tryCancel. handle and cancelled are changed only under lock, so a
 * cancel and a request start never interleave.
 */
package xyz.elmetor.wik

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * The file part of ONE upload action: one [ShowRule], one dialog, one cancel.
 *
 * The request handle is taken under [lock], so a cancel can cancel ONLY the
 * request that is live at the moment it lands -- or refuse.
 *
 * Everything the dialog touches on the UI side is posted to the main thread.
 */
class SendProgress(
    private val total: Long,
    private val title: String,
    private val progressText: (sentBytes: Long, totalBytes: Long) -> String,
    private val sentText: (Long) -> String,
) {
    /**
     * Set only inside tryCancel, under lock; beginRequest reads it under the same lock.
     */
    @Volatile var cancelled = false
        private set
    @Volatile private var ended = false
    @Volatile private var ui: UploadDialog? = null
    /**
     * Last clamped byte count, kept so a dialog opened mid-send starts from it instead of zero.
     */
    @Volatile private var sent = 0L
    /**
     * Never changed here; read only for the cancel log line.
     */
    @Volatile var posted = 0
    private val rule = ShowRule("WikUpload", total, { ui != null }, { show(it) })
    private val lock = Any()
    /**
     * Guarded by lock; non-null only between beginRequest and endRequest.
     */
    private var handle: WikApps.Handle? = null
    private var watch: LifecycleEventObserver? = null
    private var host: AppCompatActivity? = null
    private val main = Handler(Looper.getMainLooper())

    init { Log.i(TAG, "send start: $total B of files") }

    /**
     * The upload callback for one request: [offset] bytes of files are already
     * up. The callback gives cumulative bytes of THIS request.
     */
    fun counter(offset: Long): (Long, Long) -> Unit =
        { sentNow: Long, total: Long -> at(offset + sentNow) }

    /**
     * counter(500) reporting 200 bytes calls at(700); the request's own total is ignored.
     */
    private fun at(abs: Long) {
        // With total 1000, an abs of 1200 becomes 1000. A total of 0 or less disables clamping.
        val clamped = if (total > 0) abs.coerceAtMost(total) else abs
        sent = clamped
        rule.at(clamped, total)
        ui?.progress(clamped, total)
    }

    /**
     * The request is about to start: its handle is what a cancel speaks to.
     * Returns false when the send was already cancelled.
     */
    fun beginRequest(h: WikApps.Handle): Boolean {
        synchronized(lock) {
            // Checking under the same lock as tryCancel means a cancel either lands first, and
            // this request is refused, or lands after the handle is set and speaks to it.
            if (cancelled) return false
            this.handle = h
        }
        // Dialog state changes only on the main thread.
        main.post { ui?.cancelEnabled(true) }
        return true
    }

    fun endRequest() {
        // With no handle, a later tryCancel only marks the send cancelled and returns true.
        synchronized(lock) { handle = null }
    }

    /**
     * True when the send is dead -- its remaining requests will find
     * [cancelled] and not go out. False means the live request could not be
     * cancelled: its files are with the server and its answer is awaited.
     */
    fun tryCancel(): Boolean {
        synchronized(lock) {
            // A refusal from the handle leaves cancelled false, so the send continues.
            handle?.let { if (!it.tryCancel()) {
                Log.i(TAG, "send NOT cancelled: the request's files are with the server, its answer is awaited")
                return false
            } }
            cancelled = true
        }
        Log.i(TAG, "send cancel accepted ($posted files posted so far)")
        return true
    }

    fun end() {
        // Set before anything is posted, so a show() reached afterwards returns at once.
        ended = true
        rule.end()
        main.post {
            ui?.dismiss(TAG); ui = null
            watch?.let { w -> host?.lifecycle?.removeObserver(w) }
            watch = null; host = null
        }
    }

    /**
     * Shows the dialog on the current host screen, if there is one; without
     * one, the send still goes and the outcome comes as a toast.
     */
    private fun show(why: String) {
        // Prevents a second dialog, and any dialog after end.
        if (ended || ui != null) return
        // Without an AppCompatActivity there is no lifecycle to watch, so no dialog is shown.
        val activity = VideoCompress.host() as? AppCompatActivity
        if (activity == null) {
            Log.i(TAG, "no screen to show the upload on ($why) -- the outcome still comes as a toast")
            return
        }
        val dialog = UploadDialog(activity, title,
            tr(R.string.chat_upload_starting_label),
            tr(R.string.chat_upload_saving_label),
            progressText,
            { tryCancel() },
            {
                Toast.makeText(activity,
                    tr(R.string.chat_upload_cancel_too_late_toast),
                    Toast.LENGTH_SHORT).show()
            },
            sentText)
        ui = dialog
        host = activity
        // When the screen goes, the dialog goes with it; the send goes on to its toast.
        val watch = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                Log.i(TAG, "the upload's screen is gone -- the dialog with it; the send goes on to its toast")
                // Clearing ui also makes the ShowRule's dialog check false and stops at() from
                // updating a dead dialog.
                this.ui?.dismiss(TAG); this.ui = null
                this.watch = null; this.host = null
            }
        }
        this.watch = watch
        activity.lifecycle.addObserver(watch)
        Log.i(TAG, "dialog shown: $why")
        // Brings the new dialog up to the bytes already sent.
        dialog.progress(sent, total)
    }

    companion object { const val TAG = "WikUpload" }
}
