/*
 * Call set on each mute change and window once at each window end; window starts the next window
 * with the current mute state.
 */
package xyz.elmetor.wik

/** One-window transition memory for the far-ref crossTalk gate. A window
 *  counts as muted if mute was on at any point during it or was still on
 *  when the previous window ended. */
class AudMute {
    private var inWin = false
    private var now = false
    fun set(on: Boolean) { now = on; if (on) inWin = true }
    fun window(): Boolean { val m = inWin || now; inWin = now; return m }
}
