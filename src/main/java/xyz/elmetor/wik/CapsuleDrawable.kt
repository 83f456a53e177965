/*
 * Sizes the lit-state indicator and ring from a density-scaled floor and a user share, and puts
 * capsule backgrounds behind views. applyChipCapsules walks a view tree depth-first and calls
 * useCapsule on every tagged view. useCapsule swaps in the background while keeping the view's
 * padding, then hands the view to HitBox.rewrap. CapsuleDrawable paints the stadium itself, filled
 * or stroked; without a colour of its own it follows the host view's state (lit while activated
 * or selected, darker while pressed). The path is rebuilt only when the bounds change.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Region
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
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

/**
 * A stadium (pill) over the whole bounds: filled when [fill], else stroked [strokeDp] wide inside
 * the bounds. A given [color] is painted as is. Without one the capsule takes the chip colours of
 * the current theme and follows the host's state: lit while activated or selected, darker while
 * pressed. With [followShare] the stroke grows with the user's indicator thickness
 * ([DisplayPrefs.indicatorShare] of the shorter side), [strokeDp] being its floor.
 */
class CapsuleDrawable(
    context: Context,
    private val fill: Boolean = true,
    private val color: Int? = null,
    strokeDp: Float = STATUS_FRAME_DP,
    private val followShare: Boolean = false,
) : Drawable() {

    private val app = context.applicationContext
    private val floorPx = strokeDp * context.resources.displayMetrics.density

    // Read once from the theme; a theme change rebuilds the rows and with them their drawables.
    // Lit fills use the dim accent because activeInk keeps lit text readable on exactly that.
    private val restInk: Int
    private val litInk: Int
    init {
        val t = ThemeModule.get()
        restInk = if (fill) t.card2Fill() else t.cardBorder()
        litInk = if (fill) t.ink(R.color.c_accent_dim) else t.litAccent()
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = if (fill) Paint.Style.FILL else Paint.Style.STROKE
    }
    private var alphaScale = 255
    private var lit = false
    private var pressed = false

    // Built at the origin for the current size and stroke; -1 marks it stale.
    private val path = Path()
    private var builtStroke = -1f

    /** Stroke width in px for the current bounds (0 for a filled capsule). */
    private fun strokePx(): Float {
        if (fill) return 0f
        if (!followShare) return floorPx
        val side = minOf(bounds.width(), bounds.height()).toFloat()
        return litIndicatorPx(floorPx, DisplayPrefs.indicatorShare(app), side)
    }

    // A stroke is centred on its path, so the outline is inset by half the width to keep the
    // whole stroke inside the bounds.
    private fun cut() {
        val sw = strokePx()
        if (sw == builtStroke) return
        builtStroke = sw
        path.set(WikShape.capsule(bounds.width() - sw, bounds.height() - sw))
        path.offset(sw / 2f, sw / 2f)
    }

    override fun onBoundsChange(bounds: Rect) {
        builtStroke = -1f
    }

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty) return
        cut()
        var ink = color ?: if (lit) litInk else restInk
        // Only state-following capsules react to a press.
        if (color == null && pressed) ink = ColorUtils.blendARGB(ink, Color.BLACK, PRESS_SHADE)
        paint.color = ink
        paint.alpha = Color.alpha(ink) * alphaScale / 255
        paint.strokeWidth = builtStroke
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.drawPath(path, paint)
        canvas.restoreToCount(save)
    }

    /** Whether ([x], [y]), in the host's coordinates, falls inside the stadium. */
    fun shapeContains(x: Float, y: Float): Boolean {
        if (bounds.isEmpty) return false
        // The full outline, not the stroke-inset one: the enclosure is the whole pill.
        val outline = WikShape.capsule(bounds.width().toFloat(), bounds.height().toFloat())
        outline.offset(bounds.left.toFloat(), bounds.top.toFloat())
        val region = Region()
        region.setPath(outline, Region(bounds))
        return region.contains(x.toInt(), y.toInt())
    }

    override fun isStateful(): Boolean = color == null

    override fun onStateChange(state: IntArray): Boolean {
        if (color != null) return false
        val nowLit = android.R.attr.state_activated in state || android.R.attr.state_selected in state
        val nowPressed = android.R.attr.state_pressed in state
        if (nowLit == lit && nowPressed == pressed) return false
        lit = nowLit; pressed = nowPressed
        invalidateSelf()
        return true
    }

    override fun setAlpha(alpha: Int) {
        alphaScale = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        /** How far a pressed capsule is shaded toward black. */
        const val PRESS_SHADE = 0.15f
    }
}
