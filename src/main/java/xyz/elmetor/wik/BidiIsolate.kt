/*
 * Sets one fixed direction constant on a view's textDirection; the text content and its gravity
 * are left as they are.
 */
package xyz.elmetor.wik

import android.view.View
import android.widget.TextView

/**
 * Gives a text view first-strong text direction (falling back to LTR), so text
 * that contains RTL script is laid out by its own first strong character.
 */
object BidiIsolate {

    const val DIRECTION = View.TEXT_DIRECTION_FIRST_STRONG_LTR

    fun apply(tv: TextView) {
        tv.textDirection = DIRECTION
    }
}
