/*
 * The poster box of a film: the height a poster takes for a given width, from the film's aspect
 * ratio, or 16:9 when the ratio is not known.
 */
package xyz.elmetor.wik

import kotlin.math.roundToInt

object VideoPoster {
    private const val DEFAULT_ASPECT = 16f / 9f

    /** The height of a poster [widthPx] wide, for a film of width/height [aspect] (null: 16:9). */
    fun boxHeight(widthPx: Int, aspect: Float?): Int =
        (widthPx / (aspect?.takeIf { it > 0f } ?: DEFAULT_ASPECT)).roundToInt()
}
