/*
 * Logs the timed phases of one room load at a time. begin starts a numbered attempt and its clock,
 * mark logs each phase's offset from that start, and end, or a newer begin, closes the attempt
 * with its total. State lives in this singleton, and every method that touches it synchronizes on
 * it.
 */
package xyz.elmetor.wik

import android.os.SystemClock
import android.util.Log

// One diagnostic story per room load attempt: `#N tap → … → end` with phase deltas and
// one total, logged with `Log.i`.
object RoomLoad {
    const val TAG = "WikRoomLoad"

    const val TIMEOUT_MS = 30_000L

    // In-flight room id; "" between loads.
    private var roomId = ""
    /**
     * Attempt counter shown as #N; it only increases and is kept between loads.
     */
    private var seq = 0
    /**
     * Taken from elapsedRealtime, so deltas ignore wall-clock changes.
     */
    private var t0 = 0L
    private var frameInAt = 0L

    // A new tap replaces anything in flight, ending the previous attempt as "replaced".
    @Synchronized
    fun begin(id: String, why: String) {
        if (roomId.isNotEmpty()) endLocked("replaced")
        roomId = id
        seq++
        t0 = SystemClock.elapsedRealtime()
        frameInAt = 0L
        Log.i(TAG, "#$seq tap room=${id.take(8)} why=$why")
    }

    /** The room id currently loading, "" if none. */
    @Synchronized
    fun loadingId(): String = roomId

    /** Is [id] the load in flight? */
    @Synchronized
    fun isLoading(id: String): Boolean = id.isNotEmpty() && id == roomId

    /** One named phase. No-op outside a load. */
    @Synchronized
    fun mark(phase: String, extra: String = "") {
        if (roomId.isEmpty()) return
        val now = SystemClock.elapsedRealtime()
        if (phase == "frame_in") frameInAt = now
        // Time between frame_in and frame_main, when frame_in was seen.
        val queue = if (phase == "frame_main" && frameInAt > 0) " queue_ms=${now - frameInAt}" else ""
        val tail = if (extra.isEmpty()) "" else " $extra"
        Log.i(TAG, "#$seq $phase +${now - t0}ms$queue$tail")
    }

    /** Close the story. Returns whether a load was actually in flight. */
    fun end(reason: String): Boolean = synchronized(this) {
        if (roomId.isEmpty()) return false
        endLocked(reason)
        true
    }

    /**
     * Runs only with the lock held, from begin or end.
     */
    private fun endLocked(reason: String) {
        Log.i(TAG, "#$seq end reason=$reason total_ms=${SystemClock.elapsedRealtime() - t0}")
        roomId = ""
        frameInAt = 0L
    }

    // Whether a frame of [type] follows inside the attach; only AUTH_OK does.
    fun follows(type: String): Boolean = type == "AUTH_OK"
}
