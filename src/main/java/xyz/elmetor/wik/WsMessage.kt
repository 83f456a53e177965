/*
 * Adds the time elapsed since receipt to a known away duration; an unknown (negative) duration
 * returns -1.
 */
package xyz.elmetor.wik

import android.os.SystemClock

/** Projects the receipt-time snapshot age onto the fresh elapsedRealtime clock; unknown stays unknown. */
internal fun agedAway(awayMs: Long, receivedAt: Long): Long {
    if (awayMs < 0) return -1
    return awayMs + (SystemClock.elapsedRealtime() - receivedAt)
}
