/*
 * Draws a count badge as a filled capsule with its label centred, pinned to the bottom-right of a
 * square at the left of its bounds. Height comes from sizePx and width from widthAt, which sets
 * the text size as a side effect while measuring, so draw calls it again before drawing the text.
 * The capsule path is built once at construction, and count and scale are fixed, so a new count
 * needs a new instance.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * A count badge: a filled capsule holding the count label, drawn at the bottom-right corner of a
 * square of [squarePx] pixels at the left of its bounds, sized from that square and [scale].
 */
class CountBadgeDrawable(
    context: Context,
    count: Int,
    private val squarePx: Int,
    private val scale: Float = 1f,
) : Drawable() {

    private val density = context.resources.displayMetrics.density
    private val text = UnreadBadge.label(count)
    private val textShare = UnreadBadge.textScale(text) * 0.62f

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ThemeModule.get().ink(R.color.c_badge)
    }
    // The text colour is computed for the fill colour so the count stays readable.
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ThemeModule.get().inkOn(fill.color); textAlign = Paint.Align.CENTER
        WikFonts.paint(this, context, true)
    }
    // The capsule path is built at the origin; only the translation is per-draw.
    private val pill = RectF()
    /**
     * This must stay below ink, text, textShare and density, because widthPx reads all of them
     * during construction.
     */
    private val pillPath = WikShape.capsule(widthPx(), sizePx())

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (squarePx <= 0 || b.height() <= 0) return
        val px = sizePx()
        pill.set(
            b.left + squarePx - widthAt(px),
            b.bottom - px,
            b.left + squarePx.toFloat(),
            b.bottom.toFloat(),
        )
        val save = canvas.save()
        canvas.translate(pill.left, pill.top)
        canvas.drawPath(pillPath, fill)
        canvas.restoreToCount(save)
        // Centre the text block vertically on the capsule, not its baseline.
        val fm = ink.fontMetrics
        canvas.drawText(text, pill.centerX(), pill.centerY() - (fm.ascent + fm.descent) / 2f, ink)
    }

    /** The badge's height in pixels. */
    private fun sizePx() = maxOf(squarePx * 0.46f, 11f * density) * scale
    private fun widthAt(h: Float): Float {
        ink.textSize = h * textShare
        // The badge is never narrower than it is tall, so a short label gives a circle; longer
        // labels get 2 dp of padding per side at scale 1.
        return maxOf(h, ink.measureText(text) + 4f * density * scale)
    }

    /** The badge's width in pixels. */
    fun widthPx(): Float = widthAt(sizePx())

    override fun setAlpha(alpha: Int) { fill.alpha = alpha; ink.alpha = alpha }
    /**
     * Only the fill takes the filter; the label keeps the colour computed for the fill.
     */
    override fun setColorFilter(cf: ColorFilter?) { fill.setColorFilter(cf) }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
