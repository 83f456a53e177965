/*
 * Draws the worn ornaments of OrnamentSpecs and keeps the wearer's own picks. The three slots map
 * to their DisplayPrefs keys (frame -> decor_frame, avatar_ring -> decor_ring, name_ink ->
 * decor_ink). A frame is a stroke along a post's outline and a ring a stroke around an avatar:
 * both are one Art drawable whose style picks the pattern laid along the path (solid, double,
 * dashes, dots, stitches, rope or a repeated stamp), whether it glows, and whether its colour
 * stops run across it or around it. A name ink is a shader on the name's own text paint.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathDashPathEffect
import android.graphics.PathEffect
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object OrnamentDrawers {

    /** The wearable slots, in the order the appearance page lists them. */
    val SLOTS: List<String> = listOf("frame", "avatar_ring", "name_ink")

    /** The DisplayPrefs key holding the wearer's pick for [slot]. */
    fun prefKeyOf(slot: String): String = when (slot) {
        "frame" -> "decor_frame"
        "avatar_ring" -> "decor_ring"
        "name_ink" -> "decor_ink"
        else -> throw IllegalArgumentException("ornament slot: $slot")
    }

    /** The wearer's pick for [slot]; "none" when nothing is worn. */
    fun current(ctx: Context, slot: String): String = DisplayPrefs.getOrnament(ctx, prefKeyOf(slot))

    /** Stores the wearer's pick [id] for [slot] and marks it as the wearer's own choice. */
    fun store(ctx: Context, slot: String, id: String) {
        val key = prefKeyOf(slot)
        DisplayPrefs.setOrnament(ctx, key, id)
        DisplayPrefs.lookPicked(ctx, key)
    }

    /** The display name of [slot]. */
    fun slotLabel(slot: String): String = WikVanity.slotWord(slot)

    /** The display name of an ornament id; "none" reads as the no-decoration label. */
    fun labelOf(id: String): String = if (id == "none") WikDecor.labelOf("none") else OrnamentSpecs.label(id)

    /**
     * Dresses a post with the ornaments of [look]: its frame ornament over the post [frame] (along
     * the post's own outline when its background is a [PostFrameDrawable]) and its name ink on
     * [name], which sits on the [strip] colour. A slot not worn clears what an earlier look left.
     */
    fun dressPost(frame: View, name: TextView, look: PeopleLooks.Look, strip: Int) {
        val density = frame.resources.displayMetrics.density
        frame.foreground = specOf(look.frame, "frame")?.let {
            Art(it, density, frame.background as? PostFrameDrawable)
        }
        ink(name, specOf(look.nameInk, "name_ink"), strip)
    }

    /**
     * The ring [ringId] as a drawable filling [avatar]'s bounds, laid under [over] when given;
     * [over] alone (or null) when no known ring is worn.
     */
    fun ringUnder(avatar: View, ringId: String, over: Drawable?, density: Float): Drawable? {
        val ring = specOf(ringId, "avatar_ring")?.let { Art(it, density, null) } ?: return over
        if (over == null) return ring
        return LayerDrawable(arrayOf(ring, over)).also { it.setBounds(0, 0, avatar.width, avatar.height) }
    }

    /** The spec of [id] when it is a known ornament of [slot]; null for blank, "none" or other ids. */
    private fun specOf(id: String, slot: String): OrnamentSpecs.Spec? =
        if (id.isBlank() || id == "none") null else OrnamentSpecs.spec(id)?.takeIf { it.slot == slot }

    // ---- name inks ----

    /** Puts [spec]'s ink on [tv]'s text paint (or takes an ink off when [spec] is null). */
    private fun ink(tv: TextView, spec: OrnamentSpecs.Spec?, strip: Int) {
        if (spec == null) {
            tv.paint.shader = null
            tv.setShadowLayer(0f, 0f, 0f, 0)
            tv.invalidate()
            return
        }
        // The shader spans the laid-out text box, so it waits for the first layout.
        if (tv.width == 0 || tv.height == 0) {
            tv.post { if (tv.width > 0 && tv.height > 0) ink(tv, spec, strip) }
            return
        }
        val density = tv.resources.displayMetrics.density
        var stops = when (spec.mode) {
            // The holo ink runs through the hues.
            "cycle" -> IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 0.55f, 1f)) }
            else -> spec.colors
        }
        // Flipped inks turn their stops round on a dark band, so their light end meets the band.
        if (spec.flip && ColorUtils.calculateLuminance(strip) < 0.5) stops = stops.reversedArray()
        if (stops.size == 1) stops = intArrayOf(stops[0], stops[0])
        val w = tv.width.toFloat()
        val h = tv.height.toFloat()
        val x1 = if (spec.dir == "v") 0f else w
        val y1 = if (spec.dir == "v") h else 0f
        tv.paint.shader = if (spec.mode == "bands") {
            // Hard-edged bands: every colour holds its share, with no blend between them.
            val n = stops.size
            val colors = IntArray(n * 2) { stops[it / 2] }
            val pos = FloatArray(n * 2) { i -> ((i + 1) / 2).toFloat() / n }
            LinearGradient(0f, 0f, x1, y1, colors, pos, Shader.TileMode.CLAMP)
        } else {
            LinearGradient(0f, 0f, x1, y1, stops, null, Shader.TileMode.CLAMP)
        }
        when {
            // A glowing ink haloes in its middle colour; sparkle in its brightest.
            spec.mode == "glow" -> tv.setShadowLayer(4f * density, 0f, 0f, stops[stops.size / 2])
            spec.mode == "sparkle" -> tv.setShadowLayer(3f * density, 0f, 0f,
                stops.maxByOrNull { ColorUtils.calculateLuminance(it) } ?: stops[0])
            spec.edge != null -> tv.setShadowLayer(1f * density, 0f, 0f, spec.edge)
            else -> tv.setShadowLayer(0f, 0f, 0f, 0)
        }
        tv.invalidate()
    }

    // ---- frames and rings ----

    /**
     * A frame (with [post], along the post's outline; without, a rounded box) or a ring (a circle
     * in the middle of the bounds) in the style of [spec].
     */
    private class Art(
        private val spec: OrnamentSpecs.Spec,
        private val density: Float,
        private val post: PostFrameDrawable?,
    ) : Drawable() {
        private val ring = spec.slot == "avatar_ring"
        private var t = 0f
        private var w = 0f
        private var h = 0f
        private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
        }
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

        override fun onBoundsChange(bounds: Rect) {
            w = bounds.width().toFloat()
            h = bounds.height().toFloat()
            // Rings carry no thickness of their own: they scale with the avatar.
            t = if (ring) max(2f * density, min(w, h) * 0.08f) else max(1f, spec.t * density)
        }

        /** The path the pattern runs along, inset so a stroke of [inset] * 2 stays inside. */
        private fun outline(inset: Float): Path {
            if (ring) {
                return Path().apply { addCircle(w / 2f, h / 2f, max(0f, min(w, h) / 2f - inset), Path.Direction.CW) }
            }
            val iw = w - 2f * inset
            val ih = h - 2f * inset
            if (post != null) return post.shape(iw, ih, inset).also { it.offset(inset, inset) }
            val r = 12f * density
            return Path().apply { addRoundRect(RectF(inset, inset, w - inset, h - inset), r, r, Path.Direction.CW) }
        }

        /** The colour stops as a shader: around a ring (and for conic frames), else across. */
        private fun shaderOf(colors: IntArray): Shader? {
            if (colors.size < 2) return null
            val around = ring || spec.style.startsWith("conic") || spec.style == "cosmos"
            return if (around) SweepGradient(w / 2f, h / 2f, colors, null)
            else LinearGradient(0f, 0f, w, h, colors, null, Shader.TileMode.CLAMP)
        }

        private fun colorAt(i: Int): Int = spec.colors.getOrElse(i) { spec.colors.firstOrNull() ?: Color.WHITE }

        private fun stroke(canvas: Canvas, path: Path, width: Float, color: Int, shader: Shader?,
                           effect: PathEffect? = null, cap: Paint.Cap = Paint.Cap.BUTT, alpha: Int = 255) {
            line.strokeWidth = width
            line.color = color
            line.shader = shader
            line.pathEffect = effect
            line.strokeCap = cap
            line.alpha = alpha
            canvas.drawPath(path, line)
        }

        private fun stamp(canvas: Canvas, path: Path, shape: Path, advance: Float, color: Int) {
            fill.color = color
            fill.pathEffect = PathDashPathEffect(shape, advance, 0f, PathDashPathEffect.Style.ROTATE)
            canvas.drawPath(path, fill)
        }

        override fun draw(canvas: Canvas) {
            if (w <= 0f || h <= 0f) return
            canvas.save()
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            val mid = outline(t / 2f)
            val main = colorAt(0)
            val shader = shaderOf(spec.colors)
            // A soft halo first: wider, fainter passes of the same stroke.
            if (spec.style in GLOWING) {
                stroke(canvas, mid, t * 3f, main, shader, alpha = 50)
                stroke(canvas, mid, t * 2f, main, shader, alpha = 90)
            }
            when (spec.style) {
                "double", "deco" -> {
                    stroke(canvas, outline(t / 6f), t / 3f, main, shader)
                    stroke(canvas, outline(t * 5f / 6f), t / 3f, if (spec.style == "deco") colorAt(1) else main, null)
                }
                "dashed" -> stroke(canvas, mid, t, main, shader, DashPathEffect(floatArrayOf(t * 2f, t * 1.2f), 0f))
                "dots" -> stroke(canvas, mid, t, main, shader, DashPathEffect(floatArrayOf(0.1f, t * 2f), 0f), Paint.Cap.ROUND)
                "scallop" -> stroke(canvas, mid, t * 1.4f, main, shader, DashPathEffect(floatArrayOf(0.1f, t * 1.5f), 0f), Paint.Cap.ROUND)
                "pearls" -> {
                    stroke(canvas, mid, t / 4f, colorAt(1), null)
                    stroke(canvas, mid, t * 1.2f, main, null, DashPathEffect(floatArrayOf(0.1f, t * 1.6f), 0f), Paint.Cap.ROUND)
                }
                "pixel" -> stroke(canvas, mid, t, main, shader, DashPathEffect(floatArrayOf(t, t), 0f))
                "stitched", "greek" -> {
                    stroke(canvas, mid, t, colorAt(1), null)
                    stroke(canvas, mid, t / 3f, main, null, DashPathEffect(floatArrayOf(t * 0.8f, t * 0.6f), 0f))
                }
                "rope" -> {
                    stroke(canvas, mid, t, main, null, DashPathEffect(floatArrayOf(t, t), 0f))
                    stroke(canvas, mid, t, colorAt(1), null, DashPathEffect(floatArrayOf(t, t), t))
                }
                "xstitch" -> stamp(canvas, mid, crossStamp(t), t * 1.2f, main)
                "ticks" -> stamp(canvas, mid, tickStamp(t), t * 0.9f, main)
                "zigzag" -> stamp(canvas, mid, zigzagStamp(t), t * 1.2f, main)
                "petals" -> stamp(canvas, mid, petalStamp(t), t * 1.3f, main)
                "stars" -> {
                    stroke(canvas, mid, t / 4f, colorAt(1), null)
                    stamp(canvas, mid, starStamp(t), t * 1.8f, main)
                }
                "royal", "cosmos" -> {
                    stroke(canvas, mid, t, main, shader)
                    // Gems (royal) or stars (cosmos) along the band.
                    val dot = if (spec.style == "royal") colorAt(2) else Color.WHITE
                    stroke(canvas, mid, t * 0.45f, dot, null, DashPathEffect(floatArrayOf(0.1f, t * 3f), 0f), Paint.Cap.ROUND)
                }
                // line, solid, gradient, chamfer, metal, glow, neon, ember, flames, conic, ...
                else -> stroke(canvas, mid, t, main, shader)
            }
            canvas.restore()
        }

        override fun setAlpha(alpha: Int) {
            line.alpha = alpha
            fill.alpha = alpha
            invalidateSelf()
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            line.colorFilter = colorFilter
            fill.colorFilter = colorFilter
            invalidateSelf()
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /** The styles drawn with a halo. */
    private val GLOWING = setOf("glow", "neon", "ember", "flames", "conic_glow", "gradient_glow")

    // Stamps are centred on the path: x runs along it, y across it.

    private fun crossStamp(s: Float): Path = Path().apply {
        val a = s * 0.4f
        val k = s * 0.12f
        addRect(-a, -k, a, k, Path.Direction.CW)
        addRect(-k, -a, k, a, Path.Direction.CW)
        transform(android.graphics.Matrix().apply { setRotate(45f) })
    }

    private fun tickStamp(s: Float): Path = Path().apply {
        addRect(-s * 0.12f, -s * 0.6f, s * 0.12f, s * 0.6f, Path.Direction.CW)
    }

    private fun zigzagStamp(s: Float): Path = Path().apply {
        val k = s * 0.18f
        moveTo(-s * 0.6f, s * 0.4f)
        lineTo(0f, -s * 0.4f)
        lineTo(s * 0.6f, s * 0.4f)
        lineTo(s * 0.6f - k, s * 0.4f + k)
        lineTo(0f, -s * 0.4f + 2f * k)
        lineTo(-s * 0.6f + k, s * 0.4f + k)
        close()
    }

    private fun petalStamp(s: Float): Path = Path().apply {
        addOval(RectF(-s * 0.55f, -s * 0.3f, s * 0.55f, s * 0.3f), Path.Direction.CW)
    }

    private fun starStamp(s: Float): Path = Path().apply {
        val outer = s * 0.55f
        val inner = outer * 0.45f
        for (i in 0 until 10) {
            val r = if (i % 2 == 0) outer else inner
            val a = Math.toRadians(i * 36.0 - 90.0)
            val x = (r * cos(a)).toFloat()
            val y = (r * sin(a)).toFloat()
            if (i == 0) moveTo(x, y) else lineTo(x, y)
        }
        close()
    }
}
