/*
 * Estimates the pixel width a view wants without wrapping, recursing through LinearLayouts.
 */
package xyz.elmetor.wik

import android.text.Layout
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

object NaturalWidth {

    fun of(v: View): Int {
        if (v is TextView) {
            val text = v.text
            val paint = v.paint
            val w = Math.ceil(Layout.getDesiredWidth(text, paint).toDouble()).toInt()
            // The width is rounded up, and total padding includes compound drawables.
            return w + v.totalPaddingLeft + v.totalPaddingRight
        }
        if (v is LinearLayout) {
            var sum = 0
            // Horizontal children add side by side, vertical ones take the widest, and GONE ones are skipped.
            for (c in (0 until v.childCount).map { v.getChildAt(it) }) {
                if (c.visibility == View.GONE) continue
                val lp = c.layoutParams as? ViewGroup.MarginLayoutParams
                val cw = of(c) + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
                sum = if (v.orientation == LinearLayout.VERTICAL) maxOf(sum, cw) else sum + cw
            }
            return sum + v.paddingLeft + v.paddingRight
        }
        // Only a fixed positive width counts; MATCH_PARENT and WRAP_CONTENT are negative and give
        // 0.
        return v.layoutParams?.width?.takeIf { it > 0 } ?: 0
    }
}
