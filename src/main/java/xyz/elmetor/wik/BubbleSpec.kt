/*
 * Computes a bubble's minimum width, and whether its action row wraps, from pixel measures alone,
 * with no view access.
 */
package xyz.elmetor.wik

/** One call-control bubble's width policy -- pure measurements in, one verdict out.
 *
 *  The bubble is as wide as its widest content plus padding, held between the
 *  floor and the cap; [Spec.wraps] tells whether the action row cannot fit
 *  within the cap and so wraps. */
object BubbleSpec {

    /**
     * @param contentNeedPx  the widest of the bubble's control panes, in pixels.
     * @param actionRowPx    the widest action row, in pixels.
     * @param padPx          the bubble's horizontal padding (start + end).
     * @param floorPx        the smallest width asked for, in pixels.
     * @param capPx          the largest width available, in pixels. */
    fun of(contentNeedPx: Int, actionRowPx: Int, padPx: Int,
           floorPx: Int, capPx: Int): Spec {
        val cap = capPx.coerceAtLeast(0)
        // The floor never exceeds the cap.
        val floor = floorPx.coerceIn(0, cap)
        val need = maxOf(contentNeedPx, actionRowPx).coerceAtLeast(0)
        val rowCap = actionRowPx + padPx
        // Example: content 200, row 300, pad 20, floor 100, cap 280. need is 300, and 320 is
        // clamped to 280. The row plus padding, 320, exceeds 280, so it wraps.
        return Spec((need + padPx).coerceIn(floor, cap),
            wraps = rowCap > cap)
    }

    class Spec(val minWidthPx: Int, val wraps: Boolean) {
        override fun toString() = "Spec(min=$minWidthPx, wraps=$wraps)"
    }
}
