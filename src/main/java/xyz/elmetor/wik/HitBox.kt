/*
 * Grows a control's touch target to a minimum square side without changing what is drawn. expand
 * measures the view's natural size, splits the missing room into a rim on each side, adds the rim
 * to the padding (and to fixed sizes and minimums, so the content keeps its room) and insets the
 * background by it: the view gets bigger but paints as before. tuck takes the rim back out of the
 * margins, so the neighbours stay where they were. Rims are kept in a weak map keyed by view;
 * refit redoes them after the content changed size, and rewrap insets a background swapped in
 * after expand.
 */
package xyz.elmetor.wik

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.WeakHashMap

/**
 * Enlarged hit boxes: a view keeps its drawn box and gains an invisible rim that still takes
 * touches. [insetOf] reads the rim back, so measurements can report the drawn box.
 */
object HitBox {

    /** The smallest comfortable touch target side, in dp. */
    private const val MIN_DP = 48

    /** One view's hit box: the wanted side, the rim applied, and what tuck took from the margins. */
    private class Fit(var sidePx: Int) {
        val rim = Rect()
        var tucked = false
        val taken = Rect()
        // The params the margins were taken from; fresh params given later carry none of it.
        var takenFrom: ViewGroup.LayoutParams? = null
    }

    private val fits = WeakHashMap<View, Fit>()

    /** The background wrapper; its own type tells it apart from insets the app draws on purpose. */
    private class Rim(inner: Drawable, r: Rect) : InsetDrawable(inner, r.left, r.top, r.right, r.bottom)

    // Params given at addView replace the ones tuck wrote to, so the margins are taken again once
    // the view is attached.
    private val retuck = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            val fit = fits[v] ?: return
            if (fit.tucked) takeMargins(v, fit)
        }

        override fun onViewDetachedFromWindow(v: View) {}
    }

    /**
     * Grows [v]'s touch target to at least [dp] on each side, centred on what it draws. Calling it
     * again replaces the earlier rim, so repeated passes do not stack.
     */
    fun expand(v: View, dp: Int = MIN_DP) {
        val side = (dp * v.resources.displayMetrics.density + 0.5f).toInt()
        fits.getOrPut(v) { Fit(side) }.sidePx = side
        refit(v)
    }

    /**
     * Takes [v]'s rim out of its margins, so the bigger view overlaps the air around it instead of
     * pushing its neighbours away. Does nothing for a view that was not expanded.
     */
    fun tuck(v: View) {
        val fit = fits[v] ?: return
        if (!fit.tucked) {
            fit.tucked = true
            v.addOnAttachStateChangeListener(retuck)
        }
        takeMargins(v, fit)
    }

    /**
     * Works [v]'s rim out again from its current natural size, after its content changed. Views
     * that were never expanded are left alone.
     */
    fun refit(v: View) {
        val fit = fits[v] ?: return
        // Back to the natural size first, so the measurement below does not include the old rim.
        apply(v, fit, Rect())
        val lp = v.layoutParams
        v.measure(specOf(lp?.width), specOf(lp?.height))
        // An axis that stretches with its parent (match_parent, or 0 with a weight) is sized by the
        // parent, not by its content, so it gets no rim.
        val slackW = if (stretches(lp?.width)) 0 else maxOf(0, fit.sidePx - v.measuredWidth)
        val slackH = if (stretches(lp?.height)) 0 else maxOf(0, fit.sidePx - v.measuredHeight)
        val w = split(slackW, 0)
        val h = split(slackH, 0)
        apply(v, fit, Rect(w[0], h[0], w[1], h[1]))
        if (fit.tucked) takeMargins(v, fit)
    }

    /** Insets [v]'s current background by its rim, after the background was replaced. */
    fun rewrap(v: View) {
        val fit = fits[v] ?: return
        val bg = v.background ?: return
        if (bg is Rim || isZero(fit.rim)) return
        keepingPadding(v) { v.background = Rim(bg, fit.rim) }
    }

    /** [v]'s rim on each side in px; all zero for a view without an enlarged hit box. */
    fun insetOf(v: View): Rect = Rect(fits[v]?.rim ?: Rect())

    /** The drawable under the rim wrapper, or [d] itself when it is not wrapped. */
    fun inner(d: Drawable?): Drawable? = if (d is Rim) d.drawable else d

    /**
     * Splits [slack] px into a start and an end rim: evenly for [lean] 0 (an odd pixel goes to the
     * end), with [lean] px moved from the end to the start otherwise.
     */
    fun split(slack: Int, lean: Int): IntArray {
        val start = (slack / 2 + lean).coerceIn(0, maxOf(0, slack))
        return intArrayOf(start, slack - start)
    }

    // Moves [v] from its present rim to [rim]: padding, minimums and fixed sizes grow by the
    // difference, and the background is wrapped again with the new insets.
    private fun apply(v: View, fit: Fit, rim: Rect) {
        val old = fit.rim
        val dl = rim.left - old.left
        val dt = rim.top - old.top
        val dr = rim.right - old.right
        val db = rim.bottom - old.bottom
        if (dl == 0 && dt == 0 && dr == 0 && db == 0) return
        val pl = v.paddingLeft + dl
        val pt = v.paddingTop + dt
        val pr = v.paddingRight + dr
        val pb = v.paddingBottom + db
        val base = inner(v.background)
        // A background with padding of its own replaces the view's padding, so the padding is
        // written after it.
        v.background = if (base == null || isZero(rim)) base else Rim(base, rim)
        v.setPadding(pl, pt, pr, pb)
        // A minimum that decides the size must grow too, or the rim would eat into the drawn box.
        val dw = dl + dr
        val dh = dt + db
        if (v.minimumWidth > 0) v.minimumWidth += dw
        if (v.minimumHeight > 0) v.minimumHeight += dh
        if (v is TextView) {
            if (v.minWidth > 0) v.minWidth += dw
            if (v.minHeight > 0) v.minHeight += dh
        }
        val lp = v.layoutParams
        if (lp != null && (lp.width > 0 || lp.height > 0)) {
            if (lp.width > 0) lp.width += dw
            if (lp.height > 0) lp.height += dh
            v.layoutParams = lp
        }
        fit.rim.set(rim)
    }

    // Brings the margins to minus the rim, counting only what was already taken from these same
    // params.
    private fun takeMargins(v: View, fit: Fit) {
        if (v.layoutParams == null) {
            v.layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val lp = v.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        if (fit.takenFrom !== lp) fit.taken.setEmpty()
        val dl = fit.rim.left - fit.taken.left
        val dt = fit.rim.top - fit.taken.top
        val dr = fit.rim.right - fit.taken.right
        val db = fit.rim.bottom - fit.taken.bottom
        fit.takenFrom = lp
        fit.taken.set(fit.rim)
        if (dl == 0 && dt == 0 && dr == 0 && db == 0) return
        // Relative margins override left and right at layout, so they are the ones to change.
        if (lp.isMarginRelative) {
            lp.marginStart -= dl
            lp.marginEnd -= dr
        } else {
            lp.leftMargin -= dl
            lp.rightMargin -= dr
        }
        lp.topMargin -= dt
        lp.bottomMargin -= db
        v.layoutParams = lp
    }

    private fun keepingPadding(v: View, change: () -> Unit) {
        val pl = v.paddingLeft; val pt = v.paddingTop; val pr = v.paddingRight; val pb = v.paddingBottom
        change()
        v.setPadding(pl, pt, pr, pb)
    }

    private fun specOf(size: Int?): Int =
        if (size != null && size > 0) View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

    private fun stretches(size: Int?): Boolean = size == ViewGroup.LayoutParams.MATCH_PARENT || size == 0

    private fun isZero(r: Rect): Boolean = r.left == 0 && r.top == 0 && r.right == 0 && r.bottom == 0
}
