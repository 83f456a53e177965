/*
 * Draws a loading indicator whose colours are read from ThemeModule on every draw, so theme
 * changes appear on the next redraw. Each draw fills a rounded backdrop, then strokes an arc on an
 * oval inset within the bounds. When animated, the arc's start and length come from the phase
 * callback, so the owner must invalidate the drawable for it to move. setAlpha scales both paints'
 * alpha and leaves RGB alone.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max

/**
 * Loading ring: a dimmed rounded backdrop with an accent-coloured arc on top.
 *  - [animated], driven by [phase] (0..1): an arc that sweeps around the ring while its
 *    length grows and shrinks.
 *  - static, [phase] ignored: a full ring.
 * The arc colour is `readableOn(litAccent(), pageBg, GRAPHIC)`; the backdrop is the page
 * background's RGB at a fixed partial alpha.
 */
class RoomLoadRing(
    context: Context,
    private val animated: Boolean,
    private val phase: () -> Float,
) : Drawable() {

    private val density = context.resources.displayMetrics.density
    private val dim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val oval = RectF()
    private var alphaScale = 255

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // Empty bounds draw nothing.
        if (bounds.isEmpty) return
        val theme = ThemeModule.get()
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        val side = minOf(w, h)
        val pageBg = theme.pageBg()
        // Keeps the page background's RGB and replaces its alpha with 0x8C, which is 140 of 255.
        dim.setColor(scaled(pageBg and 0x00FFFFFF or 0x8C000000.toInt()))
        val tailColor = theme.readableOn(theme.litAccent(), pageBg, ThemeModule.InkKind.GRAPHIC)
        arc.color = scaled(tailColor)
        // Stroke width: 9% of the shorter side, at least 2dp.
        val strokePx = max(2f * density, side * 0.09f)
        arc.strokeWidth = strokePx
        // Saved so the translate does not affect later drawing on this canvas.
        val state = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Backdrop: the app's frame shape with all corner radii at half the shorter side.
        val radius = side / 2f
        canvas.drawPath(WikShape.frame(w, h, radius, radius, radius, radius), dim)
        // The arc is inset by half its stroke plus 1dp so it stays inside the bounds.
        val inset = strokePx / 2f + density
        oval.set(inset, inset, w - inset, h - inset)
        if (animated) {
            val p = phase().coerceIn(0f, 1f)
            // Sweep length oscillates between 72° and 180° once per revolution.
            val sweep = 72f + (0.5f - 0.5f * cos(2 * PI * p).toFloat()) * 108f
            // Android angles run clockwise from three o'clock, so -90° starts at the top, and the
            // start advances one full turn as p goes from 0 to 1.
            canvas.drawArc(oval, -90f + 360f * p, sweep, false, arc)
        } else {
            canvas.drawArc(oval, 0f, 360f, false, arc)
        }
        canvas.restoreToCount(state)
    }

    // Fades the colour's alpha by [alphaScale] and leaves the RGB untouched.
    private fun scaled(color: Int): Int =
        if (alphaScale >= 255) color
        else (color ushr 24) * alphaScale / 255 shl 24 or (color and 0x00FFFFFF)

    override fun setAlpha(alpha: Int) { alphaScale = alpha.coerceIn(0, 255); invalidateSelf() }
    /**
     * Both paints get the filter so backdrop and arc tint together.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) { dim.colorFilter = colorFilter; arc.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
