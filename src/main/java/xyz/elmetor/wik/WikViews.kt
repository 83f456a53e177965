/*
 * Builds the themed pieces of control rows: capsule text pills and plates, square icon buttons on
 * coloured discs, stretched chip images, and a close button whose glyph follows the page-head
 * scale. Alongside them, iconSide, trimEnds, fitGap and fitGapScale work out item sizes and
 * spacing so that a row fills its width. iconSide, iconButton and trimEnds should be given the
 * same RowStyle. Otherwise the sizes computed for the margins will not match the margins actually
 * applied.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Shared view factories: the rounded "plate" buttons (pill, plate), the
 * icon buttons and the close button. They read the *current* theme tokens
 * at bind time, so callers must rebind (re-render their rows) on theme
 * changes.
 */
object WikViews {
    /**
     * A bordered rounded plate carrying [text]. [on] marks the pill active:
     * it is set activated and drawn in the theme's active ink. [toggle]
     * reports the pill to accessibility as a toggle.
     */
    fun pill(ctx: Context, text: String, on: Boolean, toggle: Boolean = false, onTap: () -> Unit): TextView {
        // Sizes are converted from dp to px as dp × density + 0.5, then truncated, which rounds to
        // the nearest pixel. At density 2.625, the 8dp margin gives 21 px and the 14dp padding
        // gives 37 px.
        val d = ctx.resources.displayMetrics.density
        return TextView(ctx).apply {
            this.text = text
            // The secondary text size is shifted by the user's font offset, which is read through
            // the application context.
            textSize = SizeTokens.secondary(DisplayPrefs.getFontOffset(ctx.applicationContext))
            // Active pills take the active ink over the theme's lit text colour.
            setTextColor(if (on) ThemeModule.get().activeInk(ThemeModule.get().litText()) else ThemeModule.get().ink(R.color.c_text))
            isActivated = on
            maxLines = 1
            // These are LinearLayout params, so the pill is meant to sit in a LinearLayout row,
            // spaced from its neighbour by the end margin.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = (8 * d + 0.5f).toInt() }
            setOnClickListener { onTap() }
            // plate runs last, after text and layout params are set. A null fill gives the
            // unfilled capsule.
            plate(this, fill = null, padH = (14 * d + 0.5f).toInt(), padV = (7 * d + 0.5f).toInt(), toggle = toggle)
        }
    }

    /**
     * Turns any TextView into a tappable capsule with a background, padding, button semantics for
     * accessibility, and, unless touchBox is false, an enlarged hit area. If touchBox is false,
     * the hit area stays at the view's own bounds.
     */
    fun plate(v: TextView, fill: Int?, padH: Int, padV: Int, touchBox: Boolean = true, toggle: Boolean = false) {
        // A plain capsule, or one filled with [fill].
        v.background = if (fill == null)
            CapsuleDrawable(v.context)
        else
            CapsuleDrawable(v.context, color = fill)
        v.isClickable = true
        v.isFocusable = true
        // padH is applied to both left and right, and padV to both top and bottom.
        SizeTokens.framePadVertLR(v, padH, padV, padH, padV)
        A11y.button(v, toggle)
        if (touchBox) {
            // Enlarge the touch area, then tuck it away from neighbours.
            HitBox.expand(v)
            HitBox.tuck(v)
        }
    }

    /**
     * Player-icon button with the default [RowStyle].
     */
    fun iconButton(ctx: Context, glyph: Int, label: String, tone: Tone, on: Boolean, side: Int, onTap: () -> Unit): ImageView =
        iconButton(ctx, glyph, label, tone, on, side, RowStyle.DEFAULT, onTap)

    /**
     * Player-icon button: the glyph on a themed disc of [side] px. [Tone.PLAIN]
     * uses the film-control disc (the lit disc plus a ring when [style] is lit
     * and [on]); [Tone.GO] / [Tone.STOP] use green / red discs with the glyph
     * tinted to the disc's contrasting ink. Each side gets a margin of
     * side / gapDivisor.
     */
    fun iconButton(
        ctx: Context, glyph: Int, label: String, tone: Tone, on: Boolean, side: Int,
        style: RowStyle, onTap: () -> Unit,
    ): ImageView {
        // This is integer division, so the fraction is dropped. A side of 48 or 50 with divisor 8
        // both give a 6 px margin.
        val gap = side / style.gapDivisor
        val module = ThemeModule.get()
        // Only PLAIN reacts to on and style.lit. GO and STOP always use their fixed colours.
        val discColor = when (tone) {
            Tone.PLAIN -> if (style.lit && on) module.filmControlDiscLit() else module.filmControlDisc()
            Tone.GO -> ThemeModule.get().ink(R.color.c_green)
            Tone.STOP -> ThemeModule.get().ink(R.color.c_red)
        }
        val view = ImageView(ctx)
        view.setImageDrawable(ThemeModule.get().art(glyph))
        VideoControls.dress(view, side)
        val disc = CapsuleDrawable(ctx, color = discColor)
        view.background = disc
        // This repeats the lit test used for discColor, so the ring is only ever drawn over the
        // lit disc. The LayerDrawable paints the disc first and the ring on top of it.
        if (tone == Tone.PLAIN && style.lit && on) {
            // Lit: ring the disc in the glyph colour.
            view.background = LayerDrawable(
                arrayOf<Drawable>(disc, CapsuleDrawable(ctx, false, module.filmControlGlyph(), LIT_RING_DP))
            )
        }
        // PLAIN glyphs keep the colours from art(). GO and STOP glyphs are tinted with
        // inkOn(discColor) so they contrast with the green or red disc.
        if (tone != Tone.PLAIN) {
            view.imageTintList = ColorStateList.valueOf(module.inkOn(discColor))
        }
        view.contentDescription = label
        // selected mirrors on for every tone, even when the row is not lit.
        view.isSelected = on
        view.isClickable = true
        view.isFocusable = true
        view.setOnClickListener { onTap() }
        // Each button occupies side + 2 × gap across the row, which is exactly the width iconSide
        // budgets when endGaps is true.
        view.layoutParams = LinearLayout.LayoutParams(side, side).apply {
            marginStart = gap
            marginEnd = gap
        }
        return view
    }

    /** Full-size image that stretches over its chip. */
    fun chipArt(ctx: Context): ImageView = ImageView(ctx).apply {
        // The image fills its FrameLayout parent. FIT_XY stretches it to fit and ignores its
        // aspect ratio.
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        scaleType = ImageView.ScaleType.FIT_XY
    }

    enum class Tone { PLAIN, GO, STOP }

    /**
     * Layout of one icon row: margins of side / [gapDivisor] around each button,
     * whether the outer buttons keep them ([endGaps]), and whether active
     * plain buttons are drawn lit ([lit]).
     */
    data class RowStyle(val gapDivisor: Int, val endGaps: Boolean, val lit: Boolean = false) {
        companion object {
            /** Gaps of side/8 on every side, unlit. */
            val DEFAULT = RowStyle(gapDivisor = GAP_DIVISOR, endGaps = true)
        }
    }

    /**
     * Side of each icon button in a row of [n] buttons across [rowPx]: the
     * natural disc size, shrunk to fit the row with its gaps, but never below
     * the action-icon minimum. Each new combination is logged once under [tag].
     */
    fun iconSide(
        ctx: Context, rowPx: Int, n: Int, tag: String, what: String,
        style: RowStyle = RowStyle.DEFAULT,
    ): Int {
        // The natural size is the video-control side times DISC_RATIO, rounded. For example, 40 px
        // gives 52 px.
        val natural = (VideoControls.sidePx(ctx) * DISC_RATIO + 0.5f).toInt()
        val floor = (SizeTokens.iconActionDp() * ctx.resources.displayMetrics.density + 0.5f).toInt()
        // n is clamped to at least 1 so the division below cannot be by zero. The log key still
        // records the raw n.
        val nn = Math.max(1, n)
        // With endGaps, each button takes side × (1 + 2/g). Without them, only the n − 1 inner
        // spaces carry two margins. For rowPx 600, n 5 and g 8, the first case gives 600 / 6.25 =
        // 96 and the second gives 600 / 6 = 100.
        val fit = (rowPx / (if (style.endGaps) nn * (1f + 2f / style.gapDivisor)
        else nn * 1f + (nn - 1) * (2f / style.gapDivisor))).toInt()
        // When fit is smaller than floor, the floor wins and the row ends up wider than rowPx.
        val side = Math.max(floor, Math.min(natural, fit))
        // HashSet.add returns true only for a key it has not seen before, so each combination is
        // logged once per process. Style details are added to the key only for non-default styles.
        if (loggedSides.add("$what|$rowPx|$n${if (style == RowStyle.DEFAULT) "" else " gap=1/${style.gapDivisor} ends=${style.endGaps}${if (style.lit) " lit" else ""}"}")) Log.i(
            tag, "$what icons n=$n row=$rowPx want=$natural fit=$fit side=$side" +
                    if (style == RowStyle.DEFAULT) "" else " gap=1/${style.gapDivisor} ends=${style.endGaps}${if (style.lit) " lit" else ""}"
        )
        return side
    }

    /**
     * Drop the outer margins of the first and last child when [style] has no
     * end gaps.
     */
    fun trimEnds(row: LinearLayout, style: RowStyle) {
        // Children whose params are not LinearLayout.LayoutParams are skipped. With a single
        // child, both of its outer margins are cleared.
        if (style.endGaps || row.childCount == 0) return
        (row.getChildAt(0).layoutParams as? LinearLayout.LayoutParams)?.marginStart = 0
        (row.getChildAt(row.childCount - 1).layoutParams as? LinearLayout.LayoutParams)?.marginEnd = 0
    }

    /**
     * The uniform clear GAP between a row's adjacent items that lets the row
     * FILL its width: the slack shared evenly between the items, clamped to
     * [minPx]..[maxPx]. A row whose items already meet the width keeps the
     * compact [minPx]; a sparse row spreads them with up to [maxPx] between.
     */
    fun fitGap(rowPx: Int, widths: List<Int>, minPx: Int, maxPx: Int): Int {
        // Fewer than two items means there are no gaps, so the result is 0 whatever minPx is.
        val gaps = widths.size - 1
        if (gaps <= 0) return 0
        // slack can be negative when the items overflow the row; coerceIn then raises the gap to
        // minPx. minPx must not exceed maxPx, or coerceIn throws. Example: rowPx 300 with three
        // widths of 80 gives slack 60 and 30 per gap, clamped to 24 if maxPx is 24.
        val slack = rowPx - widths.sum()
        return (slack / gaps).coerceIn(minPx, maxPx)
    }

    /**
     * [fitGap] plus a uniform shrink factor for the items: the factor that
     * makes the row fit at [minPx] gaps, but never one that takes [heightPx]
     * below [floorPx] (capped at 1). Returns the gap for the scaled widths
     * and the factor, `1f` when the row already fits.
     */
    fun fitGapScale(
        rowPx: Int, widths: List<Int>, heightPx: Int, minPx: Int, maxPx: Int, floorPx: Int,
    ): Pair<Int, Float> {
        val total = widths.sum()
        // Empty, zero-width or zero-row inputs skip scaling and return a factor of 1.
        if (widths.isEmpty() || total <= 0 || rowPx <= 0)
            return fitGap(rowPx, widths, minPx, maxPx) to 1f
        // avail is the width left for the items once minimum gaps are reserved. For rowPx 300,
        // three widths of 120 (total 360) and minPx 10, avail is 280 and the factor is 280 / 360 ≈
        // 0.778.
        val avail = rowPx - minPx * (widths.size - 1)
        var factor = if (total <= avail) 1f
        else avail.toFloat() / total
        if (heightPx > 0) {
            val height = heightPx.toFloat()
            val floor = floorPx.toFloat()
            // With heightPx 100 and floorPx 90, 100 × 0.778 = 77.8 is below 90, so the factor
            // becomes 0.9 and the row overflows at minimum gaps. min keeps the factor at most 1
            // even when floorPx exceeds heightPx.
            if (height * factor < floor) factor = min(1f, floor / height)
        }
        // Truncation can leave the scaled widths a few pixels short; for example, 120 × 0.778
        // gives 93. fitGap then counts those pixels as slack.
        val scaled = widths.map { (it * factor).toInt() }
        return fitGap(rowPx, scaled, minPx, maxPx) to factor
    }

    /**
     * Close button in a square box sized from the page-head 48dp box, with
     * the glyph scaled inside it by [closeGlyph].
     */
    fun closeButton(ctx: Context, onTap: () -> Unit): ImageButton {
        val d = ctx.resources.displayMetrics.density
        // boxPx is the scaled page-head box. closeGlyph also gets the unscaled 48dp size as its
        // base box.
        val boxPx = (SizeTokens.pageHeadBoxDp(48) * d + 0.5f).toInt()
        val btn = ImageButton(ctx).apply {
            setImageResource(R.drawable.ic_close_24)
            imageTintList = ColorStateList.valueOf(ThemeModule.get().ink(R.color.c_subtext))
            background = null
            // This must come after setImageResource, because closeGlyph reads the drawable and the
            // scale type.
            closeGlyph(this, boxPx, (48 * d + 0.5f).toInt())
            contentDescription = tr(R.string.common_close_cd)
            setOnClickListener { onTap() }
        }
        btn.layoutParams = LinearLayout.LayoutParams(boxPx, boxPx)
        return btn
    }

    /**
     * Scale the close glyph by the page-head scale INSIDE its fixed [boxPx]
     * box, centering it with padding. The glyph's base size is its intrinsic
     * size for a CENTER glyph, else what [baseBoxPx] leaves inside the
     * button's padding. Does nothing at scale 1.
     */
    fun closeGlyph(button: ImageView, boxPx: Int, baseBoxPx: Int) {
        val k = SizeTokens.pageHeadScale()
        // The scale is compared to 1 within a small tolerance. At scale 1, neither the padding nor
        // the scale type is touched.
        if (abs(k - 1.0) < 1e-9) return                       // scale 1: leave the glyph as is
        val drawable = button.drawable
        val base = if (button.scaleType == ImageView.ScaleType.CENTER && drawable != null && drawable.intrinsicWidth > 0)
            min(drawable.intrinsicWidth, drawable.intrinsicHeight)
        else min(baseBoxPx - button.paddingLeft - button.paddingRight,
                 baseBoxPx - button.paddingTop - button.paddingBottom)
        button.scaleType = ImageView.ScaleType.FIT_CENTER     // shrink (pad) or grow (clip) within the fixed box
        // The scaled glyph is clamped to 1..boxPx, and the remaining space becomes padding. For
        // boxPx 54, base 24 and k 1.25, the glyph is 30 and spare is 24, giving 12 px each side.
        // An odd spare puts the extra pixel at the end and bottom.
        val spare = boxPx - (max(1, base) * k + 0.5).toInt().coerceIn(1, boxPx)
        val pad = spare / 2
        // Relative padding makes start and end follow the layout direction.
        button.setPaddingRelative(pad, pad, spare - pad, spare - pad)
    }

    /**
     * This set is shared by every iconSide call in the process and holds one key per logged
     * combination.
     */
    private val loggedSides = HashSet<String>()

    private const val GAP_DIVISOR = 8
    private const val LIT_RING_DP = 1.5f
    private const val DISC_RATIO = 1.3f
}
