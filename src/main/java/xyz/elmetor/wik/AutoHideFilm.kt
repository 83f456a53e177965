/*
 * Decides auto-hide state without touching Android: each event method moves between DORMANT, SHOWN
 * and HIDDEN and returns a Step with the old and new state, a clock command and a reason. The
 * caller must carry out the command, because this class keeps no timer. A Step whose from equals
 * its to can still carry ARM or DISARM.
 */
package xyz.elmetor.wik

class AutoHideFilm {
    enum class State { DORMANT, SHOWN, HIDDEN }
    enum class Clock { ARM, DISARM, KEEP }

    /** Everything one call did, so the caller can act on it and log it without
     * comparing state before and after. */
    class Step(val from: State, val to: State, val clock: Clock, val why: String) {
        val moved get() = from != to
    }

    var state = State.DORMANT; private set
    val hidden get() = state == State.HIDDEN
    val running get() = state != State.DORMANT

    /**
     * from is captured before state is overwritten, so every Step records the actual change.
     */
    private fun go(to: State, clock: Clock, why: String): Step {
        val s = Step(state, to, clock, why)
        state = to
        return s
    }

    // Pinned -> no timer at all: the controls stay up as long as touch exploration is on.
    private fun shownClock(pinned: Boolean) =
        if (pinned) Clock.DISARM else Clock.ARM

    /**
     * Playback began: show the controls and start the clock. Playback ended: go
     * dormant and cancel the clock.
     */
    fun runs(on: Boolean, why: String, pinned: Boolean): Step = when {
        // Only leaving DORMANT starts the clock, so a repeated playing report while SHOWN or
        // HIDDEN leaves it alone.
        on && state == State.DORMANT ->
            go(State.SHOWN, shownClock(pinned), why)
        !on && state != State.DORMANT ->
            go(State.DORMANT, Clock.DISARM, why)
        else ->
            go(state, Clock.KEEP, why)
    }

    /** The user reveals the controls. Nothing changes while dormant. */
    fun show(why: String, pinned: Boolean): Step = when (state) {
        // While DORMANT, show neither reveals the controls nor arms the clock.
        State.DORMANT -> go(state, Clock.KEEP, why)
        else -> go(State.SHOWN, shownClock(pinned), why)
    }

    /** The auto-hide timer fired. An open slider keeps the controls up. */
    fun expire(pinned: Boolean, sliderOpen: Boolean): Step = when {
        // A tick that arrives while HIDDEN or DORMANT changes nothing.
        state != State.SHOWN -> go(state, Clock.KEEP, "timer (stale)")
        pinned -> go(State.SHOWN, Clock.DISARM, "touch exploration on")
        // Stays SHOWN but re-arms, so the check repeats one full delay later.
        sliderOpen -> go(State.SHOWN, Clock.ARM, "slider open")
        else -> go(State.HIDDEN, Clock.KEEP, "timer")
    }

    /** Touch exploration changed. Turned on -> the clock stops; turned off -> the
     * clock restarts from now. */
    fun pinChanged(pinned: Boolean): Step = when (state) {
        // Any change while running forces SHOWN, so a HIDDEN set reappears when touch exploration
        // turns on or off.
        State.DORMANT -> go(state, Clock.KEEP, "touch exploration")
        else -> go(State.SHOWN, shownClock(pinned),
            if (pinned) "touch exploration on" else "touch exploration off")
    }

    /** Keep the controls shown with no clock. DORMANT stays put. */
    fun hold(why: String): Step {
        // HIDDEN and SHOWN both become SHOWN with the clock disarmed.
        val to = if (state == State.DORMANT) state else State.SHOWN
        val clock = if (state == State.DORMANT) Clock.KEEP else Clock.DISARM
        return go(to, clock, why)
    }

    /** Back to dormant with the clock cancelled. */
    fun reset(why: String): Step = go(State.DORMANT, Clock.DISARM, why)

    /**
     * In embedRuns, && binds tighter than ||, so state 1 always counts and state 3 needs one flag;
     * for example (3, false, false) gives false.
     */
    companion object {
        /**
         * Whether an embedded player's state means playback runs: state 1, or state 3
         * once play was seen or the bound was passed.
         */
        fun embedRuns(state: Int, playSeen: Boolean, boundPassed: Boolean): Boolean =
            state == 1 || state == 3 && (playSeen || boundPassed)
    }
}
