/*
 * Lays out a label and an end view side by side when they fit and stacks them otherwise. Each
 * measure pass measures both children unconstrained, chooses an orientation, and rewrites both
 * children's LinearLayout params before LinearLayout does the real measure. Grouped lines under
 * the same parent switch together, using NaturalWidth for every line.
 */
package xyz.elmetor.wik

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

class FactLine(ctx: Context, private val label: TextView, private val end: LinearLayout, private val gap: Int, private val grouped: Boolean = false) : LinearLayout(ctx) {
init {
    addView(label)
    addView(end)
}

private fun natural(v: View) = NaturalWidth.of(v)

/**
 * With label 120, gap 16, end 60 and no padding, the total 196 fits a width of 200 but not 190.
 */
fun naturalFits(width: Int): Boolean =
    natural(label) + gap + natural(end) <= width - paddingLeft - paddingRight

override fun onMeasure(wSpec: Int, hSpec: Int) {
    val avail = MeasureSpec.getSize(wSpec) - paddingLeft - paddingRight
    val free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
    // Measure both sides at their natural width.
    label.measure(free, free)
    end.measure(free, free)
    // Grouped sibling FactLines decide together: they go side by side only if every
    // grouped sibling fits naturally; a lone line decides on its own widths.
    val groupMates = if (grouped) (parent as? ViewGroup)?.let { grp ->
        (0 until grp.childCount)
            .mapNotNull { grp.getChildAt(it) as? FactLine }
            .filter { it.grouped }
    } else null
    // An unspecified width sets no limit, so the line always goes side by side.
    val sideBySide = if (MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED) true
        else if (groupMates != null && groupMates.size > 1) groupMates.all { it.naturalFits(MeasureSpec.getSize(wSpec)) }
        else !(label.measuredWidth + gap + end.measuredWidth > avail)
    val wantOrientation = if (sideBySide) HORIZONTAL else VERTICAL
    if (orientation != wantOrientation) orientation = wantOrientation
    (label.layoutParams as LayoutParams).run { width = if (sideBySide) 0 else LayoutParams.MATCH_PARENT; weight = if (sideBySide) 1f else 0f }
        // Side by side, the end is vertically centred after the gap; stacked, it sits
        // at the end of the line just below the label.
        (end.layoutParams as LayoutParams).run { width = LayoutParams.WRAP_CONTENT; weight = 0f; gravity = if (sideBySide) Gravity.CENTER_VERTICAL else Gravity.END; marginStart = if (sideBySide) gap else 0; topMargin = if (sideBySide) 0 else gap / 5 }
    // The params set above take effect in this pass: side by side, the label's zero width and
    // weight 1 give it the space the end does not use.
    super.onMeasure(wSpec, hSpec)
}

/**
 * This reflects the orientation chosen in the latest onMeasure, so it is meaningful only after
 * measuring.
 */
val sideBySide: Boolean
    get() = orientation == HORIZONTAL
}
