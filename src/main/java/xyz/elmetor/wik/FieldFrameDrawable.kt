/*
 * Draws a TextInputLayout's box outline as a stroked WikShape.frame path. onStateChange records
 * focus and invalidates, and draw then reads the host's current stroke widths, error state and
 * colours on every pass, caching nothing but the Paint.
 */
package xyz.elmetor.wik

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import kotlin.math.min

/**
 * The outline stroke of a [TextInputLayout] box: the field's stroke width (normal or focused)
 * and its state colours, with the error colour while an error is shown.
 */
class FieldFrameDrawable(private val host: TextInputLayout) : Drawable() {
    /**
     * Set only by onStateChange, and picks boxStrokeWidthFocused over boxStrokeWidth.
     */
    private var focused = false
    private var paintAlpha = 255
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        val width = (if (focused) host.boxStrokeWidthFocused else host.boxStrokeWidth).toFloat()
        val cs = ContextCompat.getColorStateList(
            host.context, com.google.android.material.R.color.m3_textfield_stroke_color)
        stroke.color = when {
            // While an error is shown the stroke takes the error colour.
            host.error != null -> host.errorCurrentTextColors
            cs != null -> cs.getColorForState(state, cs.defaultColor)
            else       -> host.boxStrokeColor   // fallback when the colour list is missing
        }
        stroke.alpha = stroke.alpha * paintAlpha / 255
        stroke.strokeWidth = width
        val inset = width / 2f              // stroke centred on the path: push inward to avoid clipping
        // Each side loses half a stroke, e.g. a 100-pixel box with a 2-pixel stroke gives w 98,
        // drawn from inset 1.
        val w = b.width() - width
        val h = b.height() - width
        if (w <= 0f || h <= 0f) return
        val cr = ThemeModule.get().controlCornerPx() - inset   // control corner radius, pulled inward
        // Caps the radius at half the shorter side, e.g. w 98 and h 40 cap r at 20.
        val r = min(cr, min(w, h) / 2f)
        // Restoring to n keeps the translation from reaching later drawing on the canvas.
        val n = canvas.save()
        canvas.translate(b.left + inset, b.top + inset)
        canvas.drawPath(WikShape.frame(w, h, r, r, r, r), stroke)
        canvas.restoreToCount(n)
    }

    override fun onStateChange(state: IntArray): Boolean {
        // Returning true on every call reports a change even when focus did not change.
        focused = android.R.attr.state_focused in state
        invalidateSelf()
        return true
    }

    override fun setAlpha(alpha: Int) { paintAlpha = alpha; invalidateSelf() }
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    override fun isStateful() = true
}
