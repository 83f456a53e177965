/*
 * Auto-hides a set of video player controls. FilmSet passes each event to an AutoHideFilm and
 * hands the returned step to its own step method. That method applies the clock command through
 * Clock, keeps a touch exploration listener registered only while the controls run and are not
 * held, logs any state change, and repaints on timer or accessibility events. Clock tags its
 * main-looper runnable with a generation number so a cancelled tick cannot fire. Fade fades view
 * sets in and out on its own, keeping per-set state weakly keyed on the first view, and Guard uses
 * that state to turn taps on a faded-out set into a callback.
 */
package xyz.elmetor.wik

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import java.util.WeakHashMap

object AutoHide {

    /**
     * True when accessibility touch exploration is on. Auto-hide then leaves the
     * controls up instead of arming its timer.
     */
    fun touchExploring(ctx: Context): Boolean {
        // A missing service gives null through the safe cast, which counts as not exploring.
        val am = ctx.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        return am != null && am.isTouchExplorationEnabled
    }

    /**
     * The auto-hide timer: arm, disarm, and never let a callback that raced [disarm]
     * fire. [Handler.removeCallbacks] alone cannot stop a runnable already queued, so
     * every arm takes a fresh generation and the runnable acts only on its own.
     */
    class Clock(private val delayMs: Long, private val onExpire: () -> Unit) {
        /**
         * Posting on the main looper means the runnable and onExpire always run on the main
         * thread, where these unsynchronized fields are also read.
         */
        private val handler = Handler(Looper.getMainLooper())
        /**
         * -1 means not armed. arm pre-increments generation from 0, so an armed value is at least
         * 1 and never equals -1.
         */
        private var armedGen = -1
        private var generation = 0

        private val run = Runnable {
            // Example: arm sets generation and armedGen to 1; disarm makes generation 2 and
            // armedGen -1; a tick already queued then sees -1 != 2 and returns.
            if (armedGen != generation) return@Runnable
            // Cleared before onExpire, so an arm made inside onExpire keeps its new generation
            // instead of being overwritten afterwards.
            armedGen = -1
            onExpire()
        }

        /** Start (or restart) the countdown from now. */
        fun arm() {
            // The same Runnable instance is posted every time, so this drops any earlier pending
            // tick and at most one is queued.
            handler.removeCallbacks(run)
            armedGen = ++generation
            handler.postDelayed(run, delayMs)
        }

        /** Cancel, including a tick the main queue already holds. Idempotent. */
        fun disarm() {
            handler.removeCallbacks(run)
            // Bumping generation also invalidates a tick that was already dequeued but not yet
            // run.
            generation++
            armedGen = -1
        }
    }

    /**
     * Sets of views that fade in and out together rather than popping.
     */
    object Fade {
        /** The [Motion] site for the fade. */
        const val SITE = "film_fade"

        /**
         * Fade state of each set, keyed by its own first member. Weak, so a dismissed
         * view's set goes with it.
         */
        private val sets = WeakHashMap<View, FadeGen>()

        /**
         * The first call for a head view creates its state; the lookups in hidden and clear never
         * create any.
         */
        private fun gen(first: View): FadeGen = sets.getOrPut(first) { FadeGen() }

        /** True while [views] are the set that is faded out. */
        fun hidden(views: List<View>): Boolean =
            views.firstOrNull()?.let { sets[it]?.hidden } ?: false

        /**
         * Moves the set to visibility [v] (VISIBLE, INVISIBLE or GONE), fading when
         * motion is allowed. Returns whether the set's visible state changed.
         */
        fun write(views: List<View>, v: Int): Boolean {
            // An empty list changes nothing and creates no state.
            val head = views.firstOrNull() ?: return false
            val gen = gen(head)
            return when (v) {
                View.VISIBLE -> {
                    // Nothing to do when the set is already fully up.
                    if (!gen.hidden && views.all { it.visibility == View.VISIBLE }) return false
                    // Example: a set left GONE with no fade state gives opening true but no
                    // animation, so it jumps straight to alpha 1.
                    val opening = gen.hidden || head.visibility != View.VISIBLE
                    // Only a set returning from a fade animates; a plain visibility change pops.
                    val animate = gen.hidden && Motion.allows(head.context, SITE)
                    gen.move(false)
                    views.forEach {
                        // Stops an in-flight fade-out so it does not keep lowering alpha after the
                        // set is made visible again.
                        it.animate().cancel()
                        it.visibility = View.VISIBLE
                        if (animate) it.animate().alpha(1f).setDuration(200L).start()
                        else it.alpha = 1f
                    }
                    opening
                }
                View.INVISIBLE -> {
                    // A null token means no new fade starts.
                    val token = gen.move(true)
                    if (token == null) {
                        // Re-applies the end state of an earlier landed fade, in case something
                        // reset alpha or visibility meanwhile.
                        if (gen.landed) views.forEach { it.alpha = 0f; it.visibility = View.INVISIBLE }
                        return false
                    }
                    val animate = Motion.allows(head.context, SITE)
                    views.forEach {
                        it.animate().cancel()
                        if (animate) {
                            // Only the fade that still owns the token may land.
                            it.animate().alpha(0f).setDuration(200L)
                                .withEndAction { if (gen.endHides(token)) { it.visibility = View.INVISIBLE; gen.land(token) } }
                                .start()
                        } else {
                            // Without motion each view goes to alpha 0 at once and lands through
                            // the same token check as the animated path.
                            it.alpha = 0f
                            if (gen.endHides(token)) { it.visibility = View.INVISIBLE; gen.land(token) }
                        }
                    }
                    // True as soon as a fade starts, before any view has actually turned
                    // INVISIBLE.
                    true
                }
                View.GONE -> {
                    // Only the head view decides whether this counts as a change.
                    val changed = head.visibility != View.GONE
                    // Drops the fade state so a later VISIBLE treats the set as plainly hidden and
                    // does not animate it back.
                    gen.reset()
                    // Alpha goes back to 1 so a later plain VISIBLE shows at full opacity.
                    views.forEach { it.animate().cancel(); it.alpha = 1f; it.visibility = View.GONE }
                    changed
                }
                else -> throw IllegalArgumentException("visibility $v")
            }
        }

        /** Forget the fade state and restore full alpha. */
        fun clear(views: List<View>) {
            // Does nothing when the head view never had fade state.
            val gen = views.firstOrNull()?.let { sets[views[0]] } ?: return
            gen.reset()
            views.forEach { it.animate().cancel(); it.alpha = 1f }
        }

        /**
         * Swallows touches on the set while it is faded out; a tap on it then calls
         * [onHiddenTap] instead of reaching the control.
         */
        fun guard(views: List<View>, onHiddenTap: () -> Unit) {
            // Each view gets its own Guard with its own gesture flag, but all of them read the
            // shared set state through hidden.
            views.forEach { it.setOnTouchListener(Guard(views, onHiddenTap)) }
        }

        fun unguard(views: List<View>) {
            // Removes whatever touch listener the views had, not just a Guard.
            views.forEach { it.setOnTouchListener(null) }
        }

        private class Guard(
            private val views: List<View>,
            private val onHiddenTap: () -> Unit
        ) : View.OnTouchListener {
            // Decided on ACTION_DOWN and kept for the whole gesture.
            private var swallowing = false
            override fun onTouch(v: View, e: MotionEvent): Boolean {
                // Example: a tap that starts while faded out consumes DOWN and UP, calls
                // onHiddenTap once, and the control never sees the click.
                if (e.actionMasked == MotionEvent.ACTION_DOWN) swallowing = hidden(views)
                // Returning false lets the view handle the touch normally.
                if (!swallowing) return false
                when (e.actionMasked) {
                    MotionEvent.ACTION_UP -> { swallowing = false; onHiddenTap() }
                    // A cancelled gesture ends swallowing without calling onHiddenTap.
                    MotionEvent.ACTION_CANCEL -> swallowing = false
                }
                // MOVE and every other event of a swallowed gesture is consumed too.
                return true
            }
        }
    }

    /**
     * Drives an [AutoHideFilm] for a set of player controls: runs its clock, listens
     * for touch exploration changes while running, and logs every state change.
     */
    class FilmSet(
        private val who: String,
        private val ctx: () -> Context?,
        private val label: () -> String?,
        private val sliderOpen: () -> Boolean,
        private val repaint: () -> Unit
    ) {
        /**
         * Non-null exactly while the listener is registered; the listener checks it so late
         * callbacks are dropped.
         */
        private var a11y: AccessibilityManager? = null
        // Held open by the caller: no clock and no listener.
        private var held = false
        /**
         * added and removed count registrations and removals; they are equal whenever no listener
         * is registered.
         */
        var added = 0; private set
        var removed = 0; private set
        private val machine = AutoHideFilm()
        private val main = Handler(Looper.getMainLooper())
        /**
         * On expiry the machine reads the current pin and slider state; the resulting step
         * repaints.
         */
        private val clock = Clock(VideoControls.HIDE_AFTER_MS) { step(machine.expire(pinned(), sliderOpen()), true) }
        /**
         * The callback is moved onto the main thread, where the machine and the clock are used.
         */
        private val explore = AccessibilityManager.TouchExplorationStateChangeListener { _ ->
            main.post { if (a11y != null) step(machine.pinChanged(pinned()), true) }
        }

        val hidden get() = machine.hidden
        val running get() = machine.running

        /** Playback changed. */
        fun runs(on: Boolean, why: String) = step(machine.runs(on, why, pinned() || held), false)

        /** The user revealed the controls. Returns true when they had been hidden. */
        fun show(why: String): Boolean {
            // Clearing held first lets the clock and the listener resume.
            held = false
            val s = machine.show(why, pinned())
            step(s, false)
            // Showing from DORMANT or SHOWN returns false.
            return s.from == AutoHideFilm.State.HIDDEN
        }

        /**
         * held is set before step so listen(false) removes the listener in the same call.
         */
        fun hold(why: String) { held = true; step(machine.hold(why), false) }
        fun reset(why: String) { held = false; step(machine.reset(why), false) }

        /**
         * With no context the controls count as unpinned, so the clock can arm.
         */
        private fun pinned() = ctx()?.let { touchExploring(it) } ?: false

        private fun step(s: AutoHideFilm.Step, paint: Boolean) {
            // The clock command runs even when the state does not change, for example a re-arm
            // when the slider is open.
            when (s.clock) { AutoHideFilm.Clock.ARM -> clock.arm(); AutoHideFilm.Clock.DISARM -> clock.disarm(); AutoHideFilm.Clock.KEEP -> {} }
            // Registration follows running and not held after every step.
            listen(machine.running && !held)
            // Steps that change nothing are neither logged nor repainted.
            if (!s.moved) return
            val at = when (s.clock) {
                AutoHideFilm.Clock.ARM -> " -- hide in 3000 ms"
                AutoHideFilm.Clock.DISARM ->
                    if (s.to == AutoHideFilm.State.DORMANT) "" else " -- no clock (${if (held) "held" else "pinned"})"
                AutoHideFilm.Clock.KEEP -> ""
            }
            Log.i("WikVideo", "controls ${s.from.name.lowercase()} -> ${s.to.name.lowercase()} " +
                "who=$who on ${label()} why=${s.why}$at")
            // Only the timer and the accessibility listener pass paint as true; steps started by
            // the caller do not repaint.
            if (paint) repaint()
        }

        // Registers the touch exploration listener while on, and removes it when off.
        private fun listen(on: Boolean) {
            val am = a11y
            if (on && am == null) {
                // With no context nothing registers; the next step tries again.
                val c = ctx() ?: return
                // The application context, so the listener does not hold on to a view's context.
                val mgr = c.applicationContext.getSystemService(Context.ACCESSIBILITY_SERVICE)
                    as? AccessibilityManager ?: return
                mgr.addTouchExplorationStateChangeListener(explore)
                a11y = mgr
                Log.i("WikVideo",
                    "touch exploration listener on who=$who (+${++added} / -$removed)")
            } else if (!on && am != null) {
                am.removeTouchExplorationStateChangeListener(explore)
                a11y = null
                Log.i("WikVideo",
                    "touch exploration listener off who=$who (+$added / -${++removed})")
            }
        }

    }
}
