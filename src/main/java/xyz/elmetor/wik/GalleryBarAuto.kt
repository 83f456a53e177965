/*
 * Drives the picture viewer bar's visibility from whether the bar covers the displayed picture.
 * `bind` sends picture matrix, tap, layout and touch-exploration events into `measure`, which
 * computes the overlap and passes it to `onOverlap`. The machine then calls `Edges` to show or
 * fade the bar, or to arm or disarm the hold clock, and that clock's callback is `onHoldExpired`.
 * Within `bind`, a shared `generation` counter stops an old fade from hiding the bar, and a
 * `destroyed` flag ends all measuring once the dialog is dismissed.
 */
package xyz.elmetor.wik

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.view.View
import android.view.accessibility.AccessibilityManager

/**
 * The picture viewer bar's auto-hide state machine. The picture decides:
 * while the bar overlaps the displayed picture it is armed to fade out after
 * a hold, a tap toggles it, and without overlap it is pinned. [Edges] are
 * what the host does to the bar.
 */
class GalleryBarAuto(private val edges: Edges) {

    /**
     * The effects the machine asks of the host; each transition calls them before `move` records
     * the new state.
     */
    interface Edges {
        fun showNow()
        fun fadeIn()
        fun fadeOut()
        fun armHold()
        fun disarmHold()
        fun log(line: String)
    }

    /**
     * PINNED: no overlap, always shown. ARMED: shown with the hold running. HIDDEN: faded out.
     * TAPPED_SHOWN: brought back by a tap, with no hold armed.
     */
    enum class State { PINNED, ARMED, HIDDEN, TAPPED_SHOWN }

    var state: State = State.PINNED
        private set

    /**
     * Moving to the current state is a no-op, so only real transitions are logged.
     */
    private fun move(to: State, why: String) {
        if (to == state) return
        edges.log("picture viewer bar ${state.name.lowercase()}->${to.name.lowercase()} why=$why")
        state = to
    }

    /**
     * Losing the overlap pins the bar from any state and disarms the hold, even when it is already
     * pinned. Gaining it from PINNED shows the bar and arms the hold. In ARMED, only a gesture
     * calls `armHold` again, so a plain re-layout does not touch the running hold.
     */
    fun onOverlap(overlap: Boolean, gesture: Boolean, why: String) {
        if (!overlap) {
            edges.disarmHold()
            edges.showNow()
            move(State.PINNED, why)
            return
        }
        when (state) {
            State.PINNED -> {
                edges.showNow()
                edges.armHold()
                move(State.ARMED, why)
            }
            State.ARMED -> if (gesture) edges.armHold()
            // A hidden or tapped-in bar stays as it is while the overlap lasts.
            State.HIDDEN, State.TAPPED_SHOWN -> {}
        }
    }

    /**
     * A hold that fires after a tap or an unpin finds another state and does nothing.
     */
    fun onHoldExpired() {
        if (state != State.ARMED) return
        edges.fadeOut()
        move(State.HIDDEN, "hold")
    }

    /**
     * Taps are ignored while the bar is pinned. HIDDEN fades in to TAPPED_SHOWN without arming a
     * hold, so the bar stays until it is tapped again or the overlap ends.
     */
    fun onTap() {
        when (state) {
            State.PINNED -> {}
            State.ARMED, State.TAPPED_SHOWN -> {
                edges.disarmHold()
                edges.fadeOut()
                move(State.HIDDEN, "tap")
            }
            State.HIDDEN -> {
                edges.fadeIn()
                move(State.TAPPED_SHOWN, "tap")
            }
        }
    }

    companion object {
        const val FADE_MS = 200L
        const val HOLD_MS = 2500L
        /** Overlap, in dp, that does not yet count as covering the picture. */
        const val TOLERANCE_DP = 1f

        /**
         * `pic` is [left, top, right, bottom], and the overlap extent on each axis must exceed
         * `tol`. Example: a bar spanning 0..100 and a picture from 99 give ox = 100 - 99 = 1,
         * which is not > 1, so false. A null picture or disjoint rects give false.
         */
        fun overlaps(barL: Float, barT: Float, barR: Float, barB: Float, pic: FloatArray?, tol: Float): Boolean {
            if (pic == null) return false
            val ox = minOf(barR, pic[2]) - maxOf(barL, pic[0])
            val oy = minOf(barB, pic[3]) - maxOf(barT, pic[1])
            return ox > tol && oy > tol
        }

        /**
         * Wires the machine to a viewer dialog: the picture's matrix, taps and
         * layout, the bar's layout and touch exploration all re-measure the
         * overlap; dismissing the dialog stops it all. Returns a call that
         * re-measures after the picture changes.
         */
        fun bind(
            dialog: Dialog, root: View, zoom: ZoomImageView, bar: View,
        ): () -> Unit {
            // Bumped by every show, fade and dismiss. A fade-out's end action hides the bar only
            // if no later call has bumped it.
            var generation = 0
            var destroyed = false
            // Late-initialised because the clock's callback must refer to the machine before the
            // machine is built.
            lateinit var machine: GalleryBarAuto
            val clock = AutoHide.Clock(HOLD_MS) { machine.onHoldExpired() }
            // May be null, in which case no touch-exploration listener is added or removed.
            val a11y = root.context.getSystemService(
                Context.ACCESSIBILITY_SERVICE,
            ) as? AccessibilityManager

            machine = GalleryBarAuto(object : Edges {
                /* No fade for the pin and arm: the bar shows at once, fully opaque. */
                override fun showNow() {
                    // Cancels a running fade so it cannot pull the alpha back down after it is set
                    // to 1.
                    bar.animate().cancel()
                    generation++
                    bar.alpha = 1f
                    bar.visibility = View.VISIBLE
                }
                override fun fadeIn() {
                    bar.animate().cancel()
                    generation++
                    bar.visibility = View.VISIBLE
                    // When motion is not allowed, the bar snaps to full opacity instead of
                    // animating.
                    if (!Motion.allows(bar.context, "gallery_fade")) {
                        bar.alpha = 1f
                        return
                    }
                    bar.animate().alpha(1f).setDuration(FADE_MS).start()
                }
                override fun fadeOut() {
                    bar.animate().cancel()
                    generation++
                    val g = generation
                    if (!Motion.allows(bar.context, "gallery_fade")) {
                        bar.alpha = 0f
                        bar.visibility = View.INVISIBLE
                        return
                    }
                    // If a later show or dismiss has bumped `generation`, the end action leaves
                    // the visibility alone.
                    bar.animate().alpha(0f).setDuration(FADE_MS)
                        .withEndAction { if (g == generation) bar.visibility = View.INVISIBLE }
                        .start()
                }
                override fun armHold() = clock.arm()
                override fun disarmHold() = clock.disarm()
                override fun log(line: String) {
                    Log.i("WikLook", line)
                }
            })

            // Tolerance in px; for example, a density of 2.75 gives 2.75 px.
            val tol = TOLERANCE_DP * root.resources.displayMetrics.density

            // Turns current view bounds into one `onOverlap` call. It does nothing after dismiss,
            // and it pins the bar while touch exploration is on.
            fun measure(why: String, tap: Boolean) {
                if (destroyed) return
                if (AutoHide.touchExploring(root.context)) {
                    machine.onOverlap(false, false, "a11y")
                    return
                }
                // The displayed rect is shifted by the zoom view's own left/top, so it is compared
                // in the same frame as the bar's left/top/right/bottom.
                val r = zoom.displayedRect()
                val pic = r?.let {
                    floatArrayOf(it.left + zoom.left, it.top + zoom.top, it.right + zoom.left, it.bottom + zoom.top)
                }
                // before layout the bar has no bounds: no overlap
                val ol = if (bar.width > 0)
                    overlaps(bar.left.toFloat(), bar.top.toFloat(), bar.right.toFloat(), bar.bottom.toFloat(), pic, tol)
                else false
                machine.onOverlap(ol, tap, why)
            }

            // Posted so the measurement reads settled bounds. `gesture = true` lets an ARMED bar
            // re-arm its hold.
            zoom.setOnMatrixChanged { zoom.post { measure("matrix", true) } }
            zoom.setOnTap { machine.onTap() }

            /* The picture view's size changed while its matrix need not tick:
             * re-measure at the new bounds. */
            zoom.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or_, ob ->
                if (r - l != or_ - ol || b - t != ob - ot) zoom.post { measure("size", false) }
            }
            /* The bar's own rect moves too: re-measure against its new bounds. */
            bar.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or_, ob ->
                if (l == ol && t == ot && r == or_ && b == ob) return@addOnLayoutChangeListener
                // Only a real change of the bar's bounds re-measures; a layout pass with identical
                // bounds is skipped.
                bar.post { measure("bar", false) }
            }

            /* Touch exploration turning on or off re-measures the bar. */
            val a11yListener = AccessibilityManager.TouchExplorationStateChangeListener {
                bar.post { measure("a11y", false) }
            }
            a11y?.addTouchExplorationStateChangeListener(a11yListener)

            // Pending posted measures see `destroyed` and return. Bumping `generation` voids any
            // fade end action still pending.
            dialog.setOnDismissListener {
                destroyed = true
                clock.disarm()
                bar.animate().cancel()
                generation++
                a11y?.removeTouchExplorationStateChangeListener(a11yListener)
            }
            // The caller invokes this after swapping the picture; it re-measures on the next
            // posted frame.
            return { zoom.post { measure("picture", false) } }
        }
    }
}
