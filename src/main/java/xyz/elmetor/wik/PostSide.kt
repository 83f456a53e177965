/*
 * Decides bubble placement: own posts go to the end and others to the start, and the tail is on
 * the right when atEnd and rtl differ, as with an end tail in LTR.
 */
package xyz.elmetor.wik

import android.view.Gravity

/**
 * The bubble-edge decisions:
 * - [gravity] puts own posts at the end and others at the start.
 * - [tailRight] compares the authored end against the layout direction.
 */
object PostSide {
    const val MINE_END_IN_PORTRAIT = true

    fun gravity(mine: Boolean, landscape: Boolean): Int = if (mine && MINE_END_IN_PORTRAIT) Gravity.END else Gravity.START

    fun tailRight(atEnd: Boolean, rtl: Boolean): Boolean = atEnd != rtl
}
