/*
 * Maps points of an upright inner rectangle through a rotation about a box's bottom-left corner,
 * and checks the rotated corners against the box.
 */
package xyz.elmetor.wik

/**
 * Pure geometry for the quarter-turn drawn by [QuarterTurnDrawable], kept apart from the drawable so
 * it can be tested on the JVM.
 */
internal object QuarterTurn {
    const val TURN_DEGREES = -90f

    /**
     * Map one point of the unrotated inner art, rotating by [degrees] about `(left, bottom)`.
     *
     * cos/sin are rounded to whole units: trig at multiples of 90° returns values just off 0 or 1,
     * which would otherwise drift pixel coordinates.
     */
    fun point(left: Int, bottom: Int, x: Int, y: Int, degrees: Float = TURN_DEGREES): IntArray {
        val rad = Math.toRadians(degrees.toDouble())
        val c = Math.round(Math.cos(rad)).toInt()
        val s = Math.round(Math.sin(rad)).toInt()
        // At the default -90°, c is 0 and s is -1, so (x, y) maps to (left + y, bottom - x); the
        // corner (innerW, innerH) lands at (left + innerH, bottom - innerW).
        return intArrayOf(left + x * c - y * s, bottom + x * s + y * c)
    }

    /**
     * True iff every corner of the `innerW × innerH` art, rotated about `(l, b)`, lands inside
     * `[l,t,r,b]`.
     */
    fun inside(
        l: Int,
        t: Int,
        r: Int,
        b: Int,
        innerW: Int,
        innerH: Int,
        degrees: Float = TURN_DEGREES,
    ): Boolean {
        val corners = listOf(intArrayOf(0, 0), intArrayOf(innerW, 0), intArrayOf(0, innerH), intArrayOf(innerW, innerH))
        return corners.all { (x, y) ->
            val p = point(l, b, x, y, degrees)
            // With non-negative sizes at -90°, this holds exactly when innerH fits the box width
            // and innerW fits its height.
            l <= p[0] && p[0] <= r && t <= p[1] && p[1] <= b
        }
    }
}
