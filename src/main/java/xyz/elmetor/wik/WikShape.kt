/*
 * Builds android.graphics.Path outlines from one shared set of cubic Bezier ratios. squircle
 * scales the ratios by the whole box. frame reuses the same four quarter-curves through corner,
 * each scaled into its own 2r box. capsule picks one of these two.
 */
package xyz.elmetor.wik

import android.graphics.Path

/**
 * Path builders for Wik's shapes, all made of smooth cubic Bezier segments.
 *
 * Three primitives:
 *   - [WikShape.squircle]  a closed four-segment squircle fitted to a w x h box;
 *   - [WikShape.capsule]   a stadium pill;
 *   - [WikShape.frame]     a rectangle with independently rounded corners.
 */
object WikShape {

    /** Squircle control-point ratios (fractions of w and h). */
    private const val S1C1X = 0.09539f; private const val S1C1Y = 0.99999f
    private const val S1C2X = -0.00058f; private const val S1C2Y = 0.89638f
    private const val MID = 0.50001f

    private const val S2C1X = -0.00058f; private const val S2C1Y = 0.10362f
    private const val S2C2X = 0.09539f; private const val S2C2Y = 0.00001f

    private const val S3C1X = 0.90463f; private const val S3C1Y = -0.00001f
    private const val S3C2X = 1.00060f; private const val S3C2Y = 0.10361f

    private const val S4C1X = 1.00060f; private const val S4C1Y = 0.89639f
    private const val S4C2X = 0.90463f; private const val S4C2Y = 1.00001f

    /** The closed squircle path for a w x h box. */
    fun squircle(w: Float, h: Float): Path {
        val p = Path()
        // Starts at the bottom midpoint and runs clockwise on screen through the left, top and
        // right midpoints back to the start.
        p.moveTo(MID * w, 1f * h)
        p.cubicTo(S1C1X * w, S1C1Y * h, S1C2X * w, S1C2Y * h, 0f, 0.5f * h)
        p.cubicTo(S2C1X * w, S2C1Y * h, S2C2X * w, S2C2Y * h, MID * w, 0f)
        p.cubicTo(S3C1X * w, S3C1Y * h, S3C2X * w, S3C2Y * h, 1f * w, 0.5f * h)
        p.cubicTo(S4C1X * w, S4C1Y * h, S4C2X * w, S4C2Y * h, MID * w, 1f * h)
        p.close()
        return p
    }

    /**
     * Capsule pill (stadium). When w <= h it is a w x w squircle centered vertically;
     * otherwise a frame whose corner radii are all h / 2.
     */
    fun capsule(w: Float, h: Float): Path {
        if (w <= h) {
            val p = squircle(w, w)
            // Example: w=40, h=100 gives a 40x40 squircle shifted down by 30.
            p.offset(0f, (h - w) / 2f)   // center vertically
            return p
        }
        // Example: w=100, h=40 gives r=20 and straight top and bottom edges of 60.
        val r = h / 2f
        return frame(w, h, r, r, r, r)
    }

    /**
     * Rectangle with independently rounded corners, radii tl/tr/br/bl. Each corner's
     * cubic is scaled into a small 2r x 2r box and offset to its corner.
     */
    fun frame(w: Float, h: Float, tl: Float, tr: Float, br: Float, bl: Float): Path {
        val p = Path()
        p.moveTo(tl, 0f)
        p.lineTo(w - tr, 0f)                                                     // top
        // Example: tr=10, w=100 places the corner box at (80,0), 20 wide, so the curve ends at
        // (100,10), where the next lineTo continues.
        corner(p, tr, w - 2f * tr, 0f, S3C1X, S3C1Y, S3C2X, S3C2Y, 1f, 0.5f)     // top-right
        p.lineTo(w, h - br)
        corner(p, br, w - 2f * br, h - 2f * br, S4C1X, S4C1Y, S4C2X, S4C2Y, 0.5f, 1f) // bot-right
        p.lineTo(bl, h)
        corner(p, bl, 0f, h - 2f * bl, S1C1X, S1C1Y, S1C2X, S1C2Y, 0f, 0.5f)     // bot-left
        p.lineTo(0f, tl)
        corner(p, tl, 0f, 0f, S2C1X, S2C1Y, S2C2X, S2C2Y, 0.5f, 0f)              // top-left
        p.close()
        return p
    }

    /** One corner: control points scaled to a 2r box whose origin is (ox, oy). */
    private fun corner(
        p: Path, r: Float, ox: Float, oy: Float,
        c1x: Float, c1y: Float, c2x: Float, c2y: Float, ex: Float, ey: Float,
    ) {
        // A radius of 0 gives d=0, so the cubic collapses to the corner point and that corner
        // stays square.
        val d = 2f * r
        p.cubicTo(ox + d * c1x, oy + d * c1y, ox + d * c2x, oy + d * c2y, ox + d * ex, oy + d * ey)
    }
}
