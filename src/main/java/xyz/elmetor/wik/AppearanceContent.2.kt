/*
 * Builds the Appearance panel's setting rows and puts them into a given box. wireThemeMode puts
 * together the theme rows from labelledChoice and timeRow. Both wrap their control in labelledRow,
 * a muted label stacked above a control. Every chip comes from choiceChip, which hands
 * dressWrapRows to SettingsSwitch.chip so gaps and hit boxes are set over the chip's tree. Each
 * chip, clock picker and roll-out list stores a new value only when it differs from the value
 * captured at build time, then calls reload with a "why:value" string.
 */
package xyz.elmetor.wik

import android.app.TimePickerDialog
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/**
 * Builds the rows of the Appearance panel: labelled chip choices, clock rows
 * and roll-out choices.
 */
class AppearanceContent(private val host: CrossroadsActivity) {

    /** Light / Dark / Auto, plus, under Auto, the clocks at which day and
     *  night start, then the theme colouring. */
    private fun wireThemeMode(box: LinearLayout, fo: Int) {
        // t is read once, so the mode, clocks and lit chips reflect the values held when the panel
        // is built.
        val t = ThemeModule.get()
        // Any entry in ThemeModule.MODES other than dark, light or auto throws here and aborts the
        // whole build.
        fun modeLabel(m: String) = when (m) {
            "dark" -> tr(R.string.theme_dark_label)
            "light" -> tr(R.string.theme_light_label)
            "auto" -> tr(R.string.theme_auto_label)
            else -> throw IllegalArgumentException("theme mode $m")
        }
        // Same rule for the colourings: an unknown entry in DisplayPrefs.THEME_COLORINGS throws.
        fun coloringLabel(c: String) = when (c) {
            "one" -> tr(R.string.theme_coloring_one_label)
            "two" -> tr(R.string.theme_coloring_two_label)
            else -> throw IllegalArgumentException("theme coloring $c")
        }
        // A mutable list lets the two clock rows be slotted in between mode and colouring; 64 and
        // 12 are the chip minimum width and horizontal padding in dp.
        val rows = mutableListOf(
            labelledChoice(fo, tr(R.string.theme_mode_label),
                ThemeModule.MODES.map { it to modeLabel(it) }, t.themeMode, 64, 12,
                why = "theme_mode") { t.themeMode = it })
        // Under Auto, two clock rows set when day and night start.
        if (t.themeMode == "auto") {
            // Times are minutes since midnight, so a dayStart of 420 shows as 07:00.
            rows += timeRow(fo, tr(R.string.theme_day_starts_label), t.dayStart, "day_start") { t.dayStart = it }
            rows += timeRow(fo, tr(R.string.theme_night_starts_label), t.nightStart, "night_start") { t.nightStart = it }
        }
        // Unlike the mode, the colouring is read from and written to DisplayPrefs with app, not
        // through ThemeModule.
        rows += labelledChoice(fo, tr(R.string.theme_coloring_label),
            DisplayPrefs.THEME_COLORINGS.map { it to coloringLabel(it) },
            DisplayPrefs.getThemeColoring(app), 64, 12,
            why = "theme_coloring") { DisplayPrefs.setThemeColoring(app, it) }
        // The first row sits flush at the top; the last one gets a row gap below.
        (rows.first().layoutParams as LinearLayout.LayoutParams).topMargin = 0
        (rows.last().layoutParams as LinearLayout.LayoutParams).bottomMargin = rowGapPx()
        // There are always at least two rows, so first and last are distinct. Inserting at index i
        // puts them at the top of box, in order, ahead of any children already there.
        for ((i, v) in rows.withIndex()) box.addView(v, i)
    }

    /** A labelled clock chip that opens a time picker; the value is in
     *  minutes since midnight. */
    private fun timeRow(fo: Int, label: String, at: Int, tag: String, set: (Int) -> Unit): LinearLayout {
        // The clock chip is always lit because it shows the current value rather than one of
        // several options.
        val chip = choiceChip(fo, clockText(at), selected = true, minWidthDp = 64, padHDp = 12)
        chip.setOnClickListener {
            // The picker opens at the stored time, split into hour and minute: at = 1290 gives 21
            // and 30. The 24-hour mode follows the device setting.
            val picker = TimePickerDialog(host, R.style.ThemeOverlay_Wik_Dialog_Framework,
                { _, h, m ->
                    val nowMinutes = h * 60 + m
                    // Picking the same time does nothing. Otherwise the minutes are stored and
                    // reload gets the tag and clock text, for example "night_start:21:30".
                    if (nowMinutes != at) { set(nowMinutes); reload("$tag:${clockText(nowMinutes)}") }
                },
                at / 60, at % 60, DateFormat.is24HourFormat(host))
            // WikDialogs.dress is applied to the dialog only after it has been shown.
            picker.show()
            WikDialogs.dress(picker)
        }
        // The lone chip still sits in a wrap row, so dressWrapRows gives it the same gap and
        // hit-box treatment as the chip choices.
        return labelledRow(fo, label, chipRow().also { it.addView(chip) })
    }

    /** Minutes since midnight as HH:MM. */
    private fun clockText(minutes: Int) =
        String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60)

    /**
     * A switch row, drawn as a pair of chips. [onWords] and [offWords] replace
     * the generic On / Off labels, [offFirst] puts the Off choice first.
     */
    private fun switchRow(fo: Int, label: String, on: Boolean,
                          onWords: String? = null, offWords: String? = null, offFirst: Boolean = false,
                          set: (Boolean) -> Unit): LinearLayout {
        // A null override falls back to the generic On and Off strings.
        val onLabel = onWords ?: tr(R.string.appearance_on_label)
        val offLabel = offWords ?: tr(R.string.appearance_off_label)
        // Choices.pairOrder decides the order of true and false. The label goes into why, so
        // reload receives, for example, "switch:<label>:true".
        return labelledChoice(fo, label,
            Choices.pairOrder(offFirst).map { it to if (it) onLabel else offLabel },
            on, 64, 12, why = "switch:$label", set)
    }

    /** The size chips for levels 4..9, each named by SizeTokens.levelLabel. */
    private fun sizeRow(fo: Int, cur: Int, set: (Int) -> Unit): WrapLayout {
        // Six levels, 4 to 9; a cur outside that range leaves no chip lit.
        val levels = (4..9).map { it to SizeTokens.levelLabel(it) }
        return chipChoice(fo, levels, cur, 44, 10, why = "size", set)
    }

    /** A choice as a row of chips, the current one lit; tapping another one
     *  stores its value and reloads. */
    private fun <T> chipChoice(
        fo: Int, options: List<Pair<T, String>>, cur: T, minWidthDp: Int, padHDp: Int,
        why: String, set: (T) -> Unit,
    ): WrapLayout {
        // The row takes the full width so the wrap layout has the parent's width to wrap against.
        val row = chipRow().apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        for ((value, name) in options) {
            // Selection uses ==, that is equals, and is fixed when the chip is built.
            val selected = value == cur
            val chip = choiceChip(fo, name, selected, minWidthDp, padHDp)
            chip.setOnClickListener {
                // Tapping the lit chip is a no-op, so the setter and reload run only for a
                // different value.
                if (!selected) {
                    set(value)
                    // For example, picking level 6 in the size row reloads with "size:6".
                    reload("$why:$value")
                }
            }
            row.addView(chip)
        }
        return row
    }

    /** One choice chip, lit when selected. */
    private fun choiceChip(fo: Int, name: String, selected: Boolean, minWidthDp: Int, padHDp: Int) =
        SettingsSwitch.chip(host, fo, name, selected, minWidthDp, padHDp) { chip, _ -> dressWrapRows(chip) }

    /** A chip choice under a muted label. */
    private fun <T> labelledChoice(
        fo: Int, label: String, options: List<Pair<T, String>>, cur: T,
        minWidthDp: Int, padHDp: Int, why: String, set: (T) -> Unit,
    ): LinearLayout = labelledRow(fo, label,
        chipChoice(fo, options, cur, minWidthDp, padHDp, why, set))

    /** A settings label + control pair: the label muted above, the control
     *  underneath. Shared by the chip choices, the clock rows and the choices
     *  that open a roll-out. */
    private fun labelledRow(fo: Int, label: String, shelf: View): LinearLayout {
        // dp to px with rounding: at density 2.75, 10dp gives (27.5 + 0.5).toInt() = 28 px.
        val d = host.resources.displayMetrics.density
        val t = ThemeModule.get()
        val row = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (10f * d + 0.5f).toInt() }
        }
        row.addView(TextView(host).apply {
            text = label
            // The label size comes from SizeTokens.at applied to 13 and fo.
            textSize = SizeTokens.at(13f, fo)
            setTextColor(t.ink(R.color.c_subtext))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (8f * d + 0.5f).toInt() }
        })
        // Fresh full-width params replace any the shelf already had, such as those set in
        // chipChoice.
        row.addView(shelf, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return row
    }

    /**
     * Labelled roll-out choice: a chip showing the current value that opens
     * the shared choice list.
     *
     * [options] are the Pair<value, label> items shown in the list.
     * [cur] is the current value, whose label the chip shows.
     * [why] names the choice in the reload line and in errors.
     * [listId] identifies the list (defaults to [why]).
     * [actionsFirst] and [actionsLast] are extra Pair<value, label> rows
     * placed before or after the options.
     * [sort] controls option ordering (default KEEP).
     * [fixed] values passed to the list as fixed ids.
     * [act] is invoked for action rows.
     * [store] stores a newly picked option value.
     */
    private fun <T> rollOutChoice(
        fo: Int, label: String, options: List<Pair<T, String>>, cur: T, why: String,
        listId: String = why,
        actionsFirst: List<Pair<T, String>> = emptyList(),
        actionsLast: List<Pair<T, String>> = emptyList(),
        sort: ChoiceList.Sort = ChoiceList.Sort.KEEP,
        fixed: Set<T> = emptySet(),
        act: ((T) -> Unit)? = null,
        store: (T) -> Unit,
    ): LinearLayout {
        // A value missing from options is shown by its toString, so the chip never comes up blank.
        fun labelOf(v: T): String = options.firstOrNull { it.first == v }?.second ?: v.toString()

        val button = choiceChip(fo, labelOf(cur), selected = true, minWidthDp = 64, padHDp = 12)
        // Action rows and options are merged only so the id handed back by the list can be matched
        // to a value.
        val allOpts: List<Pair<T, String>> = actionsFirst + options + actionsLast

        button.setOnClickListener {
            // The spec is built on each tap, but cur is the value captured when the row was built.
            val choiceOpts = options.map { it.toEntry() }
            // All ids are value.toString(). Values sharing a string collide, and the lookup below
            // takes the first in actionsFirst, options, actionsLast order.
            val spec = ChoiceList.Spec(
                listId      = listId,
                options     = choiceOpts,
                selectedId  = cur.toString(),
                actionRows  = actionsFirst.map { it.toEntry() },
                trailingRows = actionsLast.map { it.toEntry() },
                sort        = sort,
                fixedIds    = fixed.map { it.toString() }.toSet(),
            )
            // An id that matches no row is a bug in the caller's lists.
            WikDialogs.choose(host, label, spec) { id ->
                // Find the item by its toString-ed value id
                val item = allOpts.firstOrNull { it.first.toString() == id }
                    ?: throw IllegalArgumentException("$why pick $id of ${allOpts.size}")

                // Is it a real option (choice) or an action row?
                val isChoice = options.any { it.first == item.first }
                // Membership is by value equality, so a value listed both as an option and as an
                // action counts as a choice.
                if (isChoice) {
                    val choice = item.first
                    // Picking the current value changes nothing
                    if (choice == cur) return@choose false
                    // Storing then reloading happens only for a new option; this branch alone
                    // returns true to choose.
                    store(choice)
                    reload("$why:$choice")
                    true
                } else {
                    // Action row: hand its value to act
                    if (act != null) act(item.first)
                    else throw IllegalArgumentException("$why: action $id with no act")
                    // Action rows always return false, whether or not act did anything.
                    false
                }
            }
        }
        return labelledRow(fo, label, chipRow().also { it.addView(button) })
    }

    /** Convert a Pair<T, String> option into a ChoiceList.Entry: the id is the
     *  value as a string, the label is the pair's text. */
    private fun <T> Pair<T, String>.toEntry() =
        ChoiceList.Entry(id = this.first.toString(), label = this.second)

    /**
     * The same gap is used both horizontally and vertically.
     */
    private fun chipGapPx(): Int = SettingsSwitch.gapPx(host)

    /** The air between one labelled row and the next, in px (18dp). */
    private fun rowGapPx(): Int = (18f * host.resources.displayMetrics.density + 0.5f).toInt()

    /** A chip row that wraps. */
    private fun chipRow(): WrapLayout = SettingsSwitch.row(host)

    /**
     * Give every wrapping chip row the shared gap and settle its chips' hit
     * boxes; a chip outside a wrap row gets its hit box expanded and tucked
     * too. Walks the whole view tree.
     */
    private fun dressWrapRows(v: View) {
        // WrapLayout rows get both gaps set and their chips settled.
        if (v is WrapLayout) {
            v.setHGapPx(chipGapPx())
            v.setVGapPx(chipGapPx())
            settleChipRow(v)
        } else if (v.tag == "wik_chip" && v.parent !is WrapLayout) {
            // A standalone chip: expand its tap area and tuck it.
            HitBox.expand(v); HitBox.tuck(v)
        }
        // Recursion also enters WrapLayout rows; their chips are then skipped by the parent check,
        // having been handled in settleChipRow.
        if (v is ViewGroup) for (i in 0 until v.childCount) dressWrapRows(v.getChildAt(i))
    }

    /**
     * Expands and tucks the hit box of every child of a row whose clickable
     * children are all capsule chips, if it has at least one. A clickable
     * child of another kind leaves the row as it is.
     */
    private fun settleChipRow(row: WrapLayout) {
        // Counts clickable children whose unwrapped background is a CapsuleDrawable.
        var cursors = 0
        for (i in 0 until row.childCount) {
            val c = row.getChildAt(i)
            // The first clickable non-capsule child ends the scan and leaves the whole row
            // untouched.
            if (c.isClickable && HitBox.inner(c.background) is CapsuleDrawable) cursors++
            else if (c.isClickable) return
        }
        // A row with no clickable capsules, for example only labels, is also left alone.
        if (cursors == 0) return
        // Once qualified, every child is expanded and tucked, non-clickable ones included.
        for (i in 0 until row.childCount) {
            val c = row.getChildAt(i)
            HitBox.expand(c); HitBox.tuck(c)
        }
    }
}
