/*
 * The clip is applied only in dispatchDraw, so the frame's own background is drawn unclipped and
 * only the children are cut to the cached path. Both setters mark the cache stale by resetting
 * builtW, then invalidate so the next draw rebuilds the path.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.widget.FrameLayout

// A FrameLayout that clips its children to a path: a squircle, or a rounded
// rectangle of cornerPx (at most half the shorter side). The path is rebuilt only
// when the size or the shape changes; with no corner and no squircle it draws as
// a plain FrameLayout.
class WikClipFrame @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var cornerPx: Float = 0f
    private var squircle: Boolean = false

    fun setCornerPx(px: Float) {
        if (px == cornerPx) return
        cornerPx = px
        builtW = -1
        invalidate()
    }

    fun setSquircle(on: Boolean) {
        if (on == squircle) return
        squircle = on
        builtW = -1
        invalidate()
    }

    private var clip: Path? = null
    /**
     * builtW and builtH hold the size the cached path was built for. The value -1 never equals a
     * real size, so it forces a rebuild.
     */
    private var builtW = -1
    private var builtH = -1

    override fun dispatchDraw(canvas: Canvas) {
        val w = width
        val h = height
        if ((!squircle && cornerPx <= 0f) || w <= 0 || h <= 0) {
            super.dispatchDraw(canvas); return
        }
        var path = clip
        if (w != builtW || h != builtH || path == null) {
            path = if (squircle) {
                WikShape.squircle(w.toFloat(), h.toFloat())
            } else {
                // The radius is capped at half the shorter side: 400x100 with cornerPx 80 gives r
                // = 50, so the corners meet instead of overlapping.
                val r = minOf(cornerPx, minOf(w, h) / 2f)
                WikShape.frame(w.toFloat(), h.toFloat(), r, r, r, r)
            }
            clip = path
            builtW = w; builtH = h
        }
        // If no path was produced, the children are drawn without a clip.
        if (path == null) { super.dispatchDraw(canvas); return }
        val save = canvas.save()
        canvas.clipPath(path)
        super.dispatchDraw(canvas)
        // Restoring to the saved count removes the clip before anything drawn after the children.
        canvas.restoreToCount(save)
    }
}
