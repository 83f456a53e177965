/*
 * A horizontal colour strip with a draggable thumb. The strip is painted from a function of the
 * position (0 at the start, 1 at the end), sampled into a gradient that is rebuilt only when the
 * size changes or refresh is called, because the function may read state that other strips move.
 * A drag reports the colour under the thumb and the position while it moves, and commits them on
 * release (or at every move with liveCommit). A locked strip ignores touches.
 */
package xyz.elmetor.wik

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/**
 * A strip painted by [colorAt] over positions 0..1. While dragged it reports the colour under the
 * thumb to [onChange] and the position to [onLevelChange]; on release it hands them to [onCommit]
 * and [onLevelCommit]. With [liveCommit] every move commits at once.
 */
@SuppressLint("ViewConstructor")
class HueStripView(
    context: Context,
    private val colorAt: (Float) -> Int,
    private val onChange: ((Int) -> Unit)? = null,
    private val onCommit: ((Int) -> Unit)? = null,
    private val onLevelChange: ((Float) -> Unit)? = null,
    private val onLevelCommit: ((Float) -> Unit)? = null,
    private val liveCommit: Boolean = false,
) : View(context) {

    /** While true the strip keeps its thumb where it is and lets touches through. */
    var locked = false

    // The thumb's position, 0..1.
    private var at = 0f

    private val density = context.resources.displayMetrics.density
    private val bar = RectF()
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = THUMB_RING_DP * density
        color = Color.WHITE
    }
    private val thumbEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
        color = Color.argb(0x66, 0, 0, 0)
    }

    init {
        isFocusable = true
    }

    /** Puts the thumb where the strip's colour comes closest to [color], without reporting. */
    fun show(color: Int) {
        var best = 0f
        var bestDistance = Int.MAX_VALUE
        for (i in 0..MATCH_STEPS) {
            val x = i.toFloat() / MATCH_STEPS
            val c = colorAt(x)
            val dr = Color.red(c) - Color.red(color)
            val dg = Color.green(c) - Color.green(color)
            val db = Color.blue(c) - Color.blue(color)
            val distance = dr * dr + dg * dg + db * db
            if (distance < bestDistance) { bestDistance = distance; best = x }
        }
        showAt(best)
    }

    /** Puts the thumb at position [x] (clamped to 0..1), without reporting. */
    fun showAt(x: Float) {
        at = x.coerceIn(0f, 1f)
        invalidate()
    }

    /** Paints the strip again from [colorAt], after the state it reads has changed. */
    fun refresh() {
        shade()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The bar keeps half a thumb free at each end, so the thumb's centre can reach both ends.
        val r = thumbRadius()
        val barHalf = h * BAR_SHARE / 2f
        bar.set(paddingLeft + r, h / 2f - barHalf, w - paddingRight - r, h / 2f + barHalf)
        shade()
    }

    // Samples colorAt into the gradient across the bar.
    private fun shade() {
        if (bar.width() <= 0f) return
        val colors = IntArray(GRADIENT_STOPS) { colorAt(it.toFloat() / (GRADIENT_STOPS - 1)) }
        barPaint.shader = LinearGradient(bar.left, 0f, bar.right, 0f, colors, null, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        if (bar.width() <= 0f) return
        val corner = bar.height() / 2f
        canvas.drawRoundRect(bar, corner, corner, barPaint)
        val cx = bar.left + at * bar.width()
        val cy = bar.centerY()
        val r = thumbRadius()
        thumbFill.color = colorAt(at)
        canvas.drawCircle(cx, cy, r - thumbRing.strokeWidth / 2f, thumbFill)
        canvas.drawCircle(cx, cy, r - thumbRing.strokeWidth / 2f, thumbRing)
        // A thin dark edge keeps the white ring visible on light colours.
        canvas.drawCircle(cx, cy, r, thumbEdge)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (locked || !isEnabled || bar.width() <= 0f) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A horizontal drag inside a scrolling page would otherwise be taken by the page.
                parent?.requestDisallowInterceptTouchEvent(true)
                move(e.x)
            }
            MotionEvent.ACTION_MOVE -> move(e.x)
            MotionEvent.ACTION_UP -> {
                move(e.x)
                if (!liveCommit) commit()
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_CANCEL -> {
                // The last reported position is kept and stored, so what is shown is what is saved.
                if (!liveCommit) commit()
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    private fun move(x: Float) {
        at = ((x - bar.left) / bar.width()).coerceIn(0f, 1f)
        invalidate()
        onChange?.invoke(colorAt(at))
        onLevelChange?.invoke(at)
        if (liveCommit) commit()
    }

    private fun commit() {
        onCommit?.invoke(colorAt(at))
        onLevelCommit?.invoke(at)
    }

    // Screen readers see a slider and can step it; each step commits like a release.
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = "android.widget.SeekBar"
        info.rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(
            AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT, 0f, 100f, at * 100f)
        if (!locked && isEnabled) {
            if (at > 0f) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
            if (at < 1f) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
        }
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        val step = when (action) {
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> A11Y_STEP
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> -A11Y_STEP
            else -> return super.performAccessibilityAction(action, arguments)
        }
        if (locked || !isEnabled) return false
        at = (at + step).coerceIn(0f, 1f)
        invalidate()
        onChange?.invoke(colorAt(at))
        onLevelChange?.invoke(at)
        commit()
        return true
    }

    private fun thumbRadius(): Float = minOf(height / 2f, THUMB_DP * density)

    private companion object {
        /** Share of the view's height the bar takes; the thumb uses the full height. */
        const val BAR_SHARE = 0.5f
        /** Thumb radius cap, in dp. */
        const val THUMB_DP = 14f
        const val THUMB_RING_DP = 3f
        /** Colours sampled for the gradient. */
        const val GRADIENT_STOPS = 48
        /** Positions tried when matching a colour. */
        const val MATCH_STEPS = 360
        /** One accessibility step, as a share of the strip. */
        const val A11Y_STEP = 0.05f
    }
}
