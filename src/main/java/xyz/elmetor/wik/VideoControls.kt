/*
 * Sizes, places and colors three corner buttons and a seek bar inside the FrameLayout of a video
 * tile. place derives one button side from the box width, pins the buttons to the bottom-end
 * corner slot by slot with room left below, then hands the same margin to placeSeek so the bar
 * spans the box under them; seekIn makes the bar when a tile has none. Per-seek-bar state lives in
 * weak maps, while the log set and nudge counters stay in the object for the life of the process.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import java.util.WeakHashMap

/**
 * The corner controls and the seek bar painted on top of an inline video tile.
 */
object VideoControls {

    /**
     * sidePx scales the action icon size by this; if iconActionDp returned 24, that is 36 dp, or
     * 108 px at density 3.
     */
    const val SIZE_RATIO = 1.5f

    private const val FILM_SEEK_RING_DP = 1.5f
    /**
     * Thumb size for the ringed disc when the platform thumb reports no intrinsic size.
     */
    private const val FILM_SEEK_RING_THUMB_DP = 16f

    const val FILM_SIZE_RATIO = 1.75f

    /** The share of the box width the three corner buttons may take together. */
    const val FIT_SHARE = 0.6f

    /** Scroll distance, in dp, that adds up to one nudge. */
    const val NUDGE_DP = 8f

    /** Minimum time between two nudges. */
    const val NUDGE_GAP_MS = 250L

    /** At least this far from the tile edge, whatever the radius. */
    const val MIN_MARGIN_DP = 6

    /** The share of the clip's corner radius used as margin. */
    const val CORNER_SHARE = 0.35f

    const val HIDE_AFTER_MS = 3000L

    /** The three buttons occupy slots 0..2 from the bottom-end corner: slot 0 hugs it, the rest
     *  step inward by one button plus a margin. */
    const val SLOT_VOL = 0
    const val SLOT_FULL = 1
    const val SLOT_PLAY = 2

    /**
     * INVISIBLE, not GONE: the view keeps its layout space while hidden.
     */
    const val HIDDEN_WHILE_PLAYING = View.INVISIBLE

    /** A corner button is padded by its side divided by this. */
    const val INSET_DIVISOR = 5

    private const val TAG = "WikVideo"

    /** One geometry log line per `(box, side)` pair. */
    private val logged = HashSet<String>()

    /**
     * The thumb a seek bar had before its first ring was applied, so a zero ring can restore it;
     * weak keys let discarded seek bars be collected.
     */
    private val platformThumbs = WeakHashMap<SeekBar, Drawable>()
    /**
     * The packed color key of the ring thumb each seek bar currently wears.
     */
    private val ringWorn = WeakHashMap<SeekBar, Long>()

    fun sidePx(ctx: Context): Int {
        return (SizeTokens.iconActionDp() * SIZE_RATIO * ctx.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun filmSidePx(ctx: Context): Int =
        (SizeTokens.iconActionDp() * FILM_SIZE_RATIO * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /** The margin in pixels: a share of the clip's corner radius, never below [MIN_MARGIN_DP]. */
    fun marginPx(ctx: Context, clipCornerPx: Float): Int {
        // Example at density 2: the floor is 12 px; a 24 px corner gives 8.9, truncated to 8, so
        // 12 wins; a 48 px corner gives 17.
        val floor = (MIN_MARGIN_DP * ctx.resources.displayMetrics.density + 0.5f).toInt()
        return maxOf(floor, (clipCornerPx * CORNER_SHARE + 0.5f).toInt())
    }

    /**
     * Pin the three corner buttons to the bottom-end corner of their [FrameLayout]. [boxW] <= 0
     * means the box width is unknown, and the buttons get their full side.
     */
    fun place(ctx: Context, play: ImageView, vol: ImageView, full: ImageView, boxW: Int, margin: Int) {
        val floor = (SizeTokens.iconActionDp() * ctx.resources.displayMetrics.density + 0.5f).toInt()
        val uncapped = filmSidePx(ctx)
        // Shrink the buttons so all three fit into FIT_SHARE of the box, but never below the floor.
        val side = when {
            // Otherwise three sides plus four margins must fit FIT_SHARE of the box: 600 px wide
            // with margin 12 gives (360 - 48) / 3 = 104, then clamped between floor and uncapped.
            boxW <= 0 -> uncapped
            else -> maxOf(floor, minOf(uncapped, ((boxW * FIT_SHARE).toInt() - margin * 4) / 3))
        }
        if (logged.add("$boxW|$side")) {
            Log.i(TAG, "video controls: box ${boxW}px -> side ${side}px " +
                "(wanted $uncapped, floor $floor, margin $margin)" +
                if (side < uncapped) " SHRUNK to fit" else "")
        }
        put(vol, side, margin, SLOT_VOL)
        put(full, side, margin, SLOT_FULL)
        put(play, side, margin, SLOT_PLAY)
        // The seek bar is only re-placed when one already exists, and it gets the same margin so
        // it lines up with the buttons.
        seekOf(play)?.let { placeSeek(it, play, boxW, margin) }
    }

    /**
     * Expects the view to already carry FrameLayout.LayoutParams; the cast fails otherwise.
     */
    private fun put(v: ImageView, px: Int, margin: Int, slot: Int) {
        (v.layoutParams as FrameLayout.LayoutParams).apply {
            width = px
            height = px
            gravity = Gravity.BOTTOM or Gravity.END
            marginStart = 0
            topMargin = 0
            // Side 104 and margin 12 give end margins 12, 128 and 244 for slots 0, 1 and 2.
            marginEnd = margin + slot * (px + margin)
            // Leave room for the seek bar below the buttons.
            bottomMargin = margin + seekBarPx(v.context)
            // Assigning the params back is what makes the view lay out again.
            v.layoutParams = this
        }
        dress(v, px)
    }

    /** Dress one corner button: the theme's disc and glyph colors, padded inside its side. */
    fun dress(v: ImageView, px: Int) {
        val g = ThemeModule.get()
        v.background = CapsuleDrawable(
            v.context,
            color = g.filmControlDisc(),
        )
        v.imageTintList = ColorStateList.valueOf(g.filmControlGlyph())
        v.scaleType = ImageView.ScaleType.FIT_CENTER
        // A 104 px side gets 20 px of padding on every edge.
        val pad = px / INSET_DIVISOR
        v.setPadding(pad, pad, pad, pad)
    }

    /** Reveal or hide a set of controls; returns what the fade reports, false for an empty set. */
    fun show(controls: List<View>, v: Int): Boolean {
        if (controls.isEmpty()) return false
        // A volume slider anchored on one of the controls goes away with them.
        if (v != View.VISIBLE) for (k in controls) VolumeControl.dismissIfAnchor(k)
        return AutoHide.Fade.write(controls, v)
    }

    /** Whether a volume slider is anchored on, or a seek bar is being dragged in, this set. */
    fun sliderOpenOn(controls: List<View>): Boolean = controls.any {
        VolumeControl.isAnchor(it) || (it is FilmSeekBar && it.dragging)
    }

    /** The seek bar's height, in pixels. */
    fun seekBarPx(ctx: Context): Int =
        ctx.resources.getDimensionPixelSize(R.dimen.film_seek_bar_h)

    /** The seek bar among the play button's siblings, if there is one. */
    fun seekOf(play: View): FilmSeekBar? {
        // Returns the first FilmSeekBar among the play button's siblings, in child order.
        val box = play.parent as? FrameLayout ?: return null
        for (i in 0 until box.childCount) box.getChildAt(i).let { if (it is FilmSeekBar) return it }
        return null
    }

    /** The seek bar beside the play button, created hidden if missing. Null when the parent is not
     *  a [FrameLayout]. */
    fun seekIn(play: View): FilmSeekBar? {
        seekOf(play)?.let { return it }
        val box = play.parent as? FrameLayout ?: return null
        // Starts GONE with a zero-width placeholder that placeSeek sizes right away.
        val v = FilmSeekBar(box.context).apply { visibility = View.GONE }
        box.addView(v, FrameLayout.LayoutParams(
            0, seekBarPx(box.context),
            Gravity.START or Gravity.BOTTOM))
        // Margin 0 makes placeSeek derive the inset from the play button; before layout box.width
        // is 0, so the bar has zero width until it is placed again.
        placeSeek(v, play, box.width, 0)
        Log.i(TAG, "seek bar made in a film box (${box.javaClass.simpleName})")
        return v
    }

    /** Put a seek bar where it belongs: [boxW] = the box width (`0` = read it from the parent),
     *  [margin] = the inset the corner buttons reserve (`0` = derive it from the play button). */
    fun placeSeek(seek: FilmSeekBar, play: View, boxW: Int, margin: Int) {
        val lp = play.layoutParams as? FrameLayout.LayoutParams ?: return
        val parentView = play.parent as? View
        val boxWidth = if (boxW > 0) boxW else parentView?.width ?: 0
        val h = seekBarPx(seek.context)
        // put sets the button's bottomMargin to margin plus bar height, so subtracting the height
        // recovers the margin: 12 + 30 - 30 = 12.
        val side = if (margin > 0) margin else maxOf(0, lp.bottomMargin - h)
        // A 600 px box with an inset of 12 gives a 576 px bar.
        val w = maxOf(0, boxWidth - side * 2)
        val p = seek.layoutParams as? FrameLayout.LayoutParams ?: return
        // Only touch the layout params when something changed, to avoid needless relayouts.
        if (p.width != w || p.height != h + side ||
            p.marginStart != side || p.marginEnd != side ||
            p.bottomMargin != 0 || p.gravity != Gravity.START or Gravity.BOTTOM) {
            p.width = w
            // The view is taller than the track by the inset; dressSeek turns that extra strip
            // into bottom padding, so the track sits directly under the buttons.
            p.height = h + side
            p.gravity = Gravity.START or Gravity.BOTTOM
            p.marginStart = side
            p.marginEnd = side
            p.topMargin = 0
            p.bottomMargin = 0
            seek.layoutParams = p
        }
        dressSeek(seek, h, side)
    }

    fun dressSeek(seek: FilmSeekBar, h: Int, belowPx: Int) {
        dressFilmSeek(seek)
        // Only cleared when set, to avoid a needless redraw.
        if (seek.background != null) seek.background = null
        val pad = h / 2
        // Returning when the padding already matches avoids a relayout on every placement.
        if (seek.paddingStart == pad && seek.paddingEnd == pad &&
            seek.paddingTop == 0 && seek.paddingBottom == belowPx) return
        seek.setPaddingRelative(pad, 0, pad, belowPx)
    }

    /** Dress a [SeekBar] in the theme's film colors. A nonzero ring color swaps the thumb for a
     *  ringed disc; zero restores the platform thumb, tinted. Keyed on the colors, so repeated
     *  calls with the same theme do nothing. */
    fun dressFilmSeek(seek: SeekBar) {
        val g = ThemeModule.get()
        val thumb = g.filmSeekThumb()
        val ring = g.filmSeekRing()
        seek.progressTintList = ColorStateList.valueOf(g.filmSeekPlayed())
        seek.progressBackgroundTintList = ColorStateList.valueOf(g.filmSeekTrack())
        if (ring == 0) {
            // Restores the saved platform thumb if a ring was applied before; otherwise the
            // current thumb stays.
            platformThumbs.remove(seek)?.let { seek.thumb = it }
            ringWorn.remove(seek)
            seek.thumbTintList = ColorStateList.valueOf(thumb)
            return
        }
        // Thumb color goes in the high 32 bits and ring color in the low; the mask stops a
        // negative ring color, such as any opaque one, from sign-extending over the thumb bits.
        val key = ((thumb.toLong() shl 32) or (ring.toLong() and 0xffffffffL))
        if (ringWorn[seek] == key) return
        // getOrPut saves only the first thumb seen, so a later theme change never takes the ring
        // disc for the platform thumb.
        val original = platformThumbs.getOrPut(seek) { seek.thumb }
        val fromStock = maxOf(original?.intrinsicWidth ?: 0, original?.intrinsicHeight ?: 0)
        // The ring takes the platform thumb's size, or a fixed dp size when that has none.
        val size = if (fromStock > 0) fromStock
            else (FILM_SEEK_RING_THUMB_DP * seek.resources.displayMetrics.density).toInt()
        // Tint cleared so the disc's own fill and stroke colors show unchanged.
        seek.thumbTintList = null
        seek.setThumb(GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(thumb)
            // The stroke is at least 1 px: 1.5 dp at density 1 truncates to 1.
            setStroke(maxOf(1, (FILM_SEEK_RING_DP * seek.resources.displayMetrics.density).toInt()), ring)
            setSize(size, size)
        })
        ringWorn[seek] = key
    }

    /** Hide the seek bar at once, cancelling any running animation. */
    fun seekGone(seek: FilmSeekBar) {
        // Cancelling first stops a running fade from changing alpha afterwards; alpha is reset so
        // the next reveal starts opaque.
        seek.animate().cancel()
        seek.alpha = 1f
        if (seek.visibility != View.GONE) seek.visibility = View.GONE
    }

    // Rate limit for nudges from list scrolling.
    private var nudgeAt = 0L
    /**
     * Distance scrolled since the last nudge, in pixels, summed as absolute values.
     */
    private var nudgeAcc = 0f

    fun nudge(list: View, dy: Int, dragStarted: Boolean) {
        nudgeAcc += kotlin.math.abs(dy)
        // A drag start skips the distance test but not the time gap; at density 3 the threshold is
        // 24 px, so scroll steps of 10 fire on the third.
        if (!dragStarted && nudgeAcc < NUDGE_DP * list.resources.displayMetrics.density) return
        val now = SystemClock.elapsedRealtime()
        // Within the gap the summed distance is kept, so the first call after the gap fires at
        // once.
        if (now - nudgeAt < NUDGE_GAP_MS) return
        nudgeAt = now
        nudgeAcc = 0f
        val why = if (dragStarted) "nudge-drag" else "nudge-scroll"
        InlineVideo.nudge(why)
        InlineEmbed.nudge(why)
    }

    /**
     * Running shows pause and stopped shows play; playWords gives the matching description.
     */
    fun playGlyph(running: Boolean): Int =
        if (running) R.drawable.ic_pause_24 else R.drawable.ic_play_24

    fun playWords(running: Boolean): String =
        tr(if (running) R.string.video_pause_cd else R.string.video_play_cd)
}
