/*
 * Sets inset padding on a view so its content clears the system bars without the scroll position
 * jumping. A list that was at its end is scrolled back to that end. Any other view keeps its
 * scroll offset, shifted by the change in top padding. Each change is logged under TAG.
 */
package xyz.elmetor.wik

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

object WikChrome {
    const val TAG = "WikLook"

    // Pads one view under the bars and keeps its scroll position.
    fun padUnderBars(v: View?, top: Int, bottom: Int, left: Int, label: String) {
        if (v == null) return
        // When the padding is unchanged the method returns early, so repeated inset passes never
        // touch scroll or logs.
        if (v.paddingTop == top && v.paddingBottom == bottom && v.paddingLeft == left) return
        val deltaTop = top - v.paddingTop
        if (v is RecyclerView) {
            // Rows may draw into the padding.
            v.clipToPadding = false
            // Asked BEFORE padding moves anything: a view at its bottom has content
            // to stay at the bottom of, a view part-way up the list does not.
            val atBottom = !v.canScrollVertically(1)
            val atTop = !v.canScrollVertically(-1)
            v.setPadding(left, top, v.paddingRight, bottom)
            val count = v.adapter?.itemCount ?: 0
            // A list that was at its bottom (or top) is put back there.
            if (count > 0) when {
                // Bottom is checked before top, so a list short enough to fit (both flags true) is
                // sent to its last item.
                atBottom -> v.scrollToPosition(count - 1)
                atTop -> v.scrollToPosition(0)
            }
            Log.i(TAG, "pad $label top=$top bottom=$bottom left=$left items=$count atTop=$atTop atBottom=$atBottom")
            return
        }
        (v as? ViewGroup)?.clipToPadding = false
        // Keeps the scroll offset, shifted by the change in top padding.
        val y = v.scrollY
        v.setPadding(left, top, v.paddingRight, bottom)
        // Example: scrollY 200 and top padding going from 40 to 100 gives deltaTop 60, so it
        // scrolls to 260. It is posted so it runs after the padding change is handled, and an
        // offset of 0 is left alone.
        if (y > 0) v.post { v.scrollTo(0, (y + deltaTop).coerceAtLeast(0)) }
        Log.i(TAG, "pad $label top=$top bottom=$bottom left=$left scrollY=$y delta=$deltaTop")
    }
}
