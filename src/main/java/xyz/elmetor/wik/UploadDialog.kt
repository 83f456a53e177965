/*
 * Shows a progress dialog for a transfer: a status line above a horizontal bar, and a negative
 * button that starts as cancel and ends as close. progress may be called from any thread; it
 * throttles and posts paint to the UI thread. note, finish and cancelEnabled touch views directly,
 * so they belong on the UI thread. Once finish sets over, queued paints and later notes are
 * dropped, so the final text stays.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.os.SystemClock
import android.util.Log
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class UploadDialog(
    private val host: Activity,
    title: String,
    startLabel: String,
    private val doneLabel: String,
    private val progressText: (sent: Long, total: Long) -> String,
    onCancel: () -> Boolean,
    onCancelRefused: () -> Unit,
    private val sentText: ((sent: Long) -> String)? = null,
    private val onDismissed: (() -> Unit)? = null,
    awakeOwner: String = "apps_upload",
    awakeWhy: String = "uploading",
) {
    val status: TextView = TextView(host).apply {
        text = startLabel
        textSize = SizeTokens.sub(DisplayPrefs.getFontOffset(host.applicationContext))
        setTextColor(ThemeModule.get().ink(R.color.c_subtext))
    }
    /**
     * Max 1000 gives tenth-of-a-percent steps: 3 MB sent of 12 MB paints 250.
     */
    private val bar: ProgressBar =
        ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000; progress = 0 }
    private val dialog: AlertDialog

    /**
     * Read and written by progress on whatever thread calls it; volatile so every caller sees the
     * latest stamp.
     */
    @Volatile
    private var lastPaint = 0L

    /**
     * Set by finish; paint checks it because a paint posted just before finish may run after it.
     */
    @Volatile
    private var over = false

    init {
        val body = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            // Dp to pixels, rounded: 20 dp at density 2.625 gives 52.5 + 0.5 = 53 px.
            val pad = (20 * host.resources.displayMetrics.density + 0.5f).toInt()
            val padV = (8 * host.resources.displayMetrics.density + 0.5f).toInt()
            SizeTokens.framePadVertLR(this, pad, padV, pad, 0)
            addView(status)
            addView(bar)
        }
        dialog = AlertDialog.Builder(host)
            .setTitle(title)
            .setView(body)
            .setCancelable(onDismissed != null)
            .setNegativeButton(tr(R.string.common_cancel_button), null)
            .show()
        WikDialogs.dress(dialog)
        if (onDismissed != null) {
            dialog.setCanceledOnTouchOutside(true)
            dialog.setOnCancelListener { onDismissed.invoke() }
        }
        // The cancel button stays enabled only when the cancel request was accepted.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener { b ->
            if (onCancel()) Unit else { b.isEnabled = false; onCancelRefused() }
        }
        ScreenAwake.hold(dialog.window, awakeOwner, awakeWhy)
    }

    fun progress(sent: Long, total: Long) {
        val now = SystemClock.elapsedRealtime()
        val last = sent >= total && total > 0
        // Repaint at most every PAINT_MS, except for the final update.
        if (!last && now - lastPaint < PAINT_MS) return
        // Stamped before posting, so the gap counts from when an update was queued, not painted.
        lastPaint = now
        host.runOnUiThread { paint(sent, total) }
    }

    private fun paint(sent: Long, total: Long) {
        if (over) return
        // Without sentText, an unknown total changes nothing on screen.
        if (total <= 0) {
            sentText?.let { f ->
                bar.isIndeterminate = true
                status.text = f(sent)
            }
            return
        }
        if (onDismissed != null && bar.isIndeterminate && sent < total) bar.isIndeterminate = false
        // Multiplying before dividing keeps the fraction from truncating to zero.
        bar.progress = (sent * bar.max / total).toInt()
        if (sent < total) {
            status.text = progressText(sent, total)
        } else {
            // Everything sent: the bar spins, status shows doneLabel and cancel stays disabled
            // until finish turns it into close.
            bar.isIndeterminate = true
            status.text = doneLabel
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
        }
    }

    fun cancelEnabled(on: Boolean) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = on
    }

    fun note(text: String) {
        if (over) return
        bar.isIndeterminate = true
        status.text = text
    }

    fun finish(text: String, ok: Boolean, title: String? = null) {
        over = true
        // Full bar only on success; a failure leaves the bar where the last paint put it.
        bar.isIndeterminate = false
        if (ok) bar.progress = bar.max
        status.text = text
        if (title != null) dialog.setTitle(title)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let { b ->
            b.isEnabled = true
            b.text = tr(R.string.common_close_button)
            b.setOnClickListener { dismiss("WikDownload") }
        }
    }

    fun dismiss(tag: String) {
        // Dialog.dismiss throws IllegalArgumentException when its window is no longer attached;
        // that case is logged, not rethrown.
        try {
            dialog.dismiss()
        } catch (e: IllegalArgumentException) {
            Log.w(tag, "upload dialog already gone: $e")
        }
    }

    companion object {
        const val PAINT_MS = 200L
    }
}
