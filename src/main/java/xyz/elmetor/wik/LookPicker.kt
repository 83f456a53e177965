/*
 * Shows a modal list of looks in which the selected row is painted live as a preview and is
 * committed only when the user presses Confirm. Rows come from ChoiceList: pinned rows always sit
 * on top, and the remaining rows either list flat or group under tappable tier heads. The heads
 * fold open and shut in place by rebuilding one flat line list that backs the adapter. Per-look
 * lock state sits in a map that the shared openRelock hook can refresh while the dialog is open;
 * tierMoved calls that hook. The configuration and lifecycle listeners registered when the dialog
 * opens are released on dismiss, and that dismiss also clears the hook.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.OnConfigurationChangedProvider
import androidx.core.util.Consumer
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** The look picker: a [ChoiceList] dialog whose rows fold by [PeopleLooks]
 *  tier when more than one tier is present on the list. Each tier heads its
 *  looks and expands in place. A locked look can be picked and previewed,
 *  but Confirm stays off for it ([PeopleLooks.wearable]) and its row wears
 *  a padlock.
 *
 *  The dialog and the row chrome come from the [ChoiceList] family and the
 *  fold chevrons from [FoldHead]. */
object LookPicker {
    /**
     * Tag value set on the list and on own-face rows so the font pass leaves them alone.
     */
    private const val SKIP = "skip_font"
    const val TAG = "WikLookPicker"
    const val TIER_FREE = "free"

    /** One looks-list entry. The caller makes every shaping decision; this
     *  picker paints exactly what arrives. */
    data class Item(val id: String, val label: String, val tier: String, val wearable: Boolean)

    /** A folded list's plan: the tiers on the list in [PeopleLooks.tierRank]
     *  order, whether they fold (more than one tier), and which open by
     *  default. */
    data class Plan(val groups: List<String>, val folders: Boolean, val open: Set<String>)

    /**
     * One adapter position: either a look row paired with its Item, or a tier head carrying the
     * open state that was read when the lines were last rebuilt.
     */
    private sealed class Line {
        class Choice(val row: ChoiceList.Row, val item: Item) : Line()
        class Head(val tier: String, val open: Boolean) : Line()
    }

    /**
     * Groups come only from restIds, so a tier seen only among pinned rows gets no head. For
     * example, two rest ids whose live tiers differ give two groups and folders true; if both map
     * to one tier, folders is false and no heads are drawn.
     */
    fun plan(items: List<Item>, restIds: List<String>, now: String): Plan {
        val byId = items.associateBy { it.id }
        // A look absent from the list rides free.
        fun tierOf(id: String): String = PeopleLooks.liveTier(byId[id]?.tier ?: TIER_FREE)
        val groups = restIds.map { tierOf(it) }.distinct()
            .sortedBy { PeopleLooks.tierRank(it) }
        val folders = groups.size >= 2
        // The free band and the current look's band open by default.
        val open = linkedSetOf(TIER_FREE).apply {
            // The current look's tier opens only when now is among restIds; a pinned or unknown
            // now adds nothing beyond the free band.
            if (now in restIds) add(tierOf(now))
        }
        return Plan(groups, folders, open)
    }

    /** A tier changed while a picker is open: re-read its locks in place. */
    fun tierMoved() {
        // With no picker open the hook is null and this returns without logging.
        val relock = openRelock ?: return
        Log.i(TAG, "tier moved -- the open picker re-locks in place")
        relock()
    }

    // The open picker's re-lock hook; each new open takes it over and a
    // dismiss clears it.
    private var openRelock: (() -> Unit)? = null

    /** Open the picker for [listId] over [items]. [paint] paints an id on
     *  this surface and serves as the live preview, [face] skins each row,
     *  and [onConfirm] fires only on explicit Confirm. */
    fun show(
        act: Activity, title: String, listId: String, items: List<Item>,
        now: String, fo: Int, sample: View,
        paint: (String) -> Unit,
        tierTitle: (String) -> String,
        face: ((TextView, String) -> Unit)? = null,
        onConfirm: (String) -> Unit,
    ) {
        // An empty list is rejected up front, so every later lookup has at least one item.
        if (items.isEmpty()) throw IllegalArgumentException("look picker $listId with no item")
        val byId = items.associateBy { it.id }
        // A mutable copy of each item's wearable flag; the re-lock hook rewrites it without
        // touching items.
        val wear = HashMap<String, Boolean>().apply { items.forEach { put(it.id, it.wearable) } }
        val spec = ChoiceList.Spec(listId, items.map {
            ChoiceList.Entry(it.id, it.label)
        }, now)
        // Only CHOICE rows are kept; ChoiceList rows of any other kind never reach this picker.
        val choices = ChoiceList.rows(act, spec)
            .filter { it.kind == ChoiceList.Kind.CHOICE }
        val pinned = choices.filter { it.pinned }
        val unpinned = choices.filter { !it.pinned }
        // Only unpinned ids are planned, because pinned rows always render above any fold.
        val plan = plan(items, unpinned.map { it.id }, now)
        val groups = plan.groups
        val folders = plan.folders

        // Mutable copy of the plan's open tiers, toggled by head taps and read by relist.
        val open = HashSet(plan.open)
        var picked = now
        val lines = ArrayList<Line>()
        fun tierOf(r: ChoiceList.Row): String = PeopleLooks.liveTier(byId[r.id]?.tier ?: TIER_FREE)
        // Rebuilds lines from scratch in order: pinned rows, then either every unpinned row or,
        // per group, a head followed by that tier's rows if it is open. getValue throws if a row
        // id is not an item id.
        fun relist() {
            lines.clear()
            pinned.forEach { lines.add(Line.Choice(it, byId.getValue(it.id))) }
            if (!folders) unpinned.forEach { lines.add(Line.Choice(it, byId.getValue(it.id))) }
            else groups.forEach { g ->
                val o = g in open
                lines.add(Line.Head(g, o))
                // Groups were derived from these same unpinned rows with the same tier rule, so
                // each row falls under exactly one head.
                if (o) unpinned.filter { tierOf(it) == g }
                    .forEach { lines.add(Line.Choice(it, byId.getValue(it.id))) }
            }
        }
        relist()
        // Null until show() returns, which is why the click handler and the hooks reach the
        // Confirm button through safe calls. confirmable treats an id missing from wear as
        // wearable.
        var dialog: AlertDialog? = null
        // A locked pick cannot be confirmed.
        fun confirmable() = wear[picked] != false

        val d0 = act.resources.displayMetrics.density
        // Converts dp to pixels with rounding; at density 1.33, 8 dp is 10.64 + 0.5, truncated to
        // 11 px.
        fun Float.dp(v: Int) = (v * this + 0.5f).toInt()
        val surface = ChoiceList.dialogSurface(act)
        val plain = ThemeModule.get().ink(R.color.c_text)
        val dim = ThemeModule.get().ink(R.color.c_dim)
        val glyph = ChoiceList.checkPx(act)
        val adapter = object : BaseAdapter() {
            override fun getCount() = lines.size
            override fun getItem(p: Int) = lines[p]
            override fun getItemId(p: Int) = p.toLong()
            // Two view types keep convertView recycling within one kind, so the LinearLayout casts
            // in getView always get a row built for that kind.
            override fun getViewTypeCount() = 2
            override fun getItemViewType(p: Int) = if (lines[p] is Line.Head) 0 else 1
            override fun getView(p: Int, c: View?, par: ViewGroup): View = when (val l = lines[p]) {
                is Line.Head -> {
                    val row = c as? LinearLayout ?: headRow(act, fo)
                    val t = tierTitle(l.tier)
                    (row.getChildAt(0) as TextView).text = t
                    FoldHead.paint(row, row.getChildAt(1), l.open, t)
                    A11y.heading(row)
                    row
                }
                is Line.Choice -> {
                    // A recycled row keeps the ownFace tag it was built with; face is fixed for
                    // the picker's life, so this stays consistent.
                    val row = c as? LinearLayout ?: choiceRow(act, fo, face != null)
                    val name = row.getChildAt(0) as TextView
                    name.text = l.row.label
                    if (face != null) {
                        face(name, l.row.id)                          // every row in its own face, chosen or not
                    } else name.textSize = SizeTokens.at(16f, fo)
                    // A locked look shows its padlock whatever its face.
                    val lockPic = if (wear[l.item.id] == false)
                        // mutate() gives this row its own drawable state, so bounds and tint do
                        // not leak into other uses of the icon.
                        ContextCompat.getDrawable(act, R.drawable.ic_lock_24)?.mutate()?.also {
                            it.setBounds(0, 0, glyph, glyph)
                            it.setTint(dim)
                        }
                        else null
                    // Passing null for wearable rows clears a padlock left on a recycled row.
                    name.setCompoundDrawablesRelative(lockPic, null, null, null)
                    name.compoundDrawablePadding = if (lockPic != null) d0.dp(8) else 0
                    // Marks only the row whose id equals picked, so notifyDataSetChanged moves the
                    // check after each pick.
                    ChoiceList.dressRow(row, l.row.id == picked, surface, name, plain)
                    // A locked row says so in one utterance, plus its selected state.
                    if (wear[l.item.id] == false)
                        ViewCompat.setStateDescription(row, tr(R.string.error_tier_required)
                            + if (l.row.id == picked) ", " + tr(R.string.choice_selected_state) else "")
                    row
                }
            }
        }

        val list = ListView(act).apply {
            divider = null
            this.adapter = adapter
            // Rows wear their own face, so the font pass skips this list.
            if (face != null) tag = SKIP
            // Positions index lines directly, since relist runs before every notify.
            setOnItemClickListener { _, _, position, _ ->
                val l = lines.getOrNull(position)
                    ?: throw IllegalArgumentException("$listId line $position of ${lines.size}")
                when (l) {
                    is Line.Head -> {
                        // remove returns false when the tier was closed, in which case it is
                        // added; one tap flips the state either way.
                        if (!open.remove(l.tier)) open.add(l.tier)
                        Log.i(TAG, "$listId folder ${l.tier} open=${l.tier in open}")
                        relist(); adapter.notifyDataSetChanged()
                    }
                    is Line.Choice -> if (l.row.id != picked) {
                        picked = l.row.id
                        paint(picked)                                 // live preview
                        adapter.notifyDataSetChanged()
                        // A locked look is not confirmable — the
                        // non-commit lives in the button's enable state.
                        dialog?.getButton(DialogInterface.BUTTON_POSITIVE)
                            ?.isEnabled = confirmable()
                    }
                }
            }
        }

        // The sample sits above the list, and the list's weight of 1 lets it take the remaining
        // height and scroll.
        val body = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            addView(sample, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(d0.dp(20), d0.dp(8), d0.dp(20), d0.dp(8)) })
            addView(list, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            ))
        }
        // The sample opens on the current look.
        paint(now)

        // A live theme or night/day flip cancels the open sheet rather than
        // repainting it in place.
        val lightBase = ThemeModule.get().isLight()
        // The theme lightness and night bit at open time; later changes are compared against these
        // values.
        val modeBase = act.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // If the activity is not a provider or lifecycle owner, the matching watch is never
        // registered.
        val owner = act as? OnConfigurationChangedProvider
        val config = Consumer<Configuration> { next ->
            val lightNow = ThemeModule.get().isLight()
            val modeNext = next.uiMode and Configuration.UI_MODE_NIGHT_MASK
            // Either the app theme's lightness or the system night bit changing is enough to
            // cancel.
            if (lightNow != lightBase || modeNext != modeBase) {
                Log.i(TAG, "$listId cancelled by a night/day flip")
                dialog?.cancel()
            }
        }
        owner?.addOnConfigurationChangedListener(config)
        // The sheet dies with the screen.
        val screen = act as? LifecycleOwner
        // On destroy the config listener is dropped directly, and dismiss then runs the dismiss
        // listener, which releases the rest.
        val watch = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_DESTROY) {
                owner?.removeOnConfigurationChangedListener(config)
                dialog?.dismiss()
            }
        }
        screen?.lifecycle?.addObserver(watch)
        dialog = AlertDialog.Builder(act).setTitle(title).setView(body)
            .setPositiveButton(tr(R.string.common_confirm_button)) { _, _ ->
                // Only a changed, confirmable pick is committed.
                if (picked != now && confirmable()) {
                    Log.i(TAG, "$listId confirmed")
                    // The caller is told before ChoiceList records the pick.
                    onConfirm(picked)
                    ChoiceList.commit(act, spec, picked)
                }
            }
            .setNegativeButton(tr(R.string.common_cancel_button), null)
            // Dismissal releases the listeners and the re-lock hook.
            .setOnDismissListener {
                owner?.removeOnConfigurationChangedListener(config)
                screen?.lifecycle?.removeObserver(watch)
                // Dismissal always nulls the shared hook, even if a later show has replaced it.
                openRelock = null
            }
            .show()
            .also { WikDialogs.dress(it) }
        // Sets the starting state: if the current look is locked, Confirm opens disabled.
        dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = confirmable()
        // Only items that are non-free, or that have a minimum tier, are re-read; ids in
        // DECOR_BASE count as wearable whatever their tier.
        openRelock = {
            // A tier moved without rebuilding us: re-read each non-free
            // look's lock in place.
            items.forEach { i ->
                if (i.tier != TIER_FREE || ConfigSets.Looks.minTier(i.id) != null)
                    wear[i.id] = i.id in DisplayPrefs.DECOR_BASE ||
                        PeopleLooks.wearable(act.applicationContext, i.id)
            }
            adapter.notifyDataSetChanged()
            dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = confirmable()
        }

        // Scroll to the current look when no pinned rows head the list.
        val firstS = lines.indexOfFirst { it is Line.Choice && it.row.id == now }
        // Index 0 needs no scroll, and -1 means the current look is folded away or absent, so both
        // are skipped.
        if (firstS > 0 && pinned.isEmpty()) list.setSelection(firstS)
    }

    /**
     * Child 0 must stay the name TextView, because getView casts getChildAt(0); the text takes
     * weight 1 so the check slot keeps its place at the end.
     */
    private fun choiceRow(act: Activity, fo: Int, ownFace: Boolean): LinearLayout {
        val d = act.resources.displayMetrics.density
        val padH = (24f * d + 0.5f).toInt()
        val padV = (8f * d + 0.5f).toInt()
        return LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = SizeTokens.frameMinOf(this, (48f * d + 0.5f).toInt())
            SizeTokens.framePadLR(this, padH, padV, padH, padV)
            if (ownFace) tag = SKIP
            addView(TextView(act).apply {
                textSize = SizeTokens.at(16f, fo)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                if (ownFace) tag = SKIP
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ChoiceList.checkSlot(act, ChoiceList.checkPx(act)))
        }
    }

    /**
     * Child 0 is the title and child 1 the chevron; getView and FoldHead.paint address them by
     * those indices.
     */
    private fun headRow(act: Activity, fo: Int): LinearLayout {
        val d = act.resources.displayMetrics.density
        val padH = (24f * d + 0.5f).toInt()
        val padV = (8f * d + 0.5f).toInt()
        return LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = SizeTokens.frameMinOf(this, (48f * d + 0.5f).toInt())
            SizeTokens.framePadLR(this, padH, padV, padH, padV)
            addView(TextView(act).apply {
                textSize = SizeTokens.at(16f, fo)
                setTextColor(ThemeModule.get().ink(R.color.c_subtext))
                // The head row itself speaks as the fold button.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(FoldHead.chevron(act), FoldHead.chevronParams(act))
            // Makes the whole head row act as the fold control, which is why its title opts out of
            // accessibility.
            FoldHead.asButton(this)
        }
    }
}
