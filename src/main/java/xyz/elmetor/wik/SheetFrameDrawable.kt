package xyz.elmetor.wik

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build

/**
 * The Settings bottom sheet's frame: the `WikShape.frame` plate drawn as a background.
 *
 * The fill is a lambda, sampled at draw time, so a theme change is picked up on the
 * next draw.
 */
class SheetFrameDrawable(private val fill: () -> Int) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val outlinePath = Path()

    /** 0..255 alpha applied on top of the fill color's own alpha. */
    private var alphaScale = 255

    /** The popup corner radius, clamped to half the width and to the full height. */
    private fun corner(w: Float, h: Float): Float =
        minOf(ThemeModule.holder.get().popupCornerPx(), minOf(w / 2f, h))

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        val c = fill()
        // Scale the fill color's alpha by alphaScale, keeping its RGB.
        paint.color = c and 0x00FFFFFF or
            ((((c ushr 24) * alphaScale) / 255) shl 24)
        val w = b.width().toFloat()
        val h = b.height().toFloat()
        val radius = corner(w, h)
        val save = canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        canvas.drawPath(WikShape.frame(w, h, radius, radius, 0f, 0f), paint)
        canvas.restoreToCount(save)
    }

    override fun getOutline(outline: Outline) {
        val b = bounds
        if (b.isEmpty) { super.getOutline(outline); return }
        val w = b.width().toFloat()
        val h = b.height().toFloat()
        val radius = corner(w, h)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            outlinePath.set(WikShape.frame(w, h, radius, radius, 0f, 0f))
            outlinePath.offset(b.left.toFloat(), b.top.toFloat())
            outline.setPath(outlinePath)
        } else {
            // Older versions use a round rect extended past the bottom so only the top corners round.
            outline.setRoundRect(b.left, b.top, b.right, b.bottom + radius.toInt() + 1, radius)
        }
        outline.alpha = alphaScale / 255f
    }

    override fun setAlpha(alpha: Int) {
        alphaScale = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
