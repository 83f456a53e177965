/*
 * Turns a drag position near the top or bottom edge into a per-frame scroll step. [depth] maps the
 * pointer position to a signed depth, and [step] turns that depth and the hold time into pixels.
 * Both functions are pure, so callers keep their own hold-time clock.
 */
package xyz.elmetor.wik

/**
 * Auto-scroll math for a drag held near the top or bottom edge: the
 * speed grows with how deep into the edge zone the pointer sits and
 * with how long it has stayed there, reaching full strength after
 * [RAMP_MS].
 *
 * Units: depths are zone fractions in -1..1, steps are pixels per
 * frame, times are ms.
 */
object EdgeScroll {
    /**
     * Cap in density units; [step] takes its cap already in pixels.
     */
    const val MAX_DP_PER_FRAME: Float = 20f

    /** Hold time until the scroll reaches full speed. */
    const val RAMP_MS: Long = 2000L

    /** Length of one 60 Hz frame, the reference for [step]. */
    const val FRAME_MS: Float = 16.666666f

    /**
     * Signed drag depth into the edge zones: -1 (top edge) .. 0 (outside
     * the zones) .. +1 (bottom edge). A zone is at most a third of [extent].
     */
    fun depth(pos: Float, extent: Float, zone: Float): Float {
        if (extent <= 0f || zone <= 0f) return 0f
        // Example: extent 900 and zone 400 give z = 300, so pos 150 yields -(150 / 300) = -0.5,
        // while pos 900 or beyond yields +1. A position past either end is clamped to the full
        // depth.
        val z = minOf(zone, extent / 3f)
        return when {
            pos < z -> -minOf(1f, (z - pos) / z)
            pos > extent - z -> minOf(1f, (pos - (extent - z)) / z)
            else -> 0f
        }
    }

    /**
     * Signed pixel step for one frame: zero outside the zones, otherwise at
     * least one pixel, eased out by depth, eased in by hold time and scaled
     * to the frame length.
     */
    fun step(
        depth: Float,
        maxPxPerFrame: Float,
        heldMs: Long,
        frameMs: Float,
    ): Float {
        if (depth == 0f || maxPxPerFrame <= 0f) return 0f
        val sign = if (depth < 0f) -1f else 1f
        // shaped runs from -1 at the zone's inner border to 0 at the edge, so 1 + shaped^5 climbs
        // steeply toward 1. For example, depth 0.5 gives 1 - 0.03125 = 0.96875.
        val shaped = minOf(1f, kotlin.math.abs(depth)) - 1f
        val rampT = (heldMs.coerceAtLeast(0L).toFloat() / RAMP_MS.toFloat()).coerceAtMost(1f)
        // Held 1000 ms gives 0.5^5 = 0.03125, so max 20 and depth 0.5 give about 0.6 px. The floor
        // below raises that to 1 px.
        val ramp = rampT * rampT * rampT * rampT * rampT
        val cubicInverse = 1f + shaped * shaped * shaped * shaped * shaped
        val speed = maxPxPerFrame * cubicInverse * ramp
        // A 33.3 ms frame doubles the step. A non-positive frameMs falls back to the 60 Hz frame.
        val scaledSpeed = speed * ((if (frameMs > 0f) frameMs else FRAME_MS) / FRAME_MS)
        return sign * (if (scaledSpeed < 1f) 1f else scaledSpeed)
    }
}
