/*
 * Sizes the lit-state indicator and ring from a density-scaled floor and a user share, and puts
 * capsule backgrounds behind views. applyChipCapsules walks a view tree depth-first and calls
 * useCapsule on every tagged view. useCapsule swaps in the background while keeping the view's
 * padding, then hands the view to HitBox.rewrap.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import kotlin.math.ceil
import kotlin.math.max

// Views carrying this tag get a capsule background from applyChipCapsules.
const val CHIP_TAG = "wik_chip"

// Stroke width of the status frame in dp; also the floor for the lit indicator.
const val STATUS_FRAME_DP = 1.25f

const val NAV_TAB_INSET_DP = 3f

// Lit indicator thickness: a share of the tab's side, never thinner than the floor.
fun litIndicatorPx(floorPx: Float, share: Float, sidePx: Float): Float = maxOf(floorPx, share * sidePx)

// Inset for the lit tab's art; zero unless the tab is lit and the active style is filled.
fun litArtInsetPx(context: Context, sidePx: Int, lit: Boolean): Int =
    if (lit && ThemeModule.get().activeFilled()) {
        val floor = STATUS_FRAME_DP * context.resources.displayMetrics.density
        // With density 2 the floor is 2.5 px. A share of 0.1 on a 48 px side gives 4.8, which ceil
        // rounds up to 5.
        ceil(litIndicatorPx(floor, DisplayPrefs.indicatorShare(context.applicationContext), sidePx.toFloat())).toInt()
    } else 0

// Ring width around a lit item, capped at half the row gap so neighbouring rings stay apart.
fun litRingPx(context: Context, sidePx: Int, rowGapPx: Int): Int {
    val floor = STATUS_FRAME_DP * context.resources.displayMetrics.density
    val share = DisplayPrefs.indicatorShare(context.applicationContext)
    // Example: with a 2.5 px floor, a 48 px side and share 0.1, the ring is 48*0.1/0.8 = 6. A 10
    // px row gap caps it at 5, and the outer max still gives 1 px when the gap is 0 or 1.
    return max(1, minOf(
        ceil(maxOf(floor, sidePx * share / (1f - share * 2f))).toInt(),
        rowGapPx / 2))
}

fun statusFrame(context: Context, color: Int): CapsuleDrawable =
    CapsuleDrawable(context, fill = false, color, STATUS_FRAME_DP, true)

fun View.useCapsule() {
    // Returns early when a capsule is already in place, so repeated passes do not stack
    // backgrounds.
    if (HitBox.inner(background) is CapsuleDrawable) return
    val pl = paddingLeft; val pt = paddingTop; val pr = paddingRight; val pb = paddingBottom
    // Assigning a background can replace the padding with the drawable's own, so the saved values
    // are put back right after.
    background = CapsuleDrawable(context)
    setPadding(pl, pt, pr, pb)
    HitBox.rewrap(this)
}

fun applyChipCapsules(root: View) {
    var swapped = 0
    // Match by tag, not by view type.
    fun walk(view: View) {
        if (view.tag == CHIP_TAG) { view.useCapsule(); swapped++ }
        if (view is ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
    }
    walk(root)
    Log.i("WikLook", "chips swapped=$swapped screen=${root.context.javaClass.simpleName}")
}
