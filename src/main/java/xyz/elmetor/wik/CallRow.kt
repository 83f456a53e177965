/*
 * Decides whether the call screen's controls hide: only when auto-hide is on, its time ran out,
 * no accessibility touch exploration is running, and the keep-open eye is off.
 */
package xyz.elmetor.wik

/** The call screen's control row. */
object CallRow {
    /** Whether the controls hide now ([CallCtl.want]). */
    fun controlsHidden(auto: Boolean, expired: Boolean, touchExploring: Boolean, eyeOpen: Boolean): Boolean =
        auto && expired && !touchExploring && !eyeOpen
}
