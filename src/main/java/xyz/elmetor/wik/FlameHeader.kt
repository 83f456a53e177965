/*
 * Shows a flame drawable behind a TextView's start compound drawable while an afterburner status
 * is live, and removes it when that status lapses or the room changes. set stores the rank and end
 * time, posts the end Runnable on the main looper and calls relayout. relayout finds the
 * drawable's slot, scales the flame to the room above it in the window, layers it under the
 * background and opens ancestor clipping. takeOff undoes only the layering it built. The companion
 * keeps per-room notes in a concurrent map, and recheck consumes each note once.
 */
package xyz.elmetor.wik

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import org.json.JSONObject

/**
 * The header afterburner flame: worn as the bottom layer of the chip's background, placed on the
 * chip's start compound drawable and scaled down when there is too little room above it.
 *
 * A live flame schedules its own end; a room change or an end that has passed takes it off.
 * Every placement decision is logged with the band height, the reach, the side and the scale.
 */
class FlameHeader(private val chip: TextView) {

    /**
     * Zero means no flame; set leaves it positive only for a live status.
     */
    private var rank = 0
    /**
     * SystemClock.elapsedRealtime millis at which the flame ends; zero when not live, and read by
     * recheck.
     */
    private var endsElapsed = 0L
    private var roomId = ""
    private val main = Handler(Looper.getMainLooper())

    // The flame currently worn in the chip's background, with the scale and rank it was made for.
    private var worn: Drawable? = null
    private var wornScale = 0f
    private var wornRank = 0

    // Stand-in view laid out where the chip draws its start compound drawable.
    private val slot = View(chip.context)
    private val loc = IntArray(2)

    /**
     * Reads roomId when it runs, so the cleared state is applied to whatever room is current then.
     */
    private val end = Runnable { set(roomId, 0, 0L, "ended") }

    init {
        // Only a real bounds change triggers work, and posting runs relayout after the current
        // layout pass rather than inside it.
        chip.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (l != ol || t != ot || r != or || b != ob) chip.post { relayout("layout") }
        }
    }

    /** Switch rooms: take off the flame of the one you left, start clean. */
    fun forRoom(id: String) {
        if (id == roomId) return
        // set with the new id cancels the pending end, clears the rank and takes the flame off; it
        // is skipped when nothing is shown.
        if (rank > 0) set(id, 0, 0L, "room changed")
        roomId = id
    }

    /**
     * Apply a fresh status for the room you're in. rank 0, or an end that already passed, takes
     * the flame off; a live one is worn and schedules its own end.
     */
    fun set(id: String, abRank: Int, abEndsElapsed: Long, by: String) {
        // Only the latest status's end may fire.
        main.removeCallbacks(end)
        roomId = id
        val now = SystemClock.elapsedRealtime()
        // For example, rank 2 ending 90,000 ms after now is live, posts its end 90 s out and logs
        // endsInMin=1; rank 2 with a past end becomes rank 0.
        val live = abRank > 0 && abEndsElapsed > now
        rank = if (live) abRank else 0
        endsElapsed = if (live) abEndsElapsed else 0L
        Log.i("WikMotion", "header-flame by=$by rank=$rank endsInMin=${if (live) (abEndsElapsed - now) / 60_000 else 0}")
        if (live) main.postDelayed(end, abEndsElapsed - now)
        relayout(by)
    }

    /** Recompute and wear size/position for the flame's current rank. */
    fun relayout(by: String) {
        if (rank <= 0) {
            takeOff()
            return
        }
        val side = chip.compoundDrawablesRelative[0]
        val w = side?.bounds?.width() ?: 0
        // No start drawable, an unmeasured chip or a hidden one means no flame.
        if (side == null || w <= 0 || chip.width <= 0 || chip.visibility != View.VISIBLE) {
            takeOff()
            return
        }
        // The slot: where the chip lays out its start compound drawable, in both LTR and RTL,
        // vertically centred between the compound paddings.
        val rtl = chip.layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In RTL the start drawable sits at the right, so width 200, paddingRight 12 and w 24 give
        // slotL 164.
        val slotL = if (rtl) chip.width - chip.paddingRight - w else chip.paddingLeft
        val h = side.bounds.height()
        // Height 48, compound paddings 8 and 8, h 24: 8 + (48 - 8 - 8 - 24) / 2 = 12.
        val slotT = chip.compoundPaddingTop +
            (chip.height - chip.compoundPaddingBottom - chip.compoundPaddingTop - h) / 2
        slot.layout(slotL, slotT, slotL + w, slotT + h)

        // Room above the slot's top in the window: scale so the flame's reach at that scale fits there.
        chip.getLocationInWindow(loc)
        // Distance in pixels from the window's top to the slot's top.
        val band = loc[1] + slotT
        // If reachShare gave 1.0, a 40 px side reaches 50 - 1.6 = 48.4 px.
        val reach = w * 1.25f * FlameFrame.reachShare(rank) - w * 0.04f
        // With band 24 and reach 48.4 the scale is about 0.50. A negative band gives a negative
        // scale, which falls below MIN_SCALE.
        val scale = if (reach <= 0f) 1f else (band / reach).coerceAtMost(1f)
        Log.i(
            "WikMotion",
            "header-flame by=$by band=${band}px reach=${reach.toInt()}px " +
                "side=${w}px scale=${"%.2f".format(Locale.ROOT, scale)} rank=$rank",
        )
        // Too small to be worth showing.
        if (scale < MIN_SCALE) {
            takeOff()
            return
        }
        // Runs before the reuse check, so clipping is reopened on every relayout, even when the
        // flame is kept.
        unclip(by)
        // Same rank at about the same scale: keep the flame already worn.
        if (worn != null && wornRank == rank && abs(wornScale - scale) < 0.05f) {
            chip.invalidate()
            return
        }
        // Removes the previous layering first, so flames never stack.
        takeOff()
        val flame = FlameFrame.wear(chip, slot, rank, scale)
        // The flame goes under whatever background the chip already has.
        chip.background = chip.background?.let { LayerDrawable(arrayOf(flame, it)) } ?: flame
        worn = flame
        wornScale = scale
        wornRank = rank
    }

    private fun takeOff() {
        val w = worn ?: return
        val bg = chip.background
        chip.background = when {
            // The original background comes back only if the two-layer wrapper is still installed
            // with this flame at the bottom; any other background is left as it is.
            bg is LayerDrawable && bg.numberOfLayers == 2 && bg.getDrawable(0) === w -> bg.getDrawable(1)
            bg === w -> null
            else -> bg
        }
        w.setVisible(false, false)
        worn = null
        wornScale = 0f
        wornRank = 0
    }

    /**
     * Turn clipping off on the chip's ancestors (up to [UNCLIP_LEVELS] levels) that clip their
     * children or their padding, so the flame can draw outside the chip. Only levels that
     * actually clip are touched, and a log line is written only when something changed.
     */
    private fun unclip(by: String): Int {
        // At most three levels, stopping at the first parent that is not a ViewGroup.
        val parents = generateSequence(chip.parent as? ViewGroup) { it.parent as? ViewGroup }
            .take(UNCLIP_LEVELS).toList()
        // A level is opened when either flag is set, and both flags are then cleared.
        val opened = clipsToOpen(parents.map { it.clipChildren to it.clipToPadding })
        for (i in opened) {
            parents[i].clipChildren = false
            parents[i].clipToPadding = false
        }
        if (opened.isNotEmpty()) {
            Log.i("WikMotion", "header-flame unclip changed=${opened.size} by=$by levels=${parents.size} of $UNCLIP_LEVELS")
        }
        return opened.size
    }

    /**
     * Open the ancestors' clipping again while a flame is worn. Levels already open are left
     * alone, so this is silent when nothing changed.
     */
    fun reopenClips(by: String) {
        if (rank > 0 && worn != null) unclip(by)
    }

    /**
     * Apply a state noted for this room since the flame was shown; without one, take the flame
     * off if its end has already passed.
     */
    fun recheck(by: String) {
        // Removal on read means each note is applied once.
        val st = takeNoted(roomId)
        when {
            // set decides liveness again, so a noted end that has already passed clears the flame.
            st != null -> set(roomId, st[0].toInt(), st[1], "noted at $by")
            // Without a note, a shown flame whose end time has passed is cleared here.
            rank > 0 && endsElapsed <= SystemClock.elapsedRealtime() -> set(roomId, 0, 0L, "ended at $by")
        }
    }

    /**
     * Shared by all instances; the concurrent map lets note run off the main thread.
     */
    companion object {
        /** Below this scale the flame is taken off. */
        private const val MIN_SCALE = 0.05f

        /** How many ancestors up [unclip] opens clipping. */
        private const val UNCLIP_LEVELS = 3

        /** Afterburner state noted per room: `[rank, endsElapsed]`. */
        private val noted = ConcurrentHashMap<String, LongArray>()

        /**
         * Which ancestor levels (child-clip flag, padding-clip flag per level) still clip and so
         * have to be opened.
         */
        fun clipsToOpen(levels: List<Pair<Boolean, Boolean>>): List<Int> =
            levels.indices.filter { levels[it].first || levels[it].second }

        /** Remember a room's afterburner state for the next [recheck]; blank room ids are ignored. */
        fun note(roomId: String, abRank: Int, abEndsElapsed: Long) {
            if (roomId.isBlank()) return
            // A later note for the same room replaces the earlier one.
            noted.put(roomId, longArrayOf(abRank.toLong(), abEndsElapsed))
            // Only the first eight characters of the room id are logged.
            Log.i("WikMotion", "header-flame noted room=${roomId.take(8)} rank=$abRank")
        }

        /** What was last noted for a room: `[rank, endsElapsed]`, removed on read. */
        private fun takeNoted(roomId: String): LongArray? =
            if (roomId.isBlank()) null else noted.remove(roomId)

        /**
         * elapsedRealtime at which the payload's afterburner ends, from `ends_at_max` measured
         * against the payload's own `now`; 0 when either is missing or the end is not after `now`.
         */
        fun endsElapsedOf(status: JSONObject?): Long {
            val afterburner = status?.optJSONObject("afterburner") ?: return 0L
            val endsAtMax = afterburner.optLong("ends_at_max", 0L)
            val now = afterburner.optLong("now", 0L)
            // With ends_at_max 1,000,300 and now 1,000,000, the result is elapsedRealtime() + 300,
            // the difference being added as milliseconds.
            return if (endsAtMax > 0L && now > 0L && endsAtMax > now) {
                SystemClock.elapsedRealtime() + (endsAtMax - now)
            } else {
                0L
            }
        }

        /** The afterburner rank of a payload, never negative; 0 when it has none. */
        fun rankOf(status: JSONObject?): Int =
            status?.optJSONObject("afterburner")?.optInt("rank", 0)?.coerceAtLeast(0) ?: 0
    }
}
