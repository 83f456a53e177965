/*
 * Draws a card background whose path is rebuilt lazily whenever the bounds or the theme's corner
 * radius change. It reports the same shape as the view outline, so clipping matches the drawing. A
 * bounds change resets the cached radius, and both draw and getOutline call cut. When the radius
 * moves after the first build, draw invalidates the host view's outline. useCard and
 * applyCardDrawables install the drawable on views tagged CARD_TAG.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup

// Card background: a rounded frame filled with the theme's card colour, also
// serving as the view's outline.
class CardDrawable(context: Context) : Drawable() {

    /**
     * -1 marks the path as not yet built for the current bounds.
     */
    private var radius = -1f
    private val path = Path()
    private val outlinePath = Path()

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val rect = RectF()
    private var alphaScale = 255

    override fun onBoundsChange(bounds: Rect) {
        rect.set(bounds)
        radius = -1f  // force the next cut() to rebuild the path
    }

    // Rebuilds the path when the corner radius changed; true if it did.
    private fun cut(): Boolean {
        // Clamped to half the shorter side: a 100x40 card with a 32 px theme radius gets 20.
        val target = minOf(ThemeModule.get().cardCornerPx(), minOf(rect.width(), rect.height()) / 2f)
        if (target == radius) return false
        radius = target
        // The path is built from (0,0), so draw translates it and getOutline offsets it to the
        // bounds origin.
        path.set(WikShape.frame(rect.width(), rect.height(), target, target, target, target))
        return true
    }

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty) return
        fill.color = ThemeModule.get().cardFill()
        // Scales the colour's own alpha by the setAlpha value: a colour alpha of 200 with
        // alphaScale 128 draws at 100.
        fill.alpha = Color.alpha(fill.color) * alphaScale / 255
        // The first build needs no outline invalidation. Later radius changes do, or the view
        // would keep clipping to the old corners.
        val firstCut = radius < 0f
        if (cut() && !firstCut) {
            (callback as? View)?.invalidateOutline()
            Log.i("WikLook", "card corner moved px=$radius")
        }
        val save = canvas.save()
        canvas.translate(rect.left, rect.top)
        canvas.drawPath(path, fill)
        canvas.restoreToCount(save)
    }

    override fun getOutline(outline: Outline) {
        if (bounds.isEmpty) { super.getOutline(outline); return }
        cut()
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the outline follows the drawn path; earlier versions get a round rect.
            outlinePath.set(path)
            outlinePath.offset(bounds.left.toFloat(), bounds.top.toFloat())
            outline.setPath(outlinePath)
        } else outline.setRoundRect(bounds, radius)
        // Outline alpha follows setAlpha, so the outline-based shadow fades with the card.
        outline.alpha = alphaScale / 255f
    }

    override fun setAlpha(alpha: Int) {
        alphaScale = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun setColorFilter(colorFilter: ColorFilter?) { fill.colorFilter = colorFilter; invalidateSelf() }
}

const val CARD_TAG = "wik_card"

// Puts a CardDrawable behind the view, keeping its padding, and clips the view to the card's outline.
fun View.useCard() {
    // Only the background's class is checked, so a second call leaves the existing card and its
    // state in place.
    if (background is CardDrawable) return
    val pl = paddingLeft; val pt = paddingTop; val pr = paddingRight; val pb = paddingBottom
    background = CardDrawable(context)
    setPadding(pl, pt, pr, pb)
    // Clipping uses getOutline, so children are cut to the same rounded corners the card draws.
    clipToOutline = true
}

// Applies useCard to every view in the tree tagged with CARD_TAG.
fun applyCardDrawables(root: View) {
    var swapped = 0
    fun walk(view: View) {
        if (view.tag == CARD_TAG) { view.useCard(); swapped++ }
        if (view is ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
    }
    walk(root)
    Log.i("WikLook", "cards swapped=$swapped screen=${root.context.javaClass.simpleName}")
}
