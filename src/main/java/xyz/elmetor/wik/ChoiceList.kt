/*
 * Orders, persists and draws the rows of a picker. order() turns a Spec and a list of recently
 * picked ids into Rows: action rows at both ends, leading fixed entries, up to PINS_MAX recently
 * used entries, the rest kept in order or sorted, then trailing fixed entries. rows() supplies
 * that recent list from SharedPreferences and a collator for the UI language, and commit()
 * promotes a picked id in the same record. adapter() renders Rows through newRow() and dressRow(),
 * where the selected row gets a wash and a tinted check from checkDrawable(). Each list's record
 * is stored under its listId as ids joined by commas, which is why ids and listIds may not contain
 * a comma.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.text.Collator
import java.util.Locale

object ChoiceList {

    const val TAG = "WikChoice"

    // One entry per pickable value. `id` is the stable key persisted in the
    // recent record; `label` is what the dropdown shows.
    data class Entry(
        val id: String,
        val label: String
    )

    /**
     * ACTION rows come only from actionsFirst and actionsLast and are never pinned or selected.
     * CHOICE rows come from entries.
     */
    enum class Kind { ACTION, CHOICE }

    /**
     * KEEP leaves unpinned entries in their given order. ALPHA sorts them by label with the
     * comparator passed to order().
     */
    enum class Sort { KEEP, ALPHA }

    /**
     * pinMin is the entry count, fixed entries included, at which pinning starts. Ids in fixed are
     * never pinned, sorted or recorded as recent.
     */
    data class Spec(
        val listId: String,
        val entries: List<Entry>,
        // id of the committed value, null = no selected row.
        val current: String?,
        val actionsFirst: List<Entry> = emptyList(),
        val actionsLast: List<Entry> = emptyList(),
        val sort: Sort = Sort.KEEP,
        val pinMin: Int = PIN_MIN,
        val fixed: Set<String> = emptySet()
    )

    /**
     * pinned is true only for rows promoted from the recent list. selected is true only for the
     * CHOICE row whose id equals Spec.current.
     */
    data class Row(
        val id: String,
        val label: String,
        val kind: Kind,
        val pinned: Boolean,
        val selected: Boolean
    )

    /**
     * Key is the listId, and the value is the comma-joined recent ids, newest first.
     */
    const val PREFS = "wik_choice_recent"

    /**
     * Caps both the pinned rows shown and the ids kept in each recent record.
     */
    const val PINS_MAX = 4

    const val PIN_MIN = 8

    /**
     * No list size reaches this pinMin, so a spec using it shows no pins.
     */
    const val NO_PINS = Int.MAX_VALUE

    const val CHECK_ICON = "check"

    // The ordering every picker uses. Deterministic: a function of the spec
    // and the recent list only.
    fun order(given: Spec, recent: List<String>, cmp: Comparator<String>): List<Row> {
        // Cleaning first makes the ids unique, so the associateBy lookup and the pin filter below
        // see each entry once.
        val spec = clean(given)

        // Leading fixed entries keep their place at the top; later fixed
        // entries go after the sorted block.
        val entries = spec.entries
        // Example: entries [a,b,c,d] with fixed {a,c} give lead [a], fixedTrail [c] and pool
        // [b,d]. A fixed entry after a non-fixed one moves to the trail.
        val lead = entries.takeWhile { it.id in spec.fixed }
        val fixedTrail = entries.drop(lead.size).filter { it.id in spec.fixed }
        val pool = entries.filter { it.id !in spec.fixed }

        val poolIds = pool.map { it.id }.toSet()
        // Example: with pinMin 8, a list of 7 entries shows no pins and a list of 8 does.
        val pinnedIds: List<String> = if (spec.entries.size >= spec.pinMin) {
            // Stale, fixed or repeated recent ids are skipped, so recent [x,b,b,d] over pool [b,d]
            // pins [b,d].
            recent.filter { it in poolIds }.distinct().take(PINS_MAX)
        } else {
            emptyList()
        }
        val byId = pool.associateBy { it.id }
        // The lookup cannot miss, because pinnedIds were filtered to ids in the pool.
        val pinned = pinnedIds.map { byId[it] ?: error("pin $it") }

        // Pinned entries are removed here so that each entry appears only once.
        val remaining = pool.filter { it.id !in pinnedIds }
        val ordered = if (spec.sort == Sort.ALPHA) {
            remaining.sortedWith { a, b -> cmp.compare(a.label, b.label) }
        } else {
            remaining // already in the entries' own order
        }

        return spec.actionsFirst.map { orderAction(it) } +
            lead.map { orderChoice(spec, it, pinned = false) } +
            pinned.map { orderChoice(spec, it, pinned = true) } +
            ordered.map { orderChoice(spec, it, pinned = false) } +
            fixedTrail.map { orderChoice(spec, it, pinned = false) } +
            spec.actionsLast.map { orderAction(it) }
    }

    /**
     * With current null no row is selected.
     */
    private fun orderChoice(spec: Spec, entry: Entry, pinned: Boolean) = Row(
        id = entry.id,
        label = entry.label,
        kind = Kind.CHOICE,
        pinned = pinned,
        selected = entry.id == spec.current
    )

    private fun orderAction(entry: Entry) = Row(entry.id, entry.label, Kind.ACTION, false, false)

    // Spec + the one persisted read for its list, ordered in the UI collation.
    // The recent read is the only nondeterminism input, and it lives at this
    // boundary, so order() stays a deterministic fn(spec, recent).
    fun rows(ctx: Context, spec: Spec): List<Row> = order(spec, RecentList.read(ctx, spec.listId), uiCollator())

    // Locale-aware label comparator for the app's current UI language.
    fun uiCollator(): Comparator<String> {
        // A new Collator is built on each call from LanguageManager's current language tag, so a
        // language change shows up on the next rows() call.
        val collator = Collator.getInstance(Locale.forLanguageTag(LanguageManager.current()))
        return Comparator { a, b -> collator.compare(a, b) }
    }

    // Boundary cleanup: drops repeated ids (the first one wins) and fixed ids
    // that are not entries. One log line per spec that actually reshaped something.
    fun clean(spec: Spec): Spec {
        // Throws IllegalArgumentException for an empty listId or one that contains the separator.
        require(spec.listId.isNotEmpty() && !spec.listId.contains(SEP)) {
            "choice list id '${spec.listId}'"
        }
        // seen is shared across actionsFirst, entries and actionsLast, checked in that order. An
        // entry whose id repeats an earlier action is dropped, and so is a trailing action that
        // repeats an entry.
        val seen = HashSet<String>()
        val repeats = ArrayList<String>()

        fun keep(list: List<Entry>): List<Entry> = list.filter { e ->
            if (seen.add(e.id)) {
                true
            } else {
                repeats.add(e.id)
                false
            }
        }

        val actionsFirst = keep(spec.actionsFirst)
        val entries = keep(spec.entries)
        val actionsLast = keep(spec.actionsLast)
        val entryIds = entries.map { it.id }.toSet()
        // Fixed ids that name no surviving entry are discarded. Fixed ids that match an action are
        // discarded too.
        val fixed = spec.fixed.filter { it in entryIds }.toSet()

        val clean = spec.copy(
            entries = entries,
            actionsFirst = actionsFirst,
            actionsLast = actionsLast,
            fixed = fixed
        )
        // Data-class equality: when nothing was dropped, the original instance comes back and
        // nothing is logged.
        if (clean == spec) return spec

        val orphanFixed = spec.fixed - fixed
        Log.w(TAG, "list ${spec.listId}: dropped repeated ids $repeats, ignored fixed $orphanFixed")
        return clean
    }

    // Records a pick in the list's recent record. A false here means the id
    // was not recorded, never an exception.
    fun commit(ctx: Context, spec: Spec, id: String): Boolean {
        // Checks the spec as given, not the cleaned one. Unknown ids and fixed ids are never
        // recorded.
        if (spec.entries.none { it.id == id }) return false
        if (id in spec.fixed) return false
        // A comma would split the id into separate ids when parse() reads it back.
        if (id.isEmpty() || id.contains(SEP)) return false
        // Read, promote, write. Example: recent [x,y,z,w] and a pick of z gives [z,x,y,w]. A new
        // id v gives [v,x,y,z], and w falls off.
        val updated = RecentList.push(RecentList.read(ctx, spec.listId), id, PINS_MAX)
        RecentList.write(ctx, spec.listId, updated)
        Log.i(TAG, "recent ${spec.listId} <- $id (${updated.size})")
        return true
    }

    /**
     * This surface is the base colour that dressRow layers the selected-row wash over.
     */
    fun dialogSurface(ctx: Context) = ThemeModule.get().ink(R.color.c_dialog_bg)

    // The check size every picker uses: the shared inline icon size in px.
    fun checkPx(ctx: Context) = (SizeTokens.iconInlineDp() * ctx.resources.displayMetrics.density + 0.5f).toInt()

    const val CHECK_TAG = "choice_check"

    // Selected-row decoration: the selected-row wash plus the system check
    // icon at the row's end. Inks are picked readable against the wash layered
    // over the surface. With a tagged ImageView slot the check goes there;
    // otherwise, when the row is a TextView, it becomes the row's end compound
    // drawable.
    fun dressRow(row: View, selected: Boolean, surface: Int, label: TextView?, plainInk: Int) {
        val tm = ThemeModule.get()
        val wash = tm.selectedRowWash()
        // over is the colour actually seen behind a selected row. Label and check inks are chosen
        // to stay readable against it.
        val over = tm.layered(wash, surface)
        // The background is cleared when the row is not selected, so a recycled selected row loses
        // its wash.
        row.background = if (selected) ColorDrawable(wash) else null
        if (label != null) {
            label.setTextColor(if (selected) tm.readableOn(tm.textAccent(), over, ThemeModule.InkKind.TEXT) else plainInk)
        }
        val px = checkPx(row.context)
        val icon = if (selected) checkDrawable(row.context, px, tm.readableOn(tm.textAccent(), over, ThemeModule.InkKind.GRAPHIC)) else null
        // Rows from newRow carry this tagged slot, so the ImageView path is the one the adapter
        // uses.
        val slot = row.findViewWithTag<View>(CHECK_TAG)
        if (slot is ImageView) {
            slot.setImageDrawable(icon)
        } else if (row is TextView) {
            row.setCompoundDrawablesRelative(null, null, icon, null)
            // A null icon clears the end drawable, so an unselected TextView row also drops its
            // check.
            row.compoundDrawablePadding = (CHECK_GAP_DP * row.resources.displayMetrics.density + 0.5f).toInt()
        }
        row.isSelected = selected
        // stateDescription exists only from API 30, so on older devices only isSelected reports
        // the state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            row.stateDescription = if (selected) tr(R.string.choice_selected_state) else null
        }
    }

    // The 'check' system icon at the requested size, tinted: the IconPack
    // resolver when its glyph renders, else the ic_check_24 fallback. The
    // returned bounds are set, so it also drives the end-drawable path.
    fun checkDrawable(ctx: Context, px: Int, tint: Int): Drawable {
        // Throws IllegalStateException if the icon table has no row named 'check'.
        val icon = IconPackManager.CHAT_ACTION_ICONS.find { it.svgName == CHECK_ICON }
            ?: error("no 'check' icon row")
        val rendered = IconPackManager.renderSystemIcon(
            ctx.applicationContext,
            icon,
            IconPackPrefs.getSystemTheme(ctx),
            px
        )
        // When the system icon does not render, the bundled vector is used. It is mutated so that
        // the tint does not change other users of the same resource.
        val d = rendered?.let<Bitmap, Drawable> { BitmapDrawable(ctx.resources, it) }
            ?: (ContextCompat.getDrawable(ctx, R.drawable.ic_check_24) ?: error("ic_check_24")).mutate()
        // setCompoundDrawablesRelative does not size drawables, so the bounds must be set here for
        // the TextView path.
        d.setBounds(0, 0, px, px)
        d.setTint(tint)
        return d
    }

    // The reserved trailing check slot of a list row: px square, 12 dp from
    // the label.
    fun checkSlot(ctx: Context, px: Int): ImageView {
        // Adding 0.5 before truncating rounds to the nearest pixel. Example: density 2.625 gives
        // 31.5 + 0.5, which is 32 px.
        val gap = (CHECK_GAP_DP * ctx.resources.displayMetrics.density + 0.5f).toInt()
        return ImageView(ctx).apply {
            tag = CHECK_TAG
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Decorative: the row's state description carries the selection.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            layoutParams = LinearLayout.LayoutParams(px, px).apply {
                marginStart = gap
            }
        }
    }

    // Lets a box inside the card span the card's full width: clipping to
    // padding is turned off and the box gets negative start/end margins equal
    // to the card's padding. Returns the card's (padStart, padEnd). Idempotent.
    fun fullFrame(card: ViewGroup, box: View): IntArray {
        val padStart = card.paddingStart
        val padEnd = card.paddingEnd
        card.setClipToPadding(false)
        // If the box's params are not margin params, no margins change, but clipping is still
        // turned off.
        val lp = box.layoutParams as? ViewGroup.MarginLayoutParams
        // Params are reassigned only when they differ, so repeat calls change nothing.
        if (lp != null && (lp.marginStart != -padStart || lp.marginEnd != -padEnd)) {
            lp.marginStart = -padStart
            lp.marginEnd = -padEnd
            box.layoutParams = lp
        }
        return intArrayOf(padStart, padEnd)
    }

    // The row shape every picker shares: a horizontal LinearLayout with a
    // 48 dp touch floor, 24 dp side and 8 dp vertical padding, a 16 sp label
    // taking the free width (weight 1) and the trailing check slot. It is also
    // the adapter's convertView type.
    private fun newRow(ctx: Context, fo: Int): LinearLayout {
        val dp = ctx.resources.displayMetrics.density
        val pad = (24 * dp + 0.5f).toInt()
        val padV = (8 * dp + 0.5f).toInt()
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            minimumHeight = SizeTokens.frameMinPx(ctx, 48f, fo, true)
            SizeTokens.framePad(this, fo, pad, padV, pad, padV)
        }
        val label = TextView(ctx).apply {
            textSize = SizeTokens.at(16f, fo)
        }
        // Width 0 with weight 1 lets the label take all the space the check slot leaves. -2 is
        // WRAP_CONTENT for the height.
        row.addView(label, LinearLayout.LayoutParams(0, -2, 1f))
        // The check slot goes at index 1, and getView relies on the label staying at index 0.
        row.addView(checkSlot(ctx, checkPx(ctx)))
        return row
    }

    // Ordered rows as a BaseAdapter for setAdapter dropdowns, dressed with
    // newRow's metrics and dressRow's selected wash. The list is ordered before
    // it reaches the adapter.
    fun adapter(ctx: Context, rows: List<Row>, fo: Int, lead: ((String) -> Drawable?)? = null): BaseAdapter {
        val surface = dialogSurface(ctx)
        val ink = ThemeModule.get().ink(R.color.c_text)
        return object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(position: Int) = rows[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row is reused only when it is a LinearLayout. Otherwise a fresh
                // newRow is built.
                val root = convertView as? LinearLayout ?: newRow(ctx, fo)
                val row = rows[position]
                val label = root.getChildAt(0) as TextView
                label.text = row.label
                // The lead callback must return drawables with bounds set, or they draw at zero
                // size and get no gap.
                if (lead != null) {
                    val leadDrawable = lead(row.id)
                    label.setCompoundDrawablesRelative(leadDrawable, null, null, null)
                    // Gap after the lead icon: a third of its width.
                    label.compoundDrawablePadding = leadDrawable?.bounds?.width()?.div(3) ?: 0
                }
                // Every bind reapplies the wash, ink and check, so recycled views never keep an
                // earlier row's selection.
                dressRow(root, row.selected, surface, label, ink)
                return root
            }
        }
    }

    private const val CHECK_GAP_DP = 12f

    private const val SEP = ","

    object RecentList {

        /**
         * Empty segments are dropped, so "a,,b" reads as [a,b] and an empty stored value reads as
         * no ids.
         */
        fun parse(raw: String?): List<String> = if (raw.isNullOrEmpty()) emptyList() else raw.split(SEP).filter { it.isNotEmpty() }

        // Promote `id` to the front, dedupe, cap. Pure, so it is testable apart
        // from the prefs layer.
        fun push(list: List<String>, id: String, max: Int): List<String> = (listOf(id) + list.filter { it != id }).take(max)

        fun read(ctx: Context, listId: String): List<String> {
            // The application context is used, so any Context passed in reaches the same prefs
            // file.
            val raw = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(listId, "")
            return parse(raw)
        }

        fun write(ctx: Context, listId: String, ids: List<String>) {
            // apply() writes asynchronously, but a read right after it already sees the new value
            // in memory.
            ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(listId, ids.joinToString(SEP))
                .apply()
        }
    }
}
