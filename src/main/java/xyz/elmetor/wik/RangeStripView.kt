/*
 * Draws a trim strip over a clip of totalMs and lets the user pick a start and an end inside it by
 * touch, by arrow keys, or through accessibility actions on two virtual seek-bar nodes. Every
 * input path goes through place, which clamps the moved handle so the span stays between minSpanMs
 * and maxSpanMs and inside the clip. xOf and valueOf convert between milliseconds and x positions
 * on the inset track. onMove fires while a handle moves, and onPick fires when a move is
 * committed: on touch up, on key up, on focus loss, or at once for accessibility actions. A
 * committed change also announces the moved handle's new value, and each change invalidates so
 * onDraw repaints from startMs and endMs.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat
import kotlin.math.abs

// Trim strip: a capsule-shaped track with a start and an end handle selecting a
// span of the clip. Each handle is exposed to accessibility as its own virtual
// seek bar.
class RangeStripView(
    context: Context,
    private val totalMs: Int,
    private val minSpanMs: Int,
    private val maxSpanMs: Int,
    private val onMove: (Int, Int) -> Unit = { _, _ -> },
    private val onPick: (Int, Int) -> Unit = { _, _ -> },
) : View(context) {

    // Pixels per dp; it scales every DP constant and stroke width.
    private val density = context.resources.displayMetrics.density

    private val accent = ThemeModule.get().accent()

    // The whole track.
    private val rest = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ThemeModule.get().ink(R.color.c_border) }

    // The selected span, tinted with the translucent accent.
    private val lit = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent; alpha = REGION_ALPHA }
    // Stroke for the full-height line at each handle, HANDLE_W_DP wide.
    private val handle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accent
        strokeWidth = HANDLE_W_DP * density
        style = Paint.Style.STROKE
    }
    // Fill for the round head at the vertical middle of each handle line.
    private val head = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    // Capsule outline stroke, one dp wide, drawn unclipped after the fill.
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ThemeModule.get().ink(R.color.c_border)
        strokeWidth = density
        style = Paint.Style.STROKE
    }
    // Used both as the clip and as the border, rebuilt on every non-zero resize and empty until
    // then.
    private var shape = Path()

    // Written only through place, which clamps it against endMs.
    var startMs: Int = 0
        private set
    // Starts at the longest allowed span from 0, capped at the clip length; totalMs 90000 with
    // maxSpanMs 30000 gives 30000.
    var endMs: Int = minOf(totalMs, maxSpanMs)
        private set

    // Step for arrow keys and accessibility scrolls: a twentieth of the clip rounded to whole
    // seconds, at least one second. For 90000 ms, 4500 + 500 = 5000 stays 5000; for 5000 ms, 250 +
    // 500 = 750 truncates to 0, so 1000 is used.
    private val stepMs = maxOf(1_000, (totalMs / 20 + 500) / 1000 * 1000)

    // Accent outline around the strip while it has focus.
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accent
        strokeWidth = density * 2f
        style = Paint.Style.STROKE
    }

    // White ring around the handle that the keys currently move.
    private val inHand = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = density * 2f
        style = Paint.Style.STROKE
    }

    // Which handle the arrow keys move; Enter/center switches it.
    private var keyHandle = START

    // The delegate hands out the Handles provider, so accessibility services see START and END as
    // separate children of the view.
    init {
        isFocusable = true
        // Focus is drawn in onDraw instead of the default highlight.
        setDefaultFocusHighlightEnabled(false)
        ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
            override fun getAccessibilityNodeProvider(host: View): AccessibilityNodeProviderCompat = handles
        })
    }

    // Created once; the delegate returns this same instance on every request, so a11yFocus
    // persists across queries.
    private val handles = Handles()

    // Exposes START and END as virtual accessibility nodes under the host view.
    private inner class Handles : AccessibilityNodeProviderCompat() {

        // Virtual node that currently holds accessibility focus, or NONE.
        private var a11yFocus = 0

        // For HOST_VIEW_ID this builds the view's own node with both handles as children. For
        // START or END it builds a seek-bar node with a name, a spoken value, focus and adjust
        // actions, a range in seconds and bounds. Any other id yields null.
        override fun createAccessibilityNodeInfo(vid: Int): AccessibilityNodeInfoCompat? {
            val v = this@RangeStripView
            if (vid == AccessibilityNodeProviderCompat.HOST_VIEW_ID) {
                val info = AccessibilityNodeInfoCompat.obtain(v)
                ViewCompat.onInitializeAccessibilityNodeInfo(v, info)
                info.addChild(v, START)
                info.addChild(v, END)
                return info
            }
            if (vid != START && vid != END) return null
            val s = AccessibilityNodeInfoCompat.obtain()
            s.setSource(v, vid)
            s.setParent(v)
            s.setPackageName(v.context.packageName)
            s.className = SEEKBAR
            s.contentDescription = nameOf(vid)
            s.stateDescription = stateOf(vid)
            s.isVisibleToUser = v.isShown
            s.isEnabled = v.isEnabled
            // Only the focused handle offers clearing focus, and only the others offer taking it,
            // which matches what performAction accepts.
            if (a11yFocus == vid) {
                s.isAccessibilityFocused = true
                s.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS)
            } else {
                s.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_ACCESSIBILITY_FOCUS)
            }
            // Adjusting is only offered while the strip is enabled.
            if (v.isEnabled) {
                s.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_FORWARD)
                s.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_BACKWARD)
                s.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SET_PROGRESS)
            }
            // The range is in float seconds: totalMs 90000 with the handle at 12500 gives 0 to 90
            // with a current value of 12.5, the same unit that ACTION_SET_PROGRESS receives.
            s.setRangeInfo(
                AccessibilityNodeInfoCompat.RangeInfoCompat.obtain(
                    AccessibilityNodeInfoCompat.RangeInfoCompat.RANGE_TYPE_FLOAT, 0f, totalMs / 1000f, msOf(vid) / 1000f,
                ),
            )
            // These bounds are in view coordinates; they are shifted to the screen below.
            val rc = handleRect(vid)
            s.setBoundsInParent(rc)
            // Screen bounds are the parent bounds shifted by the view's location.
            val loc = IntArray(2)
            v.getLocationOnScreen(loc)
            rc.offset(loc[0], loc[1])
            s.setBoundsInScreen(rc)
            return s
        }

        // Host actions go to the view's default handling. Handle actions cover focus, one-step
        // scrolls and set progress, and return true only when focus changed or the handle actually
        // moved.
        override fun performAction(vid: Int, action: Int, args: Bundle?): Boolean {
            val v = this@RangeStripView
            if (vid == AccessibilityNodeProviderCompat.HOST_VIEW_ID) return ViewCompat.performAccessibilityAction(v, action, args)
            if (vid != START && vid != END) return false
            // Focus actions work even while disabled; adjusting does not.
            if (action == AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS) {
                // Taking focus that is already held returns false and sends nothing.
                if (a11yFocus == vid) return false
                val prev = a11yFocus
                a11yFocus = vid
                // The old handle is reported as cleared before the new one is reported as focused.
                if (prev != 0) send(prev, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED)
                send(vid, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                v.invalidate()
                return true
            }
            if (action == AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                if (a11yFocus != vid) return false
                a11yFocus = 0
                send(vid, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED)
                v.invalidate()
                return true
            }
            // Past this point, a disabled strip refuses every action.
            if (!v.isEnabled) return false
            if (action == AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD) {
                // moveTo clamps, so a step past a span limit lands at the limit, and a step that
                // cannot move returns false.
                return v.moveTo(vid, v.msOf(vid) + stepMs, "a11y_step")
            }
            if (action == AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD) {
                return v.moveTo(vid, v.msOf(vid) - stepMs, "a11y_step")
            }
            if (action == AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SET_PROGRESS.id &&
                args != null && args.containsKey(AccessibilityNodeInfoCompat.ACTION_ARGUMENT_PROGRESS_VALUE)
            ) {
                val sec = args.getFloat(AccessibilityNodeInfoCompat.ACTION_ARGUMENT_PROGRESS_VALUE)
                // Converts seconds back to rounded milliseconds: 12.3456 s gives 12345.6 + 0.5,
                // which truncates to 12346.
                return v.moveTo(vid, (sec * 1000f + 0.5f).toInt(), "a11y_set")
            }
            return false
        }
    }

    // The spoken value is rounded to the nearest second: 2499 ms says 2 and 2500 ms says 3.
    private fun stateOf(which: Int) = trQty(R.plurals.strip_trim_at_seconds, (msOf(which) + 500) / 1000)

    private fun nameOf(which: Int): String =
        tr(if (which == START) R.string.strip_trim_start_name else R.string.strip_trim_end_name)

    // Full-height bounds reaching HIT_HALF_DP to each side of the handle, clipped to the view.
    private fun handleRect(which: Int): Rect {
        // With density 2 and a handle at x 100, half is 48, so the rect spans 52 to int(148.5) =
        // 148.
        val tx = xOf(msOf(which))
        val half = HIT_HALF_DP * density
        return Rect(
            (tx - half).toInt().coerceAtLeast(0), 0,
            (tx + half + 0.5f).toInt().coerceAtMost(width), height,
        )
    }

    // Sends an accessibility event on behalf of a virtual handle, if accessibility is on.
    private fun send(which: Int, type: Int) {
        // Only the two handles have virtual nodes that can stand as the event source.
        if (which != START && which != END) return
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        if (am == null || !am.isEnabled) return
        // A detached view has no parent to route the event through, so nothing is sent.
        val parent = parent ?: return
        val e = AccessibilityEvent.obtain(type)
        e.packageName = context.packageName
        e.className = SEEKBAR
        e.contentDescription = nameOf(which)
        e.setSource(this, which)
        // A content change here is always the handle's value, i.e. its state description.
        if (type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            e.contentChangeTypes = AccessibilityEvent.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION
        }
        parent.requestSendAccessibilityEvent(this, e)
    }

    // Maps a time to x on the inset track and clamps out-of-range times to the ends; on a track
    // from 20 to 280 with totalMs 60000, the time 30000 lands at 150.
    private fun xOf(ms: Int): Float {
        val left = trackStart()
        val right = trackEnd()
        // Avoid dividing by a non-positive total.
        val frac = if (totalMs <= 0) 0f else ms.coerceIn(0, totalMs).toFloat() / totalMs
        return left + frac * (right - left)
    }

    // The track is inset by half the height at each end, where the capsule rounds off.
    private fun trackStart() = (height / 2f).coerceAtMost(width / 2f)
    // When the view is taller than it is wide, both ends collapse to width/2 and the track has
    // zero length.
    private fun trackEnd()   = (width - height / 2f).coerceAtLeast(width / 2f)

    // Inverse of xOf, rounded to the nearest millisecond: on track 20..280 with totalMs 60000, x
    // 150 gives frac 0.5 and then 30000; an x outside the track clamps to 0 or totalMs.
    private fun valueOf(x: Float): Int {
        val left = trackStart()
        val span = trackEnd() - left
        // A degenerate track maps every position to 0.
        if (span < 1f) return 0
        val frac = ((x - left) / span).coerceIn(0f, 1f)
        return (frac * totalMs + 0.5f).toInt()
    }

    // A change to zero size keeps the previous shape.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Capsule outline, inset by half the border stroke.
        if (w > 0 && h > 0) {
            val inset = density / 2f
            shape = WikShape.capsule(w - 2 * inset, h - 2 * inset).apply { offset(inset, inset) }
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat(); val h = height.toFloat()
        // A view with no area draws nothing.
        if (w <= 0f || h <= 0f) return
        val saved = canvas.save()
        // Fill and handles are clipped to the capsule; the border is drawn after the restore.
        canvas.clipPath(shape)

        // The whole track, then the selected span in the accent.
        canvas.drawRect(0f, 0f, w, h, rest)
        val x1 = xOf(startMs)
        val x2 = xOf(endMs)
        canvas.drawRect(x1, 0f, x2, h, lit)

        val headR = HEAD_R_DP * density
        listOf(x1, x2).forEach { tx ->
            canvas.drawLine(tx, 0f, tx, h, handle)
            canvas.drawCircle(tx, h / 2f, headR, head)
        }
        // The white marker shows only while the view has input focus.
        if (isFocused) {
            val fx = if (keyHandle == START) x1 else x2
            // Mark the handle the keys move.
            canvas.drawCircle(fx, h / 2f, headR + 2f * density, inHand)
        }
        canvas.restoreToCount(saved)
        canvas.drawPath(shape, border)
        // The focus ring is drawn over the border at twice its width.
        if (isFocused) canvas.drawPath(shape, ring)
    }

    // Consumes every gesture, so the strip keeps receiving MOVE and UP. Each event's x is turned
    // into a time once and applied to the handle grabbed on DOWN.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a width there is no mapping, but the event is still consumed.
        if (width <= 0) return true
        // A disabled strip consumes the event but moves nothing.
        if (!isEnabled) { held = NONE; return true }
        val selected = valueOf(event.x)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keep the parent from intercepting the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // The nearest handle jumps straight to the touch point on DOWN, so a tap moves a
                // handle without any drag.
                held = nearest(event.x)
                drag(selected)
                onMove(startMs, endMs)
            }
            MotionEvent.ACTION_MOVE -> {
                if (held != NONE) drag(selected)
                // onMove is reported on every move event, even when clamping left the values
                // unchanged.
                onMove(startMs, endMs)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (held != NONE) drag(selected)
                // Kept aside because held is reset before the announcement below.
                val carried = held
                held = NONE
                // onPick fires on both UP and CANCEL, so a cancelled drag still commits wherever
                // the handle stands.
                onPick(startMs, endMs)
                // Announce the dragged handle's new value.
                if (carried != NONE) send(carried, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            }
        }
        invalidate()
        return true
    }

    // The handle grabbed by the current touch, or NONE between gestures.
    private var held = NONE

    // When held is NONE, place matches neither branch and nothing changes.
    private fun drag(ms: Int) { place(held, ms) }

    // Moves one handle while keeping the span between minSpanMs and maxSpanMs and inside the clip.
    private fun place(which: Int, ms: Int) {
        when (which) {
            // With endMs 30000, minSpanMs 2000 and maxSpanMs 20000, start is held to 10000..28000,
            // so asking for 5000 gives 10000.
            START -> startMs = ms.coerceIn(maxOf(0, endMs - maxSpanMs), maxOf(0, endMs - minSpanMs))
            // With startMs 10000 in a 60000 clip and the same spans, end is held to 12000..30000;
            // near the clip's end, both bounds are cut at totalMs.
            END   -> endMs = ms.coerceIn(minOf(totalMs, startMs + minSpanMs), minOf(totalMs, startMs + maxSpanMs))
        }
    }

    // Moves a handle outside of a touch drag; reports, logs and announces only an actual change.
    private fun moveTo(which: Int, ms: Int, via: String): Boolean {
        val before = msOf(which)
        place(which, ms)
        // A clamped request that leaves the handle in place returns false without any callbacks.
        if (msOf(which) == before) return false
        Log.i(TAG, "trim handle=$which via=$via ms=${msOf(which)}")
        onMove(startMs, endMs)
        // onMove and onPick fire together because this kind of move is complete at once.
        onPick(startMs, endMs)
        invalidate()
        send(which, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        return true
    }

    // Left/right arrows step the selected handle; Enter/center is claimed here and
    // switches the handle on key up.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // A disabled strip leaves keys to default handling.
        if (!isEnabled) return super.onKeyDown(keyCode, event)
        val dir = when (keyCode) { KeyEvent.KEYCODE_DPAD_LEFT -> -1; KeyEvent.KEYCODE_DPAD_RIGHT -> 1; else -> 0 }
        if (dir != 0) {
            // Remember where the key move began, to commit it on key up.
            if (keyFrom < 0) keyFrom = msOf(keyHandle)
            val before = msOf(keyHandle)
            // Each repeat of a held arrow steps again, while keyFrom keeps the position from the
            // first down.
            place(keyHandle, before + dir * stepMs)
            if (msOf(keyHandle) != before) { onMove(startMs, endMs); invalidate() }
            // Arrows are consumed even when the handle is already at a limit.
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Remembered so that key up switches handles only for a press that started on this
            // view.
            enterDown = true
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // The handle position when the current arrow press began, or -1 when no press is pending.
    private var keyFrom = -1
    // True between an Enter/center down and its up on this view.
    private var enterDown = false

    // Arrow key up commits the key move; Enter/center up switches handles, but only
    // after a matching key down was seen here.
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (!isEnabled) return super.onKeyUp(keyCode, event)
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val from = keyFrom
                // Reset first so that every return below ends the arrow session.
                keyFrom = -1
                // No key down was handled here.
                if (from < 0) return super.onKeyUp(keyCode, event)
                // Nothing is reported when the handle ended where it started.
                if (msOf(keyHandle) != from) {
                    Log.i(TAG, "trim handle=$keyHandle via=key ms=${msOf(keyHandle)}")
                    onPick(startMs, endMs)
                    send(keyHandle, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (!enterDown) return super.onKeyUp(keyCode, event)
                enterDown = false
                // Switching handles leaves both values unchanged; only the marker moves.
                keyHandle = if (keyHandle == START) END else START
                invalidate()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    // Losing focus commits a pending key move and ends the key session.
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        if (!gainFocus) {
            // The same commit as arrow key up, for a press that focus loss cut short.
            if (keyFrom >= 0 && msOf(keyHandle) != keyFrom) {
                onPick(startMs, endMs)
                send(keyHandle, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            }
            keyFrom = -1
            enterDown = false
        }
        // Redraws on both gain and loss so the ring and the key-handle marker appear or disappear.
        invalidate()
    }

    // Under touch exploration, hovering maps to the nearest handle's virtual node.
    override fun dispatchHoverEvent(event: MotionEvent): Boolean {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        if (am == null || !am.isEnabled || !am.isTouchExplorationEnabled) {
            return super.dispatchHoverEvent(event)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE ->
                hover(nearest(event.x))
            MotionEvent.ACTION_HOVER_EXIT -> hover(NONE)
        }
        // Under touch exploration, hovers are consumed here and do not reach the view's default
        // hover handling.
        return true
    }

    // The handle last reported as hovered, or NONE.
    private var hovered = NONE

    private fun hover(which: Int) {
        val prev = hovered
        if (which == prev) return
        hovered = which
        // The new handle's enter is sent before the old handle's exit.
        if (which != NONE) send(which, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)
        if (prev != NONE) send(prev, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT)
    }

    // Any id other than START, including NONE, reads endMs.
    private fun msOf(which: Int) = if (which == START) startMs else endMs

    // The handle nearest to x; a tie goes to START.
    private fun nearest(x: Float): Int =
        if (abs(x - xOf(startMs)) <= abs(x - xOf(endMs))) START else END

    // START and END serve both as handle selectors and as virtual view ids; NONE means no handle.
    private companion object {
        const val TAG = "WikStrip"
        const val NONE = 0
        const val START = 1
        const val END = 2
        const val IN_HAND = -1
        // Class name reported for the virtual handles.
        const val SEEKBAR = "android.widget.SeekBar"
        const val REGION_ALPHA = 110    // alpha of the selected span
        const val HANDLE_W_DP = 3f      // handle line width
        const val HEAD_R_DP = 7f        // handle head radius
        // Half-width of a handle's accessibility bounds.
        const val HIT_HALF_DP = 24f
    }
}
