/*
 * Wraps another Drawable and paints it turned by -90°. Intrinsic size and inner bounds swap width
 * and height, and draw() moves the origin to the bottom-left corner before turning.
 */
package xyz.elmetor.wik

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/** A [Drawable] that shows [inner] rotated a quarter-turn (-90°). */
internal class QuarterTurnDrawable(private val inner: Drawable) : Drawable() {

    /** Swapped: the inner art is drawn turned, so its width becomes this drawable's height. */
    override fun getIntrinsicWidth(): Int = inner.intrinsicHeight
    override fun getIntrinsicHeight(): Int = inner.intrinsicWidth

    override fun onBoundsChange(bounds: Rect) {
        // The inner art is laid out upright at the origin with width and height swapped;
        // draw() moves and turns it into place.
        inner.setBounds(0, 0, bounds.height(), bounds.width())
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val save = canvas.save()
        // Translate comes before rotate so the turn pivots about (left, bottom), matching
        // QuarterTurn.point: inner (x, y) lands at (left + y, bottom - x).
        canvas.translate(b.left.toFloat(), b.bottom.toFloat())
        canvas.rotate(-90f)
        inner.draw(canvas)
        // Restoring to the saved count undoes both transforms, so the caller's canvas is unchanged
        // afterwards.
        canvas.restoreToCount(save)
    }

    /** Debug text: the bounds' size and whether the turned inner art fits inside them. */
    fun describe(): String {
        val b = bounds
        // Passes the same swapped sizes that onBoundsChange gives the inner art.
        val drawn = QuarterTurn.inside(b.left, b.top, b.right, b.bottom, b.height(), b.width())
        return "QuarterTurn(deg=-90) ${b.width()}x${b.height()} inside=$drawn"
    }

    override fun setAlpha(alpha: Int) { inner.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { inner.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
