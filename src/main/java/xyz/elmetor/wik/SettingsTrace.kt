package xyz.elmetor.wik

import android.graphics.Rect
import android.util.Log
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Layout-convergence probe for the Settings flow: once-shot traces around navigation
 * plus an on-drag re-layout counter, reported through the log.
 */
object SettingsTrace {
    private const val TAG = "WikLook"
    // Number of frames watched after a switch before reporting.
    private const val FRAMES = 10

    /**
     * Watch the frames after [why] for what the user actually sees.
     *
     * Records, across [FRAMES] frames: whether |header| moved on screen, whether
     * |container| moved after the first frame, whether a draw occurred with the
     * container's content not in place (background-only), and how many draws
     * happened in total and as counted by [held].
     */
    fun watchSwitch(
        why: String,
        decor: View,
        header: View,
        container: View,
        life: () -> String,
        held: () -> Int,
    ) {
        val lifeAt = life()
        val heldAt = held()
        val h0 = boxOf(header)
        val c0 = boxOf(container)
        var frames = 0
        var draws = 0
        // Set when a frame was drawn while the container's content was missing.
        var bgOnly = false
        var headerMoved = false
        var containerMoved = false
        val vto = decor.viewTreeObserver
        val draw = ViewTreeObserver.OnDrawListener {
            draws++
            // A container that is invisible, 0-height or an empty group has no content drawn.
            val contentMissing = container.visibility != View.VISIBLE ||
                container.height == 0 ||
                (container is ViewGroup && container.childCount == 0)
            if (contentMissing) bgOnly = true
        }
        if (vto.isAlive) vto.addOnDrawListener(draw)
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(ts: Long) {
                frames++
                if (boxOf(header) != h0) headerMoved = true
                if (boxOf(container) != c0 && frames > 1) containerMoved = true
                if (frames < FRAMES) {
                    Choreographer.getInstance().postFrameCallback(this)
                    return
                }
                if (vto.isAlive) vto.removeOnDrawListener(draw)
                val heldDraws = held() - heldAt
                Log.i(
                    TAG,
                    "settings trace why=$why frames=$frames draws=$draws heldDraws=$heldDraws " +
                        "headerMoved=$headerMoved containerMoved=$containerMoved bgOnly=$bgOnly " +
                        "header=${System.identityHashCode(header)} decor=${System.identityHashCode(decor)} " +
                        "life=$lifeAt->${life()} headerBox=${h0.toShortString()} containerBox=${boxOf(container).toShortString()}",
                )
            }
        })
    }

    // ── On-drag re-layout attribution ─────────────────────────────────────────
    //
    // Snapshot the bounds of every visible view under the root when the drag begins,
    // and compare at lift and again two frames later. Any view whose bounds changed is
    // reported by name, together with the number of global layout passes seen.
    private var dragRoot: WeakReference<View>? = null
    private var dragBoxes: WeakHashMap<View, Rect>? = null
    private var dragPasses = 0
    private var dragLayout: ViewTreeObserver.OnGlobalLayoutListener? = null

    fun dragMove(root: View) {
        // Re-arm only when a drag on a different root begins; repeated moves on the same
        // root keep the existing snapshot and layout listener.
        if (dragBoxes != null && dragRoot?.get() === root) return
        dragRoot = WeakReference(root)
        dragBoxes = snapshot(root)
        dragPasses = 0
        val live = ViewTreeObserver.OnGlobalLayoutListener { dragPasses++ }
        dragLayout = live
        root.viewTreeObserver.addOnGlobalLayoutListener(live)
    }

    fun dragEnd(why: String) {
        val root = dragRoot?.get() ?: return
        val before = dragBoxes ?: return
        // Report at lift, then again two frames later, after which the drag state is cleared.
        report("$why lift", root, before)
        Choreographer.getInstance().postFrameCallback {
            Choreographer.getInstance().postFrameCallback {
                report("$why lift+2", root, before)
                dragLayout?.let { if (root.viewTreeObserver.isAlive) root.viewTreeObserver.removeOnGlobalLayoutListener(it) }
                dragLayout = null
                dragBoxes = null
                dragRoot = null
            }
        }
    }

    private fun report(why: String, root: View, before: WeakHashMap<View, Rect>) {
        val now = snapshot(root)
        var changed = 0
        val named = ArrayList<String>()
        for ((v, r) in before) {
            val n = now[v]
            if (n != null && n == r) continue
            changed++
            if (named.size < NAMED_MAX) {
                named.add("${nameOf(v)} ${r.toShortString()}->${n?.toShortString() ?: "gone"}")
            }
        }
        for (v in now.keys) if (!before.containsKey(v)) {
            changed++; if (named.size < NAMED_MAX) named.add("${nameOf(v)} new")
        }
        Log.i(TAG, "settings drag why=$why passes=$dragPasses changed=$changed $named")
    }

    private fun snapshot(root: View): WeakHashMap<View, Rect> {
        val m = WeakHashMap<View, Rect>()
        fun walk(v: View) {
            if (v.visibility == View.GONE) return
            m[v] = boxOf(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return m
    }

    internal fun boxOf(v: View): Rect {
        val p = IntArray(2)
        v.getLocationInWindow(p)
        return Rect(p[0], p[1], p[0] + v.width, p[1] + v.height)
    }

    private fun nameOf(v: View): String {
        val id = if (v.id != View.NO_ID) {
            try { v.resources.getResourceEntryName(v.id) } catch (_: Exception) { "#${v.id}" }
        } else ""
        return v.javaClass.simpleName + if (id.isNotEmpty()) "/$id" else ""
    }

    private const val NAMED_MAX = 8
}
