/*
 * The app's size rules in one place. Text sizes and frame paddings follow the user's font level
 * (DisplayPrefs.getFontOffset, 4..9, 6 drawn as authored); icon sizes follow the icon level
 * (DisplayPrefs.iconLevel). Each level is one step of LEVEL_STEP larger or smaller than the one
 * below or above it. A frame keeps the padding it was given (or had when first framed) per view,
 * so framing again at another level scales from that base instead of compounding. The picker and
 * message-bubble geometry follows the display's short side, which WikActivity calibrates before
 * anything inflates. Frames are touched on the main thread only.
 */
package xyz.elmetor.wik

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/** Text, frame, icon and layout sizes, scaled by the user's levels. */
object SizeTokens {

    /** The level at which every token is its authored size. */
    private const val BASE_LEVEL = 6

    /** Growth per level: a major-second step, so level 9 is about 1.42x and level 4 about 0.79x. */
    private const val LEVEL_STEP = 1.125f

    /** Sp that one unit of a face's level bias adds; WikText takes it out and puts it back by the same figure. */
    private const val SP_PER_BIAS = 1.8806789f

    /** The short side assumed until [calibrate] runs: the narrowest common phone. */
    private const val DEFAULT_SHORT_DP = 360f

    /** A message bubble spans this share of the short side, and its content sits this far inside it. */
    private const val BUBBLE_SHARE = 0.8f
    private const val BUBBLE_PAD_DP = 12f

    /** A link card reaches this far past the bubble's content on each side, so it stays inside the bubble. */
    private const val EMBED_OVERHANG_DP = 8f

    /** Padding inside a link card, the gap below it, and the side of a quote's thumbnail. */
    private const val EMBED_PAD_DP = 8f
    private const val POST_GAP_DP = 8f
    private const val REPLY_THUMB_DP = 64f

    /** A nested corner is never drawn square. */
    private const val MIN_CORNER_DP = 2f

    /** The gap between header slots, at the base icon level. */
    private const val HEADER_SLOT_GAP_DP = 8f

    /** Emoji picker: grid rows shown at once and the sheet's side margin. */
    private const val PICKER_ROWS = 5
    private const val PICKER_EDGE_DP = 8f

    @Volatile private var mShortDp = DEFAULT_SHORT_DP

    private fun levelScale(level: Float): Float = LEVEL_STEP.pow(level - BASE_LEVEL)

    // ---- text (sp) ------------------------------------------------------------------------

    /** [size] sp drawn at font level [fo], with no face's bias. */
    fun text(size: Float, fo: Int): Float = size * levelScale(fo.toFloat())

    /** [size] sp at font level [fo] as drawn in [family], its level bias included. */
    fun textIn(size: Float, fo: Int, family: WikFonts.Family): Float =
        text(size, fo) + family.levelBias * SP_PER_BIAS

    /** [base] sp at font level [fo] in the user's own font. */
    fun at(base: Float, fo: Int): Float = textIn(base, fo, WikFonts.now())

    /** [base] sp at the stored font level, in the user's own font. */
    fun at(base: Float, ctx: Context): Float = at(base, DisplayPrefs.getFontOffset(ctx.applicationContext))

    /** Page titles. */
    fun hero(fo: Int): Float = at(22f, fo)

    /** Row titles and the main line of a control. */
    fun main(fo: Int): Float = at(16f, fo)

    /** Running text: post bodies, names in lists, notes. */
    fun body(fo: Int): Float = at(15f, fo)

    /** The line under a title. */
    fun sub(fo: Int): Float = at(14f, fo)

    /** Pills and secondary lines. */
    fun secondary(fo: Int): Float = at(13f, fo)

    /** Times, counts and section captions. */
    fun meta(fo: Int): Float = at(12f, fo)

    /** The smallest text, spacers included. */
    fun micro(fo: Int): Float = at(10f, fo)

    /** The name of a level's size chip: its size against the authored one, "100%" at the base level. */
    fun levelLabel(level: Int): String = "${(levelScale(level.toFloat()) * 100).roundToInt()}%"

    /** The text level of a link card inside a post at level [fo]: one level smaller. */
    fun embedFo(fo: Int): Int = fo - 1

    // ---- frames (px) ----------------------------------------------------------------------

    /** Padding scale at font level [fo]; below 1 the small levels shrink frames. */
    fun frameScale(fo: Int): Float = levelScale(fo.toFloat())

    /** How often [framePad] framed a view by its own padding, and how many views it adopted a base from. */
    @Volatile var frameCalls = 0
        private set
    @Volatile var frameAdopted = 0
        private set

    /** A view's unscaled padding: start/end or left/right, and whether the sides scale too. */
    private class Frame(val a: Int, val top: Int, val b: Int, val bottom: Int, val relative: Boolean, val sides: Boolean)

    private val frames = WeakHashMap<View, Frame>()
    private val boxes = WeakHashMap<View, Int>()

    /**
     * Pads [v] to font level [fo] from its frame base: the padding a framePad call gave it, or
     * else the padding it has now, adopted as its base the first time.
     */
    fun framePad(v: View, fo: Int) {
        frameCalls++
        val f = frames[v] ?: Frame(v.paddingStart, v.paddingTop, v.paddingEnd, v.paddingBottom, relative = true, sides = true)
            .also { frames[v] = it; frameAdopted++ }
        pad(v, f, fo)
    }

    /** Pads [v] with start/top/end/bottom px scaled to font level [fo]. */
    fun framePad(v: View, fo: Int, start: Int, top: Int, end: Int, bottom: Int) =
        keep(v, Frame(start, top, end, bottom, relative = true, sides = true), fo)

    /** Pads [v] with left/top/right/bottom px scaled to font level [fo], the view's stored level unless given. */
    fun framePadLR(v: View, left: Int, top: Int, right: Int, bottom: Int, fo: Int = levelOf(v)) =
        keep(v, Frame(left, top, right, bottom, relative = false, sides = true), fo)

    /** Pads [v] with left/top/right/bottom px, only top and bottom scaled to the view's stored level. */
    fun framePadVertLR(v: View, left: Int, top: Int, right: Int, bottom: Int) =
        keep(v, Frame(left, top, right, bottom, relative = false, sides = false), levelOf(v))

    /**
     * Scales [v]'s minimum height, as it was when first boxed, to font level [fo]. With [floor]
     * the box only grows; without it the small levels shrink it too.
     */
    fun frameBox(v: View, fo: Int, floor: Boolean) {
        val base = boxes[v] ?: ((v as? TextView)?.minHeight ?: v.minimumHeight).also { boxes[v] = it }
        if (base <= 0) return
        val h = scaled(base, fo, floor)
        if (v is TextView) v.minHeight = h else v.minimumHeight = h
    }

    /** A minimum height of [px] scaled to [v]'s stored font level. */
    fun frameMinOf(v: View, px: Int): Int = scaled(px, levelOf(v), false)

    /** A minimum height of [dp] in px at font level [fo]; with [floor] never below [dp] itself. */
    fun frameMinPx(ctx: Context, dp: Float, fo: Int, floor: Boolean): Int = scaled(px(ctx, dp), fo, floor)

    /** [dp] in px at font level [fo]. */
    fun framePx(ctx: Context, dp: Float, fo: Int): Int =
        (dp * ctx.resources.displayMetrics.density * frameScale(fo) + 0.5f).toInt()

    private fun keep(v: View, f: Frame, fo: Int) {
        frames[v] = f
        pad(v, f, fo)
    }

    private fun pad(v: View, f: Frame, fo: Int) {
        val k = frameScale(fo)
        fun s(px: Int) = (px * k + 0.5f).toInt()
        val a = if (f.sides) s(f.a) else f.a
        val b = if (f.sides) s(f.b) else f.b
        if (f.relative) v.setPaddingRelative(a, s(f.top), b, s(f.bottom))
        else v.setPadding(a, s(f.top), b, s(f.bottom))
    }

    private fun scaled(px: Int, fo: Int, floor: Boolean): Int {
        val h = (px * frameScale(fo) + 0.5f).toInt()
        return if (floor) max(h, px) else h
    }

    private fun levelOf(v: View): Int = DisplayPrefs.getFontOffset(v.context.applicationContext)

    // ---- icons (dp) -----------------------------------------------------------------------

    private fun iconScale(): Float = levelScale(DisplayPrefs.iconLevel().toFloat())

    private fun icon(dp: Int): Int = (dp * iconScale() + 0.5f).toInt()

    /** Toolbar glyphs. */
    fun iconToolbarDp(): Int = icon(24)

    /** Icons inside a line of text: coins, checks, sender marks. */
    fun iconInlineDp(): Int = icon(20)

    /** Identity pictures beside a name. */
    fun iconIdentityDp(): Int = icon(32)

    /** The author's picture in a link card's header. */
    fun iconEmbedDp(): Int = icon(32)

    /** The smallest icon button. */
    fun iconActionDp(): Int = icon(36)

    /** App icons and faces leading a row. */
    fun iconChipDp(): Int = icon(40)

    /** The identity picture of a row in a list of [kind]: a people list leads with a chip-sized face. */
    fun rowIdentityDp(kind: String): Int = if (kind == "users") iconChipDp() else iconIdentityDp()

    /** A sender glyph as tall as [sp] text is drawn with the system font scale. */
    fun senderGlyphDp(ctx: Context, sp: Float): Int = (sp * ctx.resources.configuration.fontScale + 0.5f).toInt()

    /** The scale of page-head glyphs: the icon level's. */
    fun pageHeadScale(): Float = iconScale()

    /** A page-head button box of [base] dp: it grows with the icon level but never shrinks below a touch of [base]. */
    fun pageHeadBoxDp(base: Int): Int = max(base, (base * pageHeadScale() + 0.5f).toInt())

    /** A page-head picture of [base] dp at the icon level. */
    fun pageHeadDp(base: Int): Int = (base * pageHeadScale() + 0.5f).toInt()

    /** The gap between header slots in px at [density]. */
    fun headerSlotGapPx(density: Float): Int = (HEADER_SLOT_GAP_DP * iconScale() * density + 0.5f).toInt()

    // ---- display geometry -----------------------------------------------------------------

    /** Takes the display's short side in dp; the picker and bubble sizes follow it. */
    fun calibrate(shortDp: Float) {
        mShortDp = shortDp
    }

    /** The side of one emoji cell. */
    fun pickerCellDp(): Int = icon(40)

    /** Emoji columns that fit across the short side, at least one. */
    fun pickerCols(): Int = ((mShortDp - 2 * PICKER_EDGE_DP) / pickerCellDp()).toInt().coerceAtLeast(1)

    /** The emoji grid's viewport height. */
    fun pickerGridDp(): Int = PICKER_ROWS * pickerCellDp()

    /** The width of one category tab. */
    fun pickerTabDp(): Int = icon(44)

    /** The width inside a message bubble's padding. */
    fun bubbleContentWidthPx(ctx: Context): Int = px(ctx, mShortDp * BUBBLE_SHARE - 2 * BUBBLE_PAD_DP)

    /** How far a link card reaches past the bubble's content on each side. */
    fun embedCardOverhangPx(ctx: Context): Int = px(ctx, EMBED_OVERHANG_DP)

    /** A link card's width: the bubble's content plus both overhangs. */
    fun embedCardWidthPx(ctx: Context): Int = bubbleContentWidthPx(ctx) + 2 * embedCardOverhangPx(ctx)

    /** The padding inside a link card at [density]. */
    fun embedHeaderPadPx(density: Float): Int = (EMBED_PAD_DP * density + 0.5f).toInt()

    /** The gap between a link card and the post text under it. */
    fun headerPadPostPx(ctx: Context): Int = px(ctx, POST_GAP_DP)

    /** A link card's corner, concentric with the message's [outer] corner at the card's inset. */
    fun embedCornerPx(ctx: Context, outer: Float): Float =
        insetCornerPx(ctx, outer, px(ctx, BUBBLE_PAD_DP - EMBED_OVERHANG_DP))

    /** The corner of a box set [inset] px inside one with [radius]: radius less inset, never square. */
    fun insetCornerPx(ctx: Context, radius: Float, inset: Int): Float =
        max(radius - inset, MIN_CORNER_DP * ctx.resources.displayMetrics.density)

    /** The tallest a card's picture may be: as tall as the card is wide. */
    fun picCardMediaMaxHPx(ctx: Context): Int = embedCardWidthPx(ctx)

    /** The side of a quoted post's thumbnail. */
    fun replyThumbPx(ctx: Context): Int = px(ctx, REPLY_THUMB_DP)

    /** A quote's thumbnail box inside a band [bandW] wide: width and maximum height, both at most [thumbPx]. */
    fun replyThumbBoxOf(bandW: Int, maxHPx: Int, thumbPx: Int): IntArray =
        intArrayOf(min(bandW, thumbPx), min(maxHPx, thumbPx))

    /**
     * Fits a capped picture box to a [w] x [h] bitmap: an ImageView with a fixed width and a
     * maximum height gets the height of the bitmap's shape at that width, up to the cap. Other
     * views keep their box.
     */
    fun picFitBox(iv: ImageView, w: Int, h: Int) {
        val lp = iv.layoutParams ?: return
        if (lp.width <= 0 || iv.maxHeight == Int.MAX_VALUE || w <= 0 || h <= 0) return
        val fit = (lp.width.toLong() * h / w).toInt().coerceAtMost(iv.maxHeight)
        if (lp.height == fit) return
        lp.height = fit
        iv.layoutParams = lp
    }

    private fun px(ctx: Context, dp: Float): Int = (dp * ctx.resources.displayMetrics.density + 0.5f).toInt()
}
