/*
 * Makes the whole gesture's in-or-out decision on ACTION_DOWN and reuses it for every following
 * event until up or cancel.
 */
package xyz.elmetor.wik

import android.view.MotionEvent
import android.view.View

/**
 * Drops touches outside a pill's enclosure (no extra ring). The custom [CapsuleDrawable]
 * knows its exact stadium shape; otherwise treat it as a square of side [sidePx]
 * centred in the view.
 */
class EnclosureOnly(private val sidePx: Int) : View.OnTouchListener {
    /**
     * This flag is shared by all events of one gesture and is cleared when the gesture ends.
     */
    private var outside = false
    override fun onTouch(v: View, e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            val cap = v.background as? CapsuleDrawable
            // Bring the enclosure to the view's current size before hit-testing.
            if (cap != null && (cap.bounds.width() != v.width || cap.bounds.height() != v.height))
                cap.setBounds(0, 0, v.width, v.height)
            outside = if (cap != null) {
                !cap.shapeContains(e.x, e.y)
            } else {
                val half = sidePx / 2f
                val cx = v.width / 2f
                val cy = v.height / 2f
                // For example, with sidePx 40 in a 100x60 view the square covers x 30..70 and y
                // 10..50, so a touch at (20, 30) is outside.
                e.x < cx - half || e.x > cx + half || e.y < cy - half || e.y > cy + half
            }
        }
        val swallow = outside
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) outside = false
        // Returning true consumes the event, so the view never handles a gesture that began
        // outside.
        return swallow
    }
}
