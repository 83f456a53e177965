/*
 * A horizontal row that either shows an inline text beside a column of texts or falls back to a
 * stacked text inside that column, depending on the width offered. bind records the views and
 * starts in the inline state. Each measure pass checks whether every sibling TrailRow with an
 * inline text fits, sets visibility on all of them together, and then measures as a normal
 * LinearLayout.
 */
package xyz.elmetor.wik

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/** Trailing-key row: the inline text sits on the same row as the column's texts for as
 *  long as they fit the width; otherwise the stacked text is shown instead.
 *  [onMeasure] shows whichever fits this width, and sibling rows in one parent switch
 *  together. */
internal class TrailRow(ctx: Context) : LinearLayout(ctx) {
    private var col: LinearLayout? = null
    private var inline: TextView? = null
    private var stacked: TextView? = null
    private var chevron: View? = null

    fun bind(col: LinearLayout, inline: TextView?, stacked: TextView?, chevron: View?) {
        this.col = col
        this.inline = inline
        this.stacked = stacked
        this.chevron = chevron
        show(true)
    }

    /** Width [tv] needs, as [NaturalWidth] measures it. */
    private fun natural(tv: TextView): Int = NaturalWidth.of(tv)

    /**
     * Without a bound column or inline text, the row always counts as fitting. For example, with a
     * widest text of 180, an inline text of 60, a chevron of 24 and padding of 16+16 in a width of
     * 300: 264 ≤ 268, so it fits.
     */
    fun fitsAt(width: Int): Boolean {
        // The widest visible text of the column (the stacked one excluded), the inline text
        // and the chevron's fixed width must fit the width inside the padding.
        val c = col ?: return true
        val k = inline ?: return true
        var need = 0
        for (i in 0 until c.childCount) {
            val ch = c.getChildAt(i)
            // The stacked text is skipped because it is the alternative being decided, and gone
            // children take no space.
            if (ch === stacked || ch.visibility == GONE) continue
            if (ch is TextView) need = maxOf(need, natural(ch))
        }
        // The chevron counts only when its layout width is a fixed positive size. WRAP_CONTENT and
        // MATCH_PARENT are negative constants, so they add 0.
        return need + natural(k) + (chevron?.layoutParams?.width?.takeIf { it > 0 } ?: 0) <= (width - paddingLeft - paddingRight)
    }

    /** Sibling trailing rows in the same parent that have an inline text; rows only
     *  switch between inline and stacked together. */
    private fun group(): List<TrailRow> {
        val p = parent as? ViewGroup ?: return listOf(this)
        return (0 until p.childCount)
            .mapNotNull { p.getChildAt(it) as? TrailRow }
            .filter { it.inline != null }
    }

    private fun show(side: Boolean) {
        inline?.visibility = if (side) VISIBLE else GONE
        stacked?.visibility = if (side) GONE else VISIBLE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (inline != null) {
            // An UNSPECIFIED width sets no limit, so the inline text is shown.
            val w = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) true
                else {
                    val width = MeasureSpec.getSize(widthMeasureSpec)
                    group().all { it.fitsAt(width) }
                }
            // Visibility is set before super.onMeasure, so the measure reflects the chosen layout.
            show(w)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /** Whether the inline text is showing after the last measure. */
    val sideBySide: Boolean get() = inline?.visibility == VISIBLE
}
