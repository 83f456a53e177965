/*
 * The clock text of a voice message: elapsed and total time as minutes and seconds, the way the
 * voice row shows them ("0:05 / 1:12").
 */
package xyz.elmetor.wik

import java.util.Locale

/** Formats voice-message times for the player row. */
object VoiceClock {

    /**
     * [ms] as m:ss, with the minutes unpadded and growing past 59 (a voice message has no hours).
     * A negative value reads as 0:00.
     */
    fun of(ms: Int): String {
        // Whole seconds only: 5999 ms still reads 0:05, as the bar has not reached the next second.
        val s = ms.coerceAtLeast(0) / 1000
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60)
    }
}
