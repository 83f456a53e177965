/*
 * When a transfer's progress dialog appears. A quick transfer never shows one: the dialog is asked
 * for only once the transfer has run for SHOW_AFTER_MS and still has a good part left, so a
 * dialog does not flash up for a moment and vanish. The rule is fed the byte counts through at
 * and stopped by end; the owner says whether a dialog already exists and opens it in show.
 */
package xyz.elmetor.wik

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Decides when [show] opens the progress dialog of a transfer of [total] bytes (0 when unknown).
 * [hasDialog] is true while the owner needs no new dialog (one is open, or it was sent away);
 * [show] gets the reason, for the log.
 */
class ShowRule(
    private val tag: String,
    total: Long,
    private val hasDialog: () -> Boolean,
    private val show: (String) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private val started = SystemClock.elapsedRealtime()

    @Volatile private var sent = 0L
    @Volatile private var total = total
    @Volatile private var ended = false

    // One check waits on the main thread at a time, so a fast stream of at() calls does not flood it.
    private val pending = AtomicBoolean(false)

    // The timer covers a transfer that stalls before its first byte, when at() is never called.
    private val timer = Runnable { check("still running after $SHOW_AFTER_MS ms") }

    init {
        main.postDelayed(timer, SHOW_AFTER_MS)
    }

    /** The bytes so far and the total (0 when unknown); may be called from any thread. */
    fun at(s: Long, t: Long) {
        sent = s
        total = t
        if (SystemClock.elapsedRealtime() - started >= SHOW_AFTER_MS) check("running, $s of $t B")
    }

    /** The transfer is over: no dialog is asked for from now on. */
    fun end() {
        ended = true
        main.removeCallbacks(timer)
    }

    private fun check(why: String) {
        if (!pending.compareAndSet(false, true)) return
        main.post {
            pending.set(false)
            if (ended || hasDialog()) return@post
            // Nearly done: the dialog would only flash; with an unknown total it is always shown.
            val t = total
            if (t > 0 && sent >= t * NEARLY_DONE_PERCENT / 100) return@post
            Log.i(tag, "progress dialog asked for: $why")
            show(why)
        }
    }

    companion object {
        /** How long a transfer runs without a dialog. */
        private const val SHOW_AFTER_MS = 800L

        /** Past this share of the total, no dialog is opened any more. */
        private const val NEARLY_DONE_PERCENT = 90L
    }
}
