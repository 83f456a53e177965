/*
 * Draws a rounded rail plate using the current theme's colors, read from ThemeModule on every
 * draw. The frame is filled first; the border is then drawn on a path inset by half its stroke
 * width, so the whole stroke falls inside the bounds. Alpha set on the drawable scales each
 * color's own alpha, and a color filter applies to both paints.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * A rail plate: a filled frame with a border, the border switching to the accent and a wider
 * stroke when [hover] is set.
 */
class RailPlate(context: Context, private val hover: Boolean) : Drawable() {

  private val density = context.resources.displayMetrics.density
  private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
  /**
   * 255 leaves colors as they are; lower values scale their alpha in scaled.
   */
  private var alphaScale = 255

  override fun draw(canvas: Canvas) {
    val b = bounds
    if (b.isEmpty) return
    val m = ThemeModule.get()
    val u = if (hover) 1.5f else 1f  // rest stroke 1dp, strong 1.5dp
    // Colors are read on each draw, so a theme change shows on the next invalidation.
    fill.color = scaled(m.card2Fill())
    stroke.color = scaled(if (hover) m.litAccent() else m.cardBorder())
    stroke.strokeWidth = u * density
    val w = b.width().toFloat()
    val hgt = b.height().toFloat()
    val ry = RailLayout.bandCornerPx(w, hgt)
    val save = canvas.save()
    canvas.translate(b.left.toFloat(), b.top.toFloat())
    canvas.drawPath(WikShape.frame(w, hgt, ry, ry, ry, ry), fill)
    // inset the stroke by half its width so it stays inside the bounds
    val inset = u * density
    val sw = w - inset
    val sh = hgt - inset
    if (sw > 0f && sh > 0f) {
      // The corner radius shrinks with the inset so the border follows the filled frame's curve.
      val ir = ry - inset / 2f
      canvas.translate(inset / 2f, inset / 2f)
      canvas.drawPath(WikShape.frame(sw, sh, ir, ir, ir, ir), stroke)
    }
    canvas.restoreToCount(save)
  }

  /**
   * Only the alpha byte is scaled. For example, color alpha 255 with alphaScale 128 becomes
   * 255*128/255 = 128, while the RGB bits are kept.
   */
  private fun scaled(c: Int) =
      if (alphaScale >= 255) c else (c ushr 24) * alphaScale / 255 shl 24 or (c and 0x00FFFFFF)

  override fun setAlpha(alpha: Int) {
    // Values outside 0..255 are clamped before use.
    alphaScale = alpha.coerceIn(0, 255)
    invalidateSelf()
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    fill.colorFilter = colorFilter
    stroke.colorFilter = colorFilter
    invalidateSelf()
  }

  /**
   * Always reports translucent, since the corners stay uncovered and alpha can be scaled.
   */
  @Suppress("DEPRECATION")
  override fun getOpacity() = PixelFormat.TRANSLUCENT
}
