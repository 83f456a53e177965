/*
 * Paints a dialog background in three layers: a glow stroke on the full bounds, a vertically
 * graded rounded panel inset by PANEL_INSET_DP, and a thin frame stroke on the panel edge. Colours
 * are read from ThemeModule on each draw. draw and getOutline derive radii from the same
 * panelCorner and cornerAround arguments, so the outline follows the glow's outer corner. Alpha is
 * applied by scaling colours, and the gradient is cached between draws.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build
import kotlin.math.min

internal class DialogFrameDrawable(context: Context) : Drawable() {

    private val density: Float = context.resources.displayMetrics.density
    private val glow  = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val panel = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    // The gradient is baked to a pixel size (a Shader cannot stretch), so it is
    // rebuilt only when the panel is resized or the theme re-points a colour —
    // never per draw.
    private var shaderH = -1f
    private var shaderTop = 0
    private var shaderBottom = 0

    // Reused across getOutline calls.
    private val outlinePath = Path()

    /**
     * For example, a theme corner of 24px on a 100 by 30 panel gives min(24, 15) = 15, so the
     * short ends become fully round.
     */
    private fun panelCorner(w: Float, h: Float): Float =
        min(
            ThemeModule.get().popupCornerPx(),
            min(w, h) / 2f,
        )

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        val theme = ThemeModule.get()

        val w = b.width().toFloat()
        val h = b.height().toFloat()
        // At density 2 the inset is 4px, so 200 by 100 bounds leave a 192 by 92 panel.
        val cornerInset = PANEL_INSET_DP * density
        val pw = w - cornerInset * 2f
        val ph = h - cornerInset * 2f
        // Bounds no wider or taller than twice the inset draw nothing at all, not even the glow.
        if (pw <= 0f || ph <= 0f) return

        val rPanel = panelCorner(pw, ph)
        val save = canvas.save()
        // Paths are built at the origin. The final restoreToCount undoes this translate and the
        // later panel one together.
        canvas.translate(b.left.toFloat(), b.top.toFloat())

        // The glow stroke around the full bounds.
        val glowW = GLOW_DP * density
        glow.color = scaled(theme.ink(R.color.c_logo_glow))
        glow.strokeWidth = glowW
        stroke(canvas, w, h, theme.cornerAround(2f * rPanel, cornerInset), glowW, glow)

        // The panel fill, inset from the bounds, with a vertical gradient.
        canvas.translate(cornerInset, cornerInset)
        // Rebake only when the panel or the theme actually moved.
        val dTop = theme.ink(R.color.c_dialog_bg_top)
        val dBot = theme.ink(R.color.c_dialog_bg)
        // shaderH starts at -1, which no real height equals, so the first draw always bakes. The
        // gradient spans 0 to ph in panel-local coordinates.
        if (ph != shaderH || dTop != shaderTop || dBot != shaderBottom) {
            panel.shader = LinearGradient(0f, 0f, 0f, ph, dTop, dBot, Shader.TileMode.CLAMP)
            shaderH = ph; shaderTop = dTop; shaderBottom = dBot
        }
        // The panel's colour comes from the shader, so alpha goes on the paint here, while glow
        // and frame carry it in their scaled colours.
        panel.alpha = alphaScale
        canvas.drawPath(WikShape.frame(pw, ph, rPanel, rPanel, rPanel, rPanel), panel)

        // The frame stroke on the panel edge.
        val frameW = FRAME_DP * density
        frame.color = scaled(theme.ink(R.color.c_logo_frame))
        frame.strokeWidth = frameW
        stroke(canvas, pw, ph, rPanel, frameW, frame)

        canvas.restoreToCount(save)
    }

    /**
     * Strokes a [w] × [h] rounded frame with an [sw]-wide pen kept inside the rect:
     * the path is inset by [sw]/2, and the corner radius is [outer] less that inset,
     * clamped to half the inset rect's shorter side.
     */
    private fun stroke(canvas: Canvas, w: Float, h: Float, outer: Float, sw: Float, paint: Paint) {
        val iw = w - sw
        val ih = h - sw
        if (iw <= 0f || ih <= 0f) return
        val inset = sw / 2f
        // Example: outer 20 and sw 6 give inset 3 and r = 17, unless half the shorter inset side
        // is smaller.
        val r =
            min(
                outer - inset,
                min(iw, ih) / 2f,
            )
        val save = canvas.save()
        canvas.translate(inset, inset)
        canvas.drawPath(WikShape.frame(iw, ih, r, r, r, r), paint)
        canvas.restoreToCount(save)
    }

    // The outline follows the glow's outer corner; it casts no shadow.
    override fun getOutline(outline: Outline) {
        val b = bounds
        if (b.isEmpty) {
            super.getOutline(outline)
            return
        }
        val inset = PANEL_INSET_DP * density
        val w = b.width().toFloat()
        val h = b.height().toFloat()
        val theme = ThemeModule.get()
        val r = min(
            theme.cornerAround(panelCorner(w - inset * 2f, h - inset * 2f) * 2f, inset),
            min(w, h) / 2f,
        )
        // From Tiramisu on, the outline is the same WikShape.frame path used for drawing; earlier
        // releases get a plain round rect of radius r.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            outlinePath.set(WikShape.frame(w, h, r, r, r, r))
            // The path is built at the origin, so it is shifted to the bounds' position, which
            // setRoundRect receives directly.
            outlinePath.offset(b.left.toFloat(), b.top.toFloat())
            outline.setPath(outlinePath)
        } else {
            outline.setRoundRect(b, r)
        }
        outline.alpha = 0f
    }

    /**
     * At 255, scaled() returns colours unchanged.
     */
    private var alphaScale = 255

    /**
     * Scales the colour's own alpha byte by the drawable's alpha, keeping the RGB
     * bytes. At 255 it returns the colour unchanged.
     */
    private fun scaled(colour: Int): Int {
        if (alphaScale >= 255) return colour
        // ushr keeps the top byte unsigned. For 0x80FFFFFF at alphaScale 128, 128 * 128 / 255 =
        // 64, giving 0x40FFFFFF.
        val scaledA = (colour ushr 24) * alphaScale / 255
        return (scaledA shl 24) or (colour and 0x00FFFFFF)
    }

    override fun setAlpha(alpha: Int) {
        alphaScale = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        glow.colorFilter = colorFilter; panel.colorFilter = colorFilter; frame.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Always translucent, because the rounded corners leave pixels of the bounds unpainted.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        /**
         * Each dp constant is multiplied by the display density before use.
         */
        const val GLOW_DP = 3f           // glow stroke width
        const val FRAME_DP = 1.5f        // frame stroke width
        const val PANEL_INSET_DP = 2f    // inset of the panel from the bounds
    }
}
