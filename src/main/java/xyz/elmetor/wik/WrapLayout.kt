/*
 * Lays out visible children in rows from left to right, starting a new row when the next child
 * would pass the line limit. onMeasure records, in placement order, each child's offset, its row
 * index and each row's content width. onLayout reads those lists to place children, shifting rows
 * for LINE_END and mirroring them for RTL, so it relies on the most recent onMeasure. The plan
 * helper and onMeasure share opensLine, so both break rows at the same points. singleLineWidthPx
 * separately measures every child with no width limit and caches the result under a hash
 * signature.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup

private typealias Px = Int

/**
 * Flow layout that places children left to right and wraps onto a new line
 * when the next child would exceed the available (or capped) line width.
 */
class WrapLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ViewGroup(context, attrs, defStyle) {

    /** >0 caps one line's width in px, padding included; 0 uses the available width. */
    var maxLineWidthPx: Px = 0
        set(v) { val c = v.coerceAtLeast(0); capFromRefit = false; if (field != c) { field = c; requestLayout() } }

    /** Horizontal gap between siblings on a line. */
    var hGapPx: Px = 0
        set(v) { if (field != v) { field = v; requestLayout() } }

    /** Vertical gap between lines. */
    var vGapPx: Px = 0
        set(v) { if (field != v) { field = v; requestLayout() } }

    /** LINE_START or LINE_END: which side each line is aligned to. */
    var lineAlign: Int = LINE_START
        set(v) {
            // Only LINE_START (0) and LINE_END (1) are accepted; any other value throws
            // IllegalArgumentException before the field changes.
            require(v == 0 || v == 1) { "WrapLayout.lineAlign: $v" }
            if (field != v) { field = v; requestLayout() }
        }


    /**
     * These are parallel lists indexed by placement order and cleared on every measure pass; xs
     * and ys already include padding and the child's leading margin.
     */
    private val placed = ArrayList<View>()
    private val xs = ArrayList<Px>()
    private val ys = ArrayList<Px>()
    private val lineOf = ArrayList<Int>()     // placed-index -> line number
    private val lineWs = ArrayList<Px>()    // line number -> children width
    // Whether maxLineWidthPx holds a width a refit adopted rather than a cap a caller set.
    private var capFromRefit = false

    override fun generateDefaultLayoutParams() = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    override fun generateLayoutParams(attrs: AttributeSet?) = MarginLayoutParams(context, attrs)
    override fun generateLayoutParams(p: LayoutParams) = MarginLayoutParams(p)
    override fun checkLayoutParams(p: LayoutParams) = p is MarginLayoutParams

    override fun onMeasure(ws: Int, hs: Int) {
        val wMode = MeasureSpec.getMode(ws)
        // With an UNSPECIFIED width the parent sets no wrap limit, so only a positive
        // maxLineWidthPx can force a line break.
        val avail = if (wMode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else (MeasureSpec.getSize(ws) - paddingLeft - paddingRight).coerceAtLeast(0)
        // Min with maxLineWidthPx so no line exceeds the configured cap.
        val limit = limitOf(avail, maxLineWidthPx, paddingLeft + paddingRight)

        placed.clear(); xs.clear(); ys.clear(); lineOf.clear(); lineWs.clear()
        // x is the current line's content width without padding, y is the top of the current line,
        // and usedW is the widest line so far.
        var x = 0; var y = 0; var lineH = 0; var usedW = 0

        for (i in 0 until childCount) {
            val c = getChildAt(i); if (c.visibility == GONE) continue
            // Children get the parent's full spec, so a child can measure wider than the limit;
            // opensLine needs x > 0, so such a child still starts at the beginning of a line and
            // stays alone on it.
            measureChildWithMargins(c, ws, 0, hs, 0)
            val lp = c.layoutParams as MarginLayoutParams
            val w = c.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = c.measuredHeight + lp.topMargin + lp.bottomMargin

            // With limit 100, gap 8, x 60 and w 40, the total is 60 + 8 + 40 = 108 > 100, so the
            // line is closed at width 60 and the child moves down by lineH + vGapPx.
            if (opensLine(x, hGapPx, w, limit)) {
                lineWs.add(x)       // close the current line's width
                x = 0; y += lineH + vGapPx; lineH = 0
            }
            // The gap is added only between siblings, never before the first child of a line.
            if (x > 0) x += hGapPx
            placed.add(c); lineOf.add(lineWs.size)
            xs.add(paddingLeft + x + lp.leftMargin)
            ys.add(paddingTop + y + lp.topMargin)
            x += w; lineH = maxOf(lineH, h); usedW = maxOf(usedW, x)
        }
        // Only non-empty child sets push a line width (no ghost 0-width line for an empty group).
        if (placed.isNotEmpty()) lineWs.add(x)
        // y is the top of the last line, so adding lineH gives the content height; an empty group
        // measures as padding only.
        val totalH = paddingTop + y + lineH + paddingBottom
        setMeasuredDimension(
            resolveSize(paddingLeft + usedW + paddingRight, ws),
            resolveSize(totalH, hs)
        )
        // Both dimensions are pinned but the content needs a different height: adopt the
        // given width as the line cap so the next pass wraps against it, unless a caller set the cap.
        if (wMode == MeasureSpec.EXACTLY &&
            MeasureSpec.getMode(hs) == MeasureSpec.EXACTLY &&
            totalH != MeasureSpec.getSize(hs)
        ) {
            val delivered = MeasureSpec.getSize(ws)
            // Checking against the current value stops a second refit request once the width has
            // been adopted; since the cap includes padding, limitOf subtracts the padding again on
            // the next pass.
            if (delivered > 0 && delivered != maxLineWidthPx && (maxLineWidthPx <= 0 || capFromRefit)) {
                maxLineWidthPx = delivered   // setter's requestLayout -> one more pass
                capFromRefit = true
                Log.i("WikLook", "wrap refit width=${delivered}px need=${totalH}px pinned=${MeasureSpec.getSize(hs)}px")
            }
        }

    }

    private var naturalSig = 0
    private var naturalPx = -1

    /** Uncapped single-line width of all visible children, gaps and padding included.
     *
     *  The result is memoized on a signature of the gap, the padding and each
     *  child's id, visibility, layout size, minimum width and margins; state
     *  outside that signature can be folded in through [extraKey].
     */
    fun singleLineWidthPx(extraKey: Int = 0): Int {
        // The signature is a base-31 rolling hash that wraps around on Int overflow; an equal
        // signature returns the cached width without measuring.
        var sig = (527 + extraKey).times(31).plus(hGapPx).times(31).plus(paddingLeft).times(31)
            .plus(paddingRight)
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            val lp = c.layoutParams
            sig = sig.times(31).plus(c.id).times(31).plus(c.visibility).times(31).plus(lp?.width ?: 0)
                .times(31).plus(lp?.height ?: 0).times(31).plus(c.minimumWidth)
            // Multiplying the right margin by 7 keeps two children with swapped left and right
            // margins from giving the same signature.
            if (lp is MarginLayoutParams) sig = sig.times(31).plus(lp.leftMargin).plus(lp.rightMargin * 7)
        }
        // naturalPx starts at -1, so the first call always measures.
        if (naturalPx >= 0 && sig == naturalSig) return naturalPx
        val ws = ArrayList<Int>()
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            val lp = c.layoutParams
            // Each child is measured against an UNSPECIFIED spec so it reports its natural width;
            // this replaces the measured size set in onMeasure until the next measure pass.
            c.measure(
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp?.width ?: LayoutParams.WRAP_CONTENT),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp?.height ?: LayoutParams.WRAP_CONTENT)
            )
            // The stored width is the measured width plus the left and right margins.
            ws.add((lp as? MarginLayoutParams).let { (it?.leftMargin ?: 0) + (it?.rightMargin ?: 0) }.plus(c.measuredWidth))
        }
        val r = naturalOf(ws.toIntArray(), hGapPx, paddingLeft + paddingRight)
        naturalSig = sig; naturalPx = r
        // This counter goes up only on uncached passes.
        naturalMeasures++
        return r
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // avail is the width left for content between the left and right padding.
        val w = r - l; val avail = w - paddingLeft - paddingRight
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        for (i in placed.indices) {
            val c = placed[i]
            // With LINE_END, avail 300 and a line width of 220, the shift is 80; a line wider than
            // avail gets no shift.
            val shift = if (lineAlign == LINE_END) (avail - lineWs[lineOf[i]]).coerceAtLeast(0) else 0
            if (!rtl) {
                val cl = xs[i] + shift
                c.layout(cl, ys[i], cl + c.measuredWidth, ys[i] + c.measuredHeight)
            } else {
                // Mirror each child's position: children walk right-to-left from the right padding.
                val lp = c.layoutParams as MarginLayoutParams
                // With w 400, paddings 10 and 10, leftMargin 4, rightMargin 6 and xs 14 (offset
                // 0), right = 400 - 10 - 0 - 0 - 6 = 384, so the first child ends just inside the
                // right padding and margin.
                val right = w - paddingRight - (xs[i] - paddingLeft - lp.leftMargin) - shift - lp.rightMargin
                c.layout(right - c.measuredWidth, ys[i], right, ys[i] + c.measuredHeight)
            }
        }
    }

    companion object {
        const val LINE_START = 0
        const val LINE_END = 1

        /** Number of uncached measure passes run by singleLineWidthPx. */
        @JvmStatic
        var naturalMeasures = 0

        /** Width of one line holding all widths with gaps between them, plus padding. */
        fun naturalOf(widths: IntArray, gap: Px, padding: Px): Px {
            // With no widths, only the padding is returned.
            if (widths.isEmpty()) return padding
            var x = 0
            for ((i, w) in widths.withIndex()) {
                if (i > 0) x += gap
                x += w
            }
            return x + padding
        }

        /** Smaller of the spec limit and maxLineWidthPx minus padding; maxLineWidthPx <= 0 means no cap. */
        fun limitOf(specLimit: Px, maxLineWidthPx: Px, padding: Px): Px =
            if (maxLineWidthPx <= 0) specLimit
            else minOf(specLimit, (maxLineWidthPx - padding).coerceAtLeast(0))

        /** Returns [line count, widest line] for the given widths wrapped at limit. */
        fun plan(widths: IntArray, gap: Px, limit: Px): IntArray {
            // An empty input gives zero lines and width 0.
            if (widths.isEmpty()) return intArrayOf(0, 0)
            // Any non-empty input takes at least one line.
            var lines = 1
            var used = 0
            var x = 0
            for (wi in widths) {
                if (opensLine(x, gap, wi, limit)) {
                    lines++
                    x = 0
                }
                if (x > 0) x += gap
                x += wi
                // used is the widest line, with gaps counted and padding left out.
                if (x > used) used = x
            }
            return intArrayOf(lines, used)
        }

        /** Whether a child of width w must start a new line after x px of content; shared with onMeasure. */
        fun opensLine(x: Px, gap: Px, w: Px, limit: Px): Boolean =
            x > 0 && x + gap + w > limit
    }
}
