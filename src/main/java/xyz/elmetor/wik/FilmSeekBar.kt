/*
 * The seek bar under an inline film's corner buttons. It is a platform SeekBar whose range is the
 * film's length in milliseconds, so VideoControls can dress it like any other seek bar. A user drag
 * is reported to the bar's Owner: seekStarted on touch, seekPreview while it moves, seekTo on
 * release. Position reports from the player are ignored during a drag, so the thumb stays under
 * the finger.
 */
package xyz.elmetor.wik

import android.content.Context
import android.widget.SeekBar

/** A film's seek bar; [setOwner] names who receives the user's seeks. */
class FilmSeekBar(context: Context) : SeekBar(context) {

    /** Receives the seeks the user makes on the bar, in milliseconds. */
    interface Owner {
        /** A drag began. */
        fun seekStarted()

        /** The drag is at [ms]; nothing is committed yet. */
        fun seekPreview(ms: Int)

        /** The user let go, or stepped the bar with keys or accessibility, at [ms]. */
        fun seekTo(ms: Int)
    }

    /** True while the user's finger holds the thumb. */
    var dragging = false
        private set

    private var owner: Owner? = null

    init {
        max = 0
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, value: Int, fromUser: Boolean) {
                if (!fromUser) return
                // Key and accessibility steps come without a drag around them and commit at once.
                if (dragging) owner?.seekPreview(value) else owner?.seekTo(value)
            }

            override fun onStartTrackingTouch(s: SeekBar) {
                dragging = true
                owner?.seekStarted()
            }

            override fun onStopTrackingTouch(s: SeekBar) {
                dragging = false
                owner?.seekTo(s.progress)
            }
        })
    }

    /** Hands the user's seeks to [o] from now on. */
    fun setOwner(o: Owner) {
        owner = o
    }

    /** Shows the film at [ms] of [lengthMs]; skipped while the user drags. */
    fun showPosition(ms: Int, lengthMs: Int) {
        if (dragging) return
        // The range is set first, so the position is not clamped to the old length.
        if (max != lengthMs) max = lengthMs
        progress = ms.coerceIn(0, lengthMs)
    }

    /** Lets go of the film: no owner, no drag and an empty range, ready for another film. */
    fun clear() {
        owner = null
        dragging = false
        progress = 0
        max = 0
    }
}
