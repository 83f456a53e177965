/*
 * want maps the display inputs to a target state, and move applies it and bumps gen. endHides then
 * lets a delayed hide check that it is still current.
 */
package xyz.elmetor.wik

/**
 * Whether the call controls are shown, hidden or in picture-in-picture, plus a
 * generation counter so that late requests from an earlier state are ignored.
 */
class CallCtl {
    var state = SHOWN
        private set
    var gen = 0
        private set

    fun want(pip: Boolean, auto: Boolean, expired: Boolean,
             touchExploring: Boolean, eyeOpen: Boolean): Int = when {
        pip -> PIP
        CallRow.controlsHidden(auto, expired, touchExploring, eyeOpen) -> HIDDEN
        else -> SHOWN
    }

    /** Moves to [to]; the new generation, or null when already there. */
    fun move(to: Int): Int? {
        // A repeated move to the same state keeps gen, so pending work stays valid.
        if (to == state) return null
        // Example: a hide that got gen 3 from here may end hidden only while gen is still 3; any
        // later move or retire makes it stale.
        state = to
        return ++gen
    }

    /** Whether a hide started at generation [g] may still end hidden. */
    fun endHides(g: Int): Boolean = g == gen && state == HIDDEN

    /** Makes every pending generation stale. */
    fun retire() { gen++ }

    companion object {
        const val SHOWN = 0
        const val HIDDEN = 1
        const val PIP = 2
    }
}
