/*
 * Maps a boolean probe read to a state code; best keeps the higher code, which favours active.
 */
package xyz.elmetor.wik

/** Audio-effects probe.
 *  States: 1 active, 0 absent, -1 no answer (null), -2 the read threw. */
object AudFx {
    fun word(read: () -> Boolean?): Int = try { read()?.let { if (it) 1 else 0 } ?: -1 } catch (_: Throwable) { -2 }
    fun best(a: Int, b: Int): Int = maxOf(a, b)
}
