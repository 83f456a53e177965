/*
 * Draws an animated flame around a slot view as the host view's background, and drives its
 * animation from one clock shared by every flame. `draw` rebuilds the gradient shaders through
 * `shade` only when the slot's position or side or the bounds change. It then paints the glow, the
 * optional jet, the tongues and the sparks at a phase taken from uptime. Visibility signals from
 * `setVisible`, the attach listeners and scroll all go through `sync`, which combines them with a
 * cached motion gate and then starts, queues or stops the flame in `Ticker`. When a running flame
 * stops, `Ticker` lets waiting flames start in the order they queued.
 */
package xyz.elmetor.wik

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import kotlin.math.cos
import kotlin.math.sin

/**
 * Afterburner flame drawn around a badge slot: an ember glow over the whole
 * bounds, a ring of flame tongues licking outward from the slot's circle on a
 * radial gradient (hot core → yellow → orange → clear), a hot jet for the top
 * tier and rising sparks for the lowest tier.
 *
 * Animation runs on a shared ticker: at most [MAX_RUNNING] flames animate at
 * once, the rest wait in line. Visibility is re-checked on scroll, attach and
 * setVisible callbacks, and the gradients are rebuilt only when the slot's
 * geometry or the bounds change.
 */
class FlameFrame private constructor(
    private val host: View,
    private val slot: View,
    private val rank: Int,
    /** Fraction of the default flame length. */
    private val lenScale: Float = 1f
) : Drawable() {

    /** Whether the shared ticker is currently animating this flame. */
    private var running = false
    /**
     * Rank maps to a tier, for example rank 1 to tier 0, rank 2 or 3 to tier 1, and rank 4 up to
     * tier 2. Lower tiers get more tongues.
     */
    private val tier = tierOf(rank)
    private val tongues = when (tier) { 0 -> 20; 1 -> 16; else -> 10 }

    /**
     * Flame reach as a share of the slot's side, for example tier 1 with lenScale 0.5 gives 0.28 ×
     * 0.5 = 0.14.
     */
    private val lenShare = LEN_SHARE[tier] * lenScale
    /**
     * One path is reused for every tongue and rewound before each, so drawing allocates no paths.
     */
    private val path = Path()
    private val flamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val jetPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val sparkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = YELLOW
    }

    // Geometry the current shaders were built for: slot position and side plus
    // the bounds' size.
    private var cachedLeft = -1
    /**
     * Starting at -1 makes the first draw rebuild the shaders, because side is always positive by
     * the time the comparison runs.
     */
    private var cachedTop = -1
    private var cachedSide = -1
    private var cachedHeight = -1
    private var cachedWidth = -1

    // Motion gate, cached: re-asked only on attach and before starting.
    private var moves = true
    /**
     * The flame counts as shown only when this flag, `attached` and the host's own window and
     * visibility checks all hold.
     */
    private var shownByView = true // our own setVisible signal
    private var attached = true    // host attach state, via the host listener
    /**
     * Reused as the out-parameter of `getLocalVisibleRect` in `sync`.
     */
    private val shown = Rect()
    /**
     * Kept separately because `draw` overwrites `sparkPaint.alpha` for each spark, so the spark
     * fade is scaled by this share instead.
     */
    private var alphaShare = 1f

    /**
     * Draws in four layers, in order: glow, jet, tongues, sparks. Later layers paint over earlier
     * ones.
     */
    override fun draw(canvas: Canvas) {
        val b = bounds
        // Empty bounds or a slot not yet laid out draw nothing and leave the shader cache
        // untouched.
        if (b.width() <= 0 || b.height() <= 0) return
        val side = slot.width
        if (side <= 0) return

        // Slot left and top are used directly as canvas coordinates of the bounds, so moving the
        // slot within its parent forces a shader rebuild.
        if (slot.left != cachedLeft || slot.top != cachedTop || side != cachedSide ||
            b.height() != cachedHeight || b.width() != cachedWidth
        ) shade(b, side)

        // Phase advances by one per frame while running; fixed otherwise.
        val h = if (running) (SystemClock.uptimeMillis() / FRAME_MS).toFloat() else STILL_PHASE

        // 1) the ember glow over the whole bounds.
        canvas.drawRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), glowPaint)

        // With side 100 at tier 0, the center is at the slot's middle, base is 50 × 0.92 = 46,
        // span is 42 and the jet half-height is 16.
        val cx = slot.left + side / 2f
        val cy = slot.top + side / 2f
        val base = side / 2f * BASE_SHARE    // radius the tongues grow from
        val span = side * lenShare
        val half = JET_HALF * side           // jet half-height (tier 0 only)

        // 2) the top tier's jet from the slot's center to the right edge.
        if (tier == 0) canvas.drawRect(cx, cy - half, b.right.toFloat(), cy + half, jetPaint)

        // Angular half-width of each tongue: nearly touching its neighbours.
        val wj = (Math.PI / tongues).toFloat() * TONGUE_WIDTH

        // 3) the tongues around the circle.
        for (i in 0 until tongues) {
            // Roots are evenly spaced, for example 20 tongues sit 18° apart, and each spans ±0.95
            // × 9° before sway.
            val base0 = (i * (2 * Math.PI) / tongues).toFloat()
            // The tongue's direction with a slow sway.
            val a = base0 + sin(0.21f * h + i) * 0.12f

            // Upward-pointing tongues are longest; each tongue pulses with its own
            // frequencies and phases.
            val sway = (-sin(a)).coerceAtLeast(0f) // 1 = straight up
            // Beat and breeze each range from 0 to 1, so their product scales a tongue between 62%
            // and 100% of its length.
            val beat = 0.5f + 0.5f * sin(0.9f * h + 1.7f * i)
            val breeze = 0.5f + 0.5f * sin(1.37f * h + 0.61f * i)
            // Screen y grows downward, so -sin(a) is positive for upward angles. A tongue pointing
            // straight up at full pulse reaches span × (0.65 + 0.35) = span, and one pointing down
            // reaches at most span × 0.35.
            val len = span * (0.65f * sway + DOWN_SHARE) * (0.62f + 0.38f * beat * breeze)
            // Subtracting cos(a) pulls upward tips toward vertical from both sides: on the right
            // cos is positive and lowers the angle, on the left it is negative and raises it.
            val bendI = a - cos(a) * 0.18f * sway

            val r0 = base

            // Control points sit slightly inside the root angles, so the tongue narrows toward its
            // tip.
            val wj2 = wj * 0.9f
            // Both root corners lie on the base circle, so tongues start at the slot's rim rather
            // than its center.
            val lx0 = cx + cos(a - wj) * r0; val ly0 = cy + sin(a - wj) * r0
            val rx0 = cx + cos(a + wj) * r0; val ry0 = cy + sin(a + wj) * r0

            val mr = r0 + len
            // Upward tongues lift their tip a further quarter of their length, which stretches
            // them vertically.
            val tipx = cx + cos(bendI) * mr; val tipy = cy + sin(bendI) * mr - len * 0.25f * sway

            path.rewind()
            path.moveTo(lx0, ly0)
            // Each side curve is a quadratic through a control at 55% of the length, meeting at
            // the tip.
            path.quadTo(cx + cos(a - wj2) * (r0 + len * 0.55f),
                cy + sin(a - wj2) * (r0 + len * 0.55f), tipx, tipy)
            path.quadTo(cx + cos(a + wj2) * (r0 + len * 0.55f),
                cy + sin(a + wj2) * (r0 + len * 0.55f), rx0, ry0)
            path.close()
            canvas.drawPath(path, flamePaint)
        }

        // 4) the lowest tier's sparks: rising above the slot and fading as they climb.
        if (tier == 2) for (s in 0 until SPARKS) {
            // The double modulo keeps rise in [0, 1) even for negative input. For example h = 10
            // and s = 1 give 0.7 + 0.29 = 0.99, near the top and almost faded.
            val rise = (((h * 0.07f + s * 0.29f) % 1f) + 1f) % 1f // 0→1, staggered
            // Horizontal spread stays within the slot's middle 60%, for example s = 1 gives 0.2 +
            // 0.37 × 0.6 ≈ 0.42 of the side.
            val dx = slot.left + side * (0.2f + (s * 0.37f % 1f) * 0.6f)
            val dy = slot.top - span * 1.6f * rise
            // Alpha falls from 220 at the slot to 0 at the top of the climb, scaled by the
            // drawable's alpha.
            sparkPaint.alpha = ((1f - rise) * 220f * alphaShare).toInt().coerceIn(0, 255)
            canvas.drawCircle(dx, dy, 1f + side * 0.025f, sparkPaint)
        }
    }

    /** (Re)build the shaders for the slot's current circle and the bounds. */
    private fun shade(b: Rect, side: Int) {
        // Cache is written first, so the next draw with the same geometry skips this rebuild.
        cachedLeft = slot.left; cachedTop = slot.top
        cachedSide = side; cachedHeight = b.height(); cachedWidth = b.width()

        val cx = slot.left + side / 2f
        val cy = slot.top + side / 2f
        val base = side / 2f * BASE_SHARE
        val span = side * lenShare

        // Radial fill centered on the slot, reaching past the longest tips: hot
        // core up to the tongue roots, then yellow → orange → clear.
        val reach = (base + span * 1.05f)
        // With side 100 at tier 0, reach = 46 + 44.1 = 90.1 and baseFrac ≈ 0.51, giving yellow at
        // ≈0.66 and orange at ≈0.86. The 0.90 cap keeps the stops increasing when span is 0, for
        // example with lenScale 0.
        val baseFrac = (base / reach).coerceIn(0f, 0.90f)
        flamePaint.shader = RadialGradient(cx, cy, reach,
            intArrayOf(HOT, HOT, YELLOW, ORANGE, ORANGE_CLEAR), floatArrayOf(
                0f, baseFrac, baseFrac + (1f - baseFrac) * 0.3f,
                baseFrac + (1f - baseFrac) * 0.72f, 1f), Shader.TileMode.CLAMP)

        // Glow fades from the tier's color at the bottom to the same color with alpha cleared, 15%
        // below the top.
        val glow = EMBER[tier]
        glowPaint.shader = LinearGradient(0f, b.bottom.toFloat(), 0f,
            b.top + b.height() * 0.15f, glow, glow and 0x00FFFFFF, Shader.TileMode.CLAMP)

        // Horizontal gradient from the slot's center to the right edge, matching the jet rectangle
        // drawn in `draw`.
        jetPaint.shader = LinearGradient(cx, 0f, b.right.toFloat(), 0f,
            intArrayOf(JET_HOT, JET_MID, ORANGE_CLEAR), floatArrayOf(0f, 0.25f, 1f),
            Shader.TileMode.CLAMP)
    }

    /**
     * Spark alpha is not set here because `draw` recomputes it per spark from alphaShare.
     */
    override fun setAlpha(alpha: Int) {
        alphaShare = alpha / 255f
        flamePaint.alpha = alpha
        glowPaint.alpha = alpha
        jetPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        flamePaint.colorFilter = colorFilter
        glowPaint.colorFilter = colorFilter
        jetPaint.colorFilter = colorFilter
        sparkPaint.colorFilter = colorFilter
    }

    /**
     * Always translucent, since every gradient fades to clear.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /** The drawable's own visibility is one part of the shown state; see [sync]. */
    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        // The visibility change from `super` is returned unchanged, and `sync` reuses the cached
        // motion gate.
        val changed = super.setVisible(visible, restart)
        shownByView = visible
        sync(ask = false)
        return changed
    }

    /**
     * Start or stop the animation to match the shown state and the motion gate.
     * [ask] true re-asks the gate first; false trusts the cached value, which is
     * still re-asked right before starting. A flame that may run while the
     * ticker is full waits in line instead.
     */
    private fun sync(ask: Boolean) {
        if (ask) moves = Motion.allows(host.context, MOTION_SITE)
        // `getLocalVisibleRect` returns false when no part of the host is visible, for example
        // when it has been scrolled out of view.
        val now = shownByView && attached && host.isAttachedToWindow && host.isShown &&
                host.getLocalVisibleRect(shown)
        // Dropping hidden flames from the line keeps `promote` from handing them a slot.
        if (!now) Ticker.unwait(this) // off screen → leave the line
        val want = moves && now
        if (want != running) {
            // The capacity check comes before re-asking the gate, so a waiting flame asks only
            // when `promote` later re-runs `sync`.
            if (want && Ticker.full()) {
                // Allowed but the ticker is full: wait for a running flame to stop.
                Ticker.wait(this)
                return
            }
            // When `ask` is true the gate was already asked above, so it is asked again only on a
            // start that trusted the cache.
            if (want && !ask) {
                moves = Motion.allows(host.context, MOTION_SITE)
                if (!moves) return
            }
            // `Ticker.add` also removes the flame from the waiting line.
            if (want) Ticker.add(this) else Ticker.remove(this)
            running = want
            Log.i("WikMotion", "${if (want) "flame on" else "flame off"} rank=$rank running=${Ticker.count()}")
            invalidateSelf()
        }
    }

    /** Host detached from / reattached to its window. */
    internal fun detached() { attached = false; sync(ask = false) }
    internal fun reattached() { attached = true; sync(ask = true) }

    companion object {
        /** Default flame reach per tier, as a share of the slot's side. */
        private val LEN_SHARE = floatArrayOf(0.42f, 0.28f, 0.14f)
        /**
         * Per-tier default reach, ignoring any lenScale.
         */
        fun reachShare(rank: Int): Float = LEN_SHARE[tierOf(rank)]

        /**
         * Flame drawable for [slot] inside [host], tracking the host's attach and
         * scroll state; [lenScale] (clamped to 0..1) shortens the tongues.
         */
        fun wear(host: View, slot: View, rank: Int, lenScale: Float): Drawable {
            val f = FlameFrame(host, slot, rank, lenScale.coerceIn(0f, 1f))
            // One listener instance is kept so the same object can be removed on detach.
            val scroll = ViewTreeObserver.OnScrollChangedListener { f.sync(ask = false) }
            host.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    v.viewTreeObserver.addOnScrollChangedListener(scroll)
                    // Posting defers the visibility check to a later main-loop pass instead of the
                    // attach callback itself.
                    v.post { f.reattached() }
                }
                override fun onViewDetachedFromWindow(v: View) {
                    // The `isAlive` check avoids calling into a view tree observer that can no
                    // longer be used.
                    v.viewTreeObserver.takeIf { it.isAlive }?.removeOnScrollChangedListener(scroll)
                    f.detached()
                }
            })
            // The attach listener fires only on later attaches, so a host already in a window is
            // wired here.
            if (host.isAttachedToWindow) {
                host.viewTreeObserver.addOnScrollChangedListener(scroll)
                host.post { f.sync(ask = true) }
            }
            return f
        }

        /** 0 for rank <= 1, 1 for rank <= 3, 2 otherwise. */
        fun tierOf(rank: Int): Int = when {
            // Zero and negative ranks also fall into tier 0.
            rank <= 1 -> 0
            rank <= 3 -> 1
            else -> 2
        }

        /**
         * Put the flame behind [row]'s existing background, around [slot], and
         * grow the row's start, top and bottom padding so the flame has room.
         */
        fun dress(row: LinearLayout, slot: View, rank: Int) {
            // Uses the default lenScale of 1.
            val f = FlameFrame(row, slot, rank)
            val flat = row.background
            // The flame is the first layer, so any existing background paints over it.
            row.background = if (flat == null) f else LayerDrawable(arrayOf(f, flat))

            // Reach comes from the slot's declared width, for example 120 at tier 1 gives 33. That
            // grows start padding to at least 19, top to 33 + 4 = 37, and bottom to 13. End
            // padding is never changed.
            val reach = ((slot.layoutParams?.width ?: 0) * LEN_SHARE[tierOf(rank)]).toInt()
            val start = row.paddingStart
            val end = row.paddingEnd
            val top = row.paddingTop
            val bot = row.paddingBottom
            row.setPaddingRelative(
                maxOf(start, (0.6f * reach).toInt()),
                maxOf(top, reach + reach / 8),
                end,
                maxOf(bot, (reach * 0.4f).toInt()),
            )

            // Same attach and scroll wiring as in `wear`, bound to the row.
            val scroll = ViewTreeObserver.OnScrollChangedListener { f.sync(ask = false) }
            row.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    v.viewTreeObserver.addOnScrollChangedListener(scroll)
                    v.post { f.reattached() }
                }
                override fun onViewDetachedFromWindow(v: View) {
                    v.viewTreeObserver.takeIf { it.isAlive }?.removeOnScrollChangedListener(scroll)
                    f.detached()
                }
            })
            if (row.isAttachedToWindow) {
                row.viewTreeObserver.addOnScrollChangedListener(scroll)
                row.post { f.sync(ask = true) }
            }
        }

        /** Max flames animating at once, shared across every flame on screen. */
        const val MAX_RUNNING = 4

        private const val ORANGE = -0x9600          // ff6a00
        private const val YELLOW = -0x3c00          // ffc400
        private const val ORANGE_CLEAR = 0x00ff6a00  // ff6a00 @ alpha 0
        private const val HOT = -0x928    // fffff6d8 — hot white-yellow

        private const val JET_HOT = -0x66000928    // 99fff6d8
        private const val JET_MID = 0x66ffa000     // ffa000 @ alpha .40

        private const val JET_HALF = 0.16f       // tier-0 jet half-height (× side)
        private const val BASE_SHARE = 0.92f     // tongue root radius (× half side)
        private const val TONGUE_WIDTH = 0.95f   // adjacent flames nearly touch
        private const val DOWN_SHARE = 0.35f     // length share of tongues pointing down
        /**
         * Number of sparks per tier-2 flame.
         */
        private const val SPARKS = 4
        /** Animation cadence (~12 fps). */
        const val FRAME_MS = 83L

        /** Phase drawn while not animating. */
        private const val STILL_PHASE = 3f

        /** Motion-gate site. */
        private const val MOTION_SITE = "afterburner_flame"

        /** Glow color per tier: orange at falling alpha. */
        private val EMBER = intArrayOf(0x66ff4a00, 0x4dff4a00, 0x33ff4a00)
    }

    /**
     * One clock for every flame on screen, running at most [MAX_RUNNING] at a
     * time; flames over capacity wait in line and start as slots open.
     */
    private object Ticker {
        /**
         * All ticks run on the main looper, where views are invalidated.
         */
        private val main = Handler(Looper.getMainLooper())
        /**
         * Linked sets ignore duplicates and keep insertion order, which makes `promote` first in,
         * first out.
         */
        private val frames = LinkedHashSet<FlameFrame>()
        private val waiting = LinkedHashSet<FlameFrame>() // live but over capacity
        /**
         * Guards against posting the tick twice.
         */
        private var posted = false
        private val tick = object : Runnable {
            override fun run() {
                // Reposts only while flames remain, so the loop stops by itself once the set
                // empties.
                posted = false
                // Invalidating makes each flame redraw with a phase taken from the current uptime.
                for (f in frames) f.invalidateSelf()
                if (frames.isNotEmpty()) {
                    posted = true
                    main.postDelayed(this, FRAME_MS)
                }
            }
        }

        fun full(): Boolean = frames.size >= MAX_RUNNING
        fun count(): Int = frames.size
        /**
         * Starts the tick only if it is not already pending.
         */
        fun add(f: FlameFrame) { waiting.remove(f); frames.add(f); if (!posted) { posted = true; main.postDelayed(tick, FRAME_MS) } }
        /**
         * Cancels the pending tick when no flames remain, and frees a slot for waiters only if the
         * flame was actually running.
         */
        fun remove(f: FlameFrame) { val was = frames.remove(f); if (frames.isEmpty() && posted) { main.removeCallbacks(tick); posted = false }; if (was) promote() }

        /** Live but over capacity: line up for a slot. */
        fun wait(f: FlameFrame) { waiting.add(f) }

        /** Left the line on its own (off screen). */
        fun unwait(f: FlameFrame) { waiting.remove(f) }

        /** Slots are free: let the next waiters re-check and start. */
        private fun promote() {
            // Each waiter is removed before its `sync`, which may start it, leave it stopped if
            // hidden or refused by the gate, or queue it again once the ticker is full, which ends
            // the loop.
            while (!full()) (waiting.firstOrNull() ?: break).let { waiting.remove(it); it.sync(ask = false) }
        }
    }
}
