/*
 * Sets paddings, margins and sizes on a header bar's views so the wordmark, the slotted icons and
 * a flexing room-name strip line up with shared gaps. Most setters compare the current values
 * first and write only on a change, which spares needless layout passes. Each scroller's rail
 * state sits in a weak map, so entries don't keep views alive. railed() updates that state and
 * then reapplies the scroller's start padding and the name's max width, both of which read it.
 * roomName attaches one layout listener per scroller to keep refitting the name, and watch logs
 * one line of screen boxes per header.
 */
package xyz.elmetor.wik

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import java.util.Locale
import java.util.WeakHashMap

/**
 * The top bar's shared metrics and slot layout: the bar's padding and height,
 * the wordmark, and the slotted row (slot 2, slot 3, the last slot).
 */
object WikHeader {

    /** Minimum bar height, dp. */
    private const val BAR_MIN_DP = 56

    /** Resting start padding of the bar, dp; also the last slot's end margin. */
    private const val SLOT1_START_DP = 3

    // dp to px, rounded to the nearest pixel.
    private fun px(ctx: Context, dp: Int): Int =
        (dp * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Apply the bar metrics to a toolbar-style header view.
     */
    fun bar(header: View) {
        val ctx = header.context
        // Top padding is a fixed 8dp and end padding is zero, while bottom padding is kept. At
        // density 2.75 the start padding is 3*2.75+0.5 = 8.75, which truncates to 8px.
        header.setPaddingRelative(px(ctx, SLOT1_START_DP), px(ctx, 8),
            px(ctx, 0), header.paddingBottom)
        // At density 3 the 56dp floor becomes 168px.
        header.minimumHeight = px(ctx, BAR_MIN_DP)
    }

    /**
     * Put the brand wordmark into [logo] as its start drawable, [sidePx] tall
     * with its aspect kept. A [turned] mark is wrapped in a quarter turn with
     * its bounds swapped. The logo's own text is cleared.
     */
    fun wordmark(ctx: Context, logo: TextView, sidePx: Int, turned: Boolean = false) {
        // art may yield null. mutate() keeps the bounds change from reaching other drawables that
        // share the same state.
        val mark = ThemeModule.get().art(R.drawable.ic_wik_wordmark)
            ?.mutate()?.also { d ->
                val w = if (d.intrinsicHeight > 0)
                    // Width follows the intrinsic aspect ratio with integer division. For example,
                    // side 24 on a 100x40 mark gives 24*100/40 = 60. A zero or negative intrinsic
                    // height falls back to a square.
                    sidePx * d.intrinsicWidth / d.intrinsicHeight else sidePx
                d.setBounds(0, 0, w, sidePx)
            }?.let { if (turned) QuarterTurnDrawable(it).also { q -> q.setBounds(0, 0, sidePx, it.bounds.width()) } else it }
        // Without a mark, the logo keeps whatever compound drawables it already had.
        if (mark != null) logo.setCompoundDrawablesRelative(mark, null, null, null)
        // Clearing the text, padding and text size leaves the drawable alone to size the view, and
        // the content description still gives it a spoken label.
        logo.text = ""
        logo.compoundDrawablePadding = 0
        logo.contentDescription = "Wik"
        logo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0f)
    }

    /**
     * Gives [content] the shared edge gutter on both sides.
     */
    fun pageEdges(content: View) {
        val pad = content.resources.getDimensionPixelSize(R.dimen.edge_gutter)
        // Writing only on a mismatch avoids requesting a layout when the gutter is already in
        // place.
        if (content.paddingStart != pad || content.paddingEnd != pad) {
            content.setPaddingRelative(pad, content.paddingTop, pad, content.paddingBottom)
        }
    }

    /** The slot gap in px; the rule lives in SizeTokens, here is only the
     *  density conversion. */
    fun gapPx(ctx: Context): Int =
        SizeTokens.headerSlotGapPx(ctx.resources.displayMetrics.density)

    /** One slot gap as the start margin of a slot 2 icon. */
    fun slot2Start(icon: View) {
        val lp = icon.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val gap = gapPx(icon.context)
        // Reassigning layoutParams is what makes the new margin take effect, so it happens only
        // when the gap differs.
        if (lp.marginStart != gap) { lp.marginStart = gap; icon.layoutParams = lp }
    }

    /**
     * Slot 2's lead-in: the start rim of a 48dp box holding a [sidePx] icon,
     * but never less than one slot gap.
     */
    fun slot2LeadPx(ctx: Context, sidePx: Int): Int {
        // Slack between a 48dp box and the icon, floored at 0 so an icon larger than the box
        // yields no slack.
        val box = maxOf(0, px(ctx, 48) - sidePx)
        // The first element of HitBox.split is taken as the start rim. The result below never
        // drops under one slot gap.
        val rim = HitBox.split(box, 0)[0]            // the symmetric box's rim
        return maxOf(gapPx(ctx), rim)
    }

    /** Scrollers whose rail currently stands. */
    private val railedScrollers = WeakHashMap<View, Boolean>()

    /** Scrollers that already carry a layout listener refitting their name. */
    private val named = WeakHashMap<View, Boolean>()

    /** Whether the rail on this scroller stands. */
    fun isRailed(scroller: View): Boolean = railedScrollers.containsKey(scroller)

    /** Declare whether the rail stands, then re-derive slot 2's lead-in and the
     *  name's max width. */
    fun railed(scroller: View, name: TextView, sidePx: Int, on: Boolean) {
        // Only presence in the map counts; the stored value is never read.
        if (on) railedScrollers[scroller] = true else railedScrollers.remove(scroller)
        // The state must be written before these two calls, since both read isRailed.
        slot2Lead(scroller, sidePx)
        fitName(scroller, name, sidePx)
    }

    /** The scroller's start padding: none while railed, else slot 2's lead-in;
     *  the other sides are zero. */
    fun slot2Lead(scroller: View, sidePx: Int) {
        // All four paddings are reset together, so any top, end or bottom padding set elsewhere is
        // cleared.
        val lead = if (isRailed(scroller)) 0 else slot2LeadPx(scroller.context, sidePx)
        if (scroller.paddingStart != lead || scroller.paddingTop != 0
            || scroller.paddingEnd != 0 || scroller.paddingBottom != 0
        ) scroller.setPaddingRelative(lead, 0, 0, 0)
    }

    /** One slot gap on both sides of the slot before the last. */
    fun beforeLast(view: View) {
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val gap = gapPx(view.context)
        if (lp.marginStart != gap || lp.marginEnd != gap) {
            lp.marginStart = gap; lp.marginEnd = gap
            view.layoutParams = lp
        }
    }

    /** Moves [slot3] right after [slot2] in their shared parent and gives it
     *  one slot gap at its start and none at its end. Idempotent. */
    fun slot3After(slot2: View, slot3: View) {
        (slot2.parent as? ViewGroup)?.let { parent ->
            if (slot3.parent === parent &&
                parent.indexOfChild(slot3) != parent.indexOfChild(slot2) + 1)
            {
                // The index is recomputed after removal. If slot3 sat before slot2, removing it
                // shifts slot2's index down by one. If slot3 has a different parent, it is not
                // moved, but its margins are still set.
                parent.removeView(slot3)
                parent.addView(slot3, parent.indexOfChild(slot2) + 1)
            }
            (slot3.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                val gap = gapPx(slot3.context)
                if (lp.marginStart != gap || lp.marginEnd != 0) {
                    lp.marginStart = gap; lp.marginEnd = 0
                    slot3.layoutParams = lp
                }
            }
        }
    }

    /** The last slot's breath from the trailing edge: an end margin of the
     *  resting inset and no start margin. */
    fun last(view: View) {
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // The end margin equals the bar's resting start padding, so both outer edges of the bar
        // carry the same inset.
        val end = px(view.context, SLOT1_START_DP)
        if (lp.marginEnd != end || lp.marginStart != 0) {
            lp.marginEnd = end; lp.marginStart = 0
            view.layoutParams = lp
        }
    }

    /** A strip that flexes between two slots takes whatever slack is left,
     *  so it carries no margins of its own. */
    fun flex(view: View) {
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        if (lp.marginStart != 0 || lp.marginEnd != 0) {
            lp.marginStart = 0; lp.marginEnd = 0
            view.layoutParams = lp
        }
    }

    /** Room name: one line, ellipsized, its max width refit against the
     *  scroller's visible width now and after every layout of [scroller]. */
    fun roomName(scroller: View, name: TextView, sidePx: Int) {
        name.maxLines = 1
        name.ellipsize = TextUtils.TruncateAt.END
        fitName(scroller, name, sidePx)
        // Only the first call per scroller adds a listener, and that listener keeps the first
        // call's name and sidePx. Later calls only refit once, immediately.
        if (named.containsKey(scroller)) return
        named[scroller] = true
        // Posting runs the refit after the current layout pass instead of changing maxWidth from
        // inside it.
        scroller.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            v.post { fitName(v, name, sidePx) }
        }
    }

    /** Count of max-width writes onto names, and the last line logged so that
     *  only changes are logged. */
    private var nameWrites = 0
    /**
     * Holds the last logged line so that only a differing line is logged.
     */
    private var nameLogged = ""

    private fun fitName(scroller: View, name: TextView, sidePx: Int) {
        val container = scroller as? ViewGroup ?: return
        // The scroller's first child bounds the walk below. A scroller with no children is
        // skipped.
        val stepper = container.getChildAt(0) ?: return
        val railed = isRailed(scroller)
        // An unrailed scroller has nothing to measure before it has a width.
        if (!railed && container.width <= 0) return
        val rtl = container.layoutDirection == View.LAYOUT_DIRECTION_RTL
        // Offset of the name's reading start within the scroller's first child.
        var occupied = 0
        var item: View? = name
        // This sums each ancestor's offset on the reading-start side up to the first child. In RTL
        // the offset is measured from the parent's right edge. For example, a name at left 40
        // inside a row at left 16 gives occupied = 56.
        while (item != null && item !== stepper) {
            occupied += if (rtl)
                ((item.parent as? View)?.width ?: 0) - item.right
            else item.left
            item = item.parent as? View
        }
        val room = container.width - container.paddingStart - container.paddingEnd
        // Railed scrollers cap the name at sidePx. Otherwise the cap is the room minus the offset,
        // floored at sidePx. For example, width 300 and start padding 24 give room 276, and 276 -
        // 56 = 220.
        val limit = if (railed) sidePx else maxOf(sidePx, room - occupied)
        // An unchanged limit causes no write, no count and no log.
        if (name.maxWidth == limit) return
        name.maxWidth = limit
        nameWrites++
        val density = name.resources.displayMetrics.density
        val line = "room name len=${name.text.length} maxW=${(limit / density).toInt()}dp " +
            "visible=${(room / density).toInt()}dp " +
            "writes=$nameWrites${if (railed) " railed=true" else ""}"
        if (line != nameLogged) {
            nameLogged = line
            Log.i(TAG, line)
        }
    }

    /** Logs the boxes of the header's logo, slot 2 and last slot once all of
     *  them are shown with a width, or at the latest after [WATCH_FRAMES]
     *  pre-draw passes. Each header is watched once. */
    fun watch(name: String, header: View, logo: () -> View?, slot2: () -> View?, last: () -> View?) {
        // Marking the header before adding the listener means repeat calls never stack listeners.
        if (watched.containsKey(header)) return
        watched[header] = true
        val obs = header.viewTreeObserver
        // The frame count is captured by this listener alone.
        var frames = 0
        obs.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                frames++
                val views = listOf(logo(), slot2(), last())
                if (views.any { it == null || !it.isShown || it.width <= 0 }) {
                    // Returning true lets the frame draw while the watch keeps waiting for all
                    // three views to be shown with a width.
                    if (frames < WATCH_FRAMES) return true
                }
                (if (obs.isAlive) obs else header.viewTreeObserver).removeOnPreDrawListener(this)
                Log.i(TAG, buildString {
                    append(name)
                    append(" logo="); append(box(views[0]))
                    append(" slot2="); append(box(views[1]))
                    append(" last="); append(box(views[2]))
                    append(" icon="); append(SizeTokens.iconToolbarDp()); append("dp")
                    append(" rtl="); append(header.layoutDirection == android.util.LayoutDirection.RTL)
                    append(" frames="); append(frames)
                })
                // Returning true means the watch never cancels the frame it runs in.
                return true
            }
        })
    }

    private val watched = WeakHashMap<View, Boolean>()
    const val TAG = "WikHeader"
    // Cap on pre-draw passes before the watch logs regardless.
    private const val WATCH_FRAMES = 300

    /** One box reading in dp, "x,y wxh", inset by the view's hit-box rim, or
     *  "-" when the view is absent, hidden or has no width. Formatted in
     *  Locale.ROOT so decimals always use a point. */
    fun box(v: View?): String {
        // The same test as in watch, so absent, hidden or zero-width views read as "-".
        if (v == null || !v.isShown || v.width <= 0) return "-"
        val density = v.resources.displayMetrics.density
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        // The hit-box rim is subtracted from the position and the size so the reading shows the
        // visible box.
        val rim = HitBox.insetOf(v)
        // Locale.ROOT keeps a decimal point regardless of the device locale.
        fun dp(px: Int) = "%.1f".format(
            Locale.ROOT,
            px / density,
        )
        val left = at[0] + rim.left
        val top = at[1] + rim.top
        val width = v.width - rim.left - rim.right
        val height = v.height - rim.top - rim.bottom
        // For example, at (100,50) with density 2 and a left rim of 10, the x reading is 55.0.
        return "${dp(left)},${dp(top)} ${dp(width)}x${dp(height)}"
    }
}
