/*
 * Paints one post's background and keeps it in step with its layout. onBoundsChange builds the
 * frame path, the inset stroke path and the bevel gradient in local coordinates. draw reads the
 * header and footer positions from the two lambdas on every pass and calls cutBands only when they
 * differ from the cached pair. It then paints, in order, the fill, the strip bands, the decor
 * patterns, the shine and the stroke, each over the last. decorLanded and any bounds change clear
 * the cache so the bands and decor shaders are cut again on the next draw.
 */
package xyz.elmetor.wik

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import kotlin.math.min

/**
 * The single background of one post: a [WikShape] frame with a fill, optional header and footer
 * bands in the strip color, optional decor patterns, an optional bevel shine and an optional stroke.
 *
 * The bands are cut from the frame path and cached until the header or footer position changes.
 */
class PostFrameDrawable(
    private val fillColor: Int,
    private val stripColor: Int,
    private val strokeColor: Int,
    private val strokePx: Float,
    private val bevel: Boolean,
    internal val cornerPx: Float,
    internal val tailPx: Float,
    tailRight: Boolean,
    private val squareBottom: Boolean = false,
    private val headerBottom: () -> Int,
    private val footerTop: () -> Int,
    private val headerDecor: WikDecor.Layer? = null,
    // Body pattern fills the bubble's middle, between the header band and the footer band.
    private val bodyDecor: WikDecor.Layer? = null,
    private val decorUnitPx: Float = 0f,
    // Edges that take no corner radius (see WikShape.frame).
    private val squareTop: Boolean = false,
    private val squareBottomLeft: Boolean = false,
    private val squareBottomRight: Boolean = false,
    private val allRound: Boolean = false
) : Drawable() {
    // chat side, fixed for the instance's lifetime
    private val tailAtEnd = tailRight
    // the side follows the layout direction, not the app language
    internal val tailRight: Boolean get() = PostSide.tailRight(tailAtEnd, layoutDirection == View.LAYOUT_DIRECTION_RTL)

    /**
     * A direction change can flip tailRight, so the paths are rebuilt from the current bounds;
     * empty bounds are skipped because onBoundsChange would return early for them anyway.
     */
    override fun onLayoutDirectionChanged(layoutDirection: Int): Boolean {
        if (!bounds.isEmpty) onBoundsChange(bounds)
        return true
    }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = fillColor }
    private val strip = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = stripColor }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = strokeColor; strokeWidth = strokePx }
    private val shine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    // Both decor paints only exist when their layer is set: null means "no decor".
    private val decorHeaderPaint = headerDecor?.let { l ->
        Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; colorFilter = l.tint }
    }
    private val decorBodyPaint = bodyDecor?.let { l ->
        Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; colorFilter = l.tint }
    }
    /**
     * Replaced with a fresh path on each bounds change and shared by the fill, the shine, the band
     * cuts and the outline.
     */
    private var framePath = Path()
    private var strokePath = Path()
    private val headerPath = Path()
    private val footerPath = Path()
    /**
     * Int.MIN_VALUE marks the cached band positions as stale, so the next draw calls cutBands
     * unless the header lambda returns that same value.
     */
    private var bandTop = Int.MIN_VALUE
    private var bandBottom = Int.MIN_VALUE
    // the body clip, translated up by [bodyTopPx] so the body shader paints from local 0,0
    private val bodyPath = if (bodyDecor != null) Path() else null
    private var bodyTopPx = 0f

    /**
     * Every path is built from 0,0 to w,h; draw translates the canvas to the bounds' left and top
     * before painting.
     */
    override fun onBoundsChange(bounds: Rect) {
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        if (w <= 0f || h <= 0f) return
        framePath = shape(w, h, 0f)
        if (strokeColor != 0) {
            // the stroke is centred on the edge, so its path is inset by half the width
            val path = shape(w - strokePx, h - strokePx, strokePx / 2f)
            path.offset(strokePx / 2f, strokePx / 2f)
            strokePath = path
        }
        if (bevel) {
            // The gradient spans the local height from 0 to h, which is why it is rebuilt whenever
            // the bounds change.
            shine.shader = LinearGradient(0f, 0f, 0f, h, BEVEL_TOP, BEVEL_BOTTOM, Shader.TileMode.CLAMP)
        }
        // The frame has changed, so any bands cut from the old frame must be cut again.
        bandTop = Int.MIN_VALUE
    }

    // From API 33 the outline can take the frame path itself; below that only a round rect fits.
    private val outlinePath = Path()
    override fun getOutline(outline: Outline) {
        // Shapes with neither a square edge nor allRound keep the base Drawable outline.
        if ((!squareBottom && !squareTop && !allRound) || bounds.isEmpty) { super.getOutline(outline); return }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            outlinePath.set(framePath)
            outlinePath.offset(bounds.left.toFloat(), bounds.top.toFloat())
            outline.setPath(outlinePath)
            return
        }
        if (allRound) {
            // The radius is capped at half the smaller side: at 40 by 30 with cornerPx 20 the
            // radius is 15.
            outline.setRoundRect(bounds, min(cornerPx, min(bounds.width(), bounds.height()) / 2f))
        } else if (squareTop) {
            // the rounded top (and any square bottom side) is pushed outside the bounds
            val radius = min(cornerPx, min(bounds.width() / 2f, bounds.height().toFloat()))
            // The rect extends one pixel more than the radius above the top, and past any square
            // bottom side, so those rounded corners fall outside the bounds and the visible edge
            // is straight; a radius of 12.5 gives a lift of 13.
            val lift = radius.toInt() + 1
            outline.setRoundRect(
                if (squareBottomLeft) bounds.left - lift else bounds.left,
                bounds.top - lift, if (squareBottomRight) bounds.right + lift else bounds.right,
                bounds.bottom, radius
            )
        } else {
            // the rounded bottom is pushed outside the bounds
            val radius = min(cornerPx, min(bounds.width(), bounds.height()) / 2f)
            // Here the rect runs past the bottom by the radius plus one, leaving only the top
            // corners rounded inside the bounds.
            outline.setRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom + radius.toInt() + 1, radius)
        }
    }

    /**
     * Both radii are reduced by the inset and clamped to between zero and half the smaller side.
     * The squareTop branch shows that the third and fourth frame arguments are the bottom-right
     * and bottom-left corners, so the tail takes the corner on its own side. The checks run in
     * order, so allRound wins over every other flag.
     */
    internal fun shape(w: Float, h: Float, inset: Float): Path {
        val limit = min(w, h) / 2f
        val corner = (cornerPx - inset).coerceIn(0f, limit)
        val tail = (tailPx - inset).coerceIn(0f, limit)
        return when {
            allRound -> WikShape.frame(w, h, corner, corner, corner, corner)
            squareBottom -> WikShape.frame(w, h, corner, corner, 0f, 0f)
            squareTop -> {
                // With a square top the bottom radius may reach the full height; at w 200, h 30
                // and cornerPx 40 it becomes 30, where the general limit would give 15.
                val bottom = (cornerPx - inset).coerceIn(0f, min(w / 2f, h))
                WikShape.frame(w, h, 0f, 0f,
                    if (squareBottomRight) 0f else bottom, if (squareBottomLeft) 0f else bottom)
            }
            tailRight -> WikShape.frame(w, h, corner, corner, tail, corner)
            else -> WikShape.frame(w, h, corner, corner, corner, tail)
        }
    }

    /**
     * Records the positions first, so a failed or empty cut is not repeated on every draw. A top
     * of zero or less gives no header, and a bottom of zero or less, or at or past the height,
     * gives no footer. Each band is its rectangle intersected with the frame, so it keeps the
     * frame's rounded corners.
     */
    private fun cutBands(top: Int, bottom: Int) {
        bandTop = top; bandBottom = bottom
        val w = bounds.width().toFloat(); val h = bounds.height().toFloat()
        headerPath.reset(); footerPath.reset()
        if (top > 0) {
            headerPath.addRect(0f, 0f, w, min(top.toFloat(), h), Path.Direction.CW)
            headerPath.op(framePath, Path.Op.INTERSECT)
        }
        if (bottom > 0 && bottom < h) {
            footerPath.addRect(0f, bottom.toFloat(), w, h, Path.Direction.CW)
            footerPath.op(framePath, Path.Op.INTERSECT)
        }
        // Only posts with a decor layer pay for the decor cuts.
        if (headerDecor != null || bodyDecor != null) cutDecor(top, bottom, w, h)
    }

    /**
     * Sets the decor paints' shaders for the current bands; the body path is cut from the frame
     * between the header and footer bands.
     */
    private fun cutDecor(top: Int, bottom: Int, w: Float, h: Float) {
        val layer = headerDecor
        val paint = decorHeaderPaint
        if (layer != null && paint != null) {
            // header bands under 24px get no pattern
            val cap = if (top > 0) min(top.toFloat(), h) else 0f
            // A header shorter than 24px, or an empty header path, clears the header shader. A
            // null tile also clears it, and draw skips any paint without a shader.
            val tile = if (cap >= 24f && !headerPath.isEmpty) WikDecor.tile(layer, decorUnitPx, this) else null
            paint.shader = tile?.shader
        }
        val bLayer = bodyDecor
        val bPaint = decorBodyPaint
        val bPath = bodyPath
        if (bLayer != null && bPaint != null && bPath != null) {
            bPath.reset()
            bPaint.shader = null
            // With top 40, bottom 200 and h 240 the body runs from 40 to 200; with no footer it
            // runs to h. A gap of one pixel or less leaves the body path empty and the shader
            // null.
            bodyTopPx = if (top > 0) min(top.toFloat(), h) else 0f
            val bodyBottom = if (bottom > 0 && bottom < h) bottom.toFloat() else h
            if (bodyBottom - bodyTopPx > 1f) {
                bPath.addRect(0f, bodyTopPx, w, bodyBottom, Path.Direction.CW)
                bPath.op(framePath, Path.Op.INTERSECT)
                // Shifting the path up by bodyTopPx lets the tile pattern begin at the body's top
                // edge instead of the frame's top.
                bPath.offset(0f, -bodyTopPx)
                val t = WikDecor.tile(bLayer, decorUnitPx, this)
                bPaint.shader = t?.shader
            }
        }
    }

    /** Called when a decor tile becomes available: the bands are cut again on the next draw. */
    internal fun decorLanded() { bandTop = Int.MIN_VALUE; invalidateSelf() }

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty) return
        val top = headerBottom()
        val bottom = footerTop()
        // The lambdas are read on every draw, so band positions that move without a bounds change
        // are still noticed.
        if (top != bandTop || bottom != bandBottom) cutBands(top, bottom)
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.drawPath(framePath, fill)
        if (!headerPath.isEmpty) canvas.drawPath(headerPath, strip)
        if (!footerPath.isEmpty) canvas.drawPath(footerPath, strip)
        val headerPaint = decorHeaderPaint; val bodyPaint = decorBodyPaint; val bPath = bodyPath
        // Timing runs only while WikDecor is measuring; a t0 of zero means nothing is reported.
        if (headerPaint != null || bodyPaint != null) { val t0 = if (WikDecor.measuring()) System.nanoTime() else 0L
            if (headerPaint != null && headerPaint.shader != null && !headerPath.isEmpty) {
                canvas.drawPath(headerPath, headerPaint)
            }
            // the body path sits at local 0,0, so it is drawn translated back to the body's top
            if (bodyPaint != null && bodyPaint.shader != null && bPath != null && !bPath.isEmpty) {
                val bodySave = canvas.save()
                // Undoes the offset that cutDecor applied to the body path, so the pattern lands
                // between the bands.
                canvas.translate(0f, bodyTopPx)
                canvas.drawPath(bPath, bodyPaint)
                canvas.restoreToCount(bodySave)
            }
            if (t0 != 0L) WikDecor.measured(System.nanoTime() - t0) }
        // The shine covers the whole frame, bands and decor included.
        if (bevel) canvas.drawPath(framePath, shine)
        if (strokeColor != 0) canvas.drawPath(strokePath, stroke)
        canvas.restoreToCount(save)
    }

    override fun setAlpha(alpha: Int) {
        // scale each paint's own color alpha by the requested alpha
        fill.alpha = (fillColor ushr 24) * alpha / 255
        strip.alpha = (stripColor ushr 24) * alpha / 255
        stroke.alpha = (strokeColor ushr 24) * alpha / 255
        shine.alpha = alpha
        if (headerDecor != null && decorHeaderPaint != null) decorHeaderPaint.alpha = alpha
        if (bodyDecor != null && decorBodyPaint != null) decorBodyPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // The filter is applied to the fill, strip and stroke paints.
        fill.colorFilter = colorFilter
        strip.colorFilter = colorFilter
        stroke.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Drawable.getOpacity is deprecated but still abstract on this API level")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    private companion object {
        // bevel shine gradient, top to bottom
        const val BEVEL_TOP = 0x20FFFFFF
        const val BEVEL_BOTTOM = 0x00FFFFFF
    }
}
