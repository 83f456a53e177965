/*
 * Builds the appearance settings into the host's root layout, with each control writing its choice
 * to DisplayPrefs and, for look choices, kicking a publisher. Recolouring is split in two:
 * repaintLook redresses the sample and the style rows at once, and repaintLive posts mRepaint,
 * which runs at most once per animation frame and recolours every lit label recorded in the two
 * weak maps. The host must call build once, shown whenever the body appears, pause to drop a
 * pending repaint, and leave to stop the preview and detach both publishers. resume also rebuilds
 * the ringtone row when its state string has changed.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The appearance settings body. It fills the host's [root] layout with the
 * size, theme, font, display, frame colour and ringtone controls.
 */
internal class AppearanceContent(
    private val host: CrossroadsActivity,
    private val root: LinearLayout,
) {

    /**
     * The cast to T is checked only where the caller uses the result, so a view of the wrong type
     * fails there with a ClassCastException.
     */
    @Suppress("UNCHECKED_CAST") // the content knows its own layout; a mistyped id must fail here, not propagate nulls
    private fun <T : View> requireViewById(id: Int): T =
        root.findViewById(id) ?: throw IllegalStateException("appearance: no view $id")

    /** One [Context] for every appearance pref. */
    private val app: Context get() = host.applicationContext

    /** Build everything; called once, then [shown] is called whenever it appears. */
    fun build() {
        // wireThemes builds the size pane, theme mode, both style rows and the font row in turn.
        wireThemes()
        wireDisplay()
        wireFrameColor()
        // Once everything is in.
        dressWrapRows(root)
    }

    /** The host is leaving: stop the ringtone preview and live repaints, detach both publishers. */
    fun leave(why: String) {
        // The order is: stop sound, then cancel the pending repaint and clear the theme's live
        // state, then detach both publishers; shown undoes only the detach.
        RingPlayer.stopPreview(why)
        endLive()
        mColourPublish.detach()
        mLookPublish.detach()
    }

    /** Reattach both publishers. */
    fun shown(why: String) {
        mColourPublish.reattach(why)
        mLookPublish.reattach(why)
    }

    /** Stop any pending live repaint. */
    fun pause() {
        endLive()
    }

    /** Re-read the ringtone row if its state changed while away. */
    fun resume() {
        // Reattaching first means the publishers are live again even when the ringtone row is left
        // alone.
        shown("resume")
        // ringtoneState never returns an empty string, so while ringtoneShown still holds its
        // initial empty value this check always rewires the row.
        if (ringtoneShown != ringtoneState()) {
            Log.i("WikRing", "ringtone row re-read on resume")
            wireRingtone()
        }
    }

    /**
     * Labels coloured by [accentText] and [rowAccentText], with their lit
     * state, so a live repaint can recolour the lit ones.
     */
    private val mAccentTexts = WeakHashMap<TextView, Boolean>()

    /** The labels that are chip labels; they take the active ink when lit. */
    private val mChipTexts = WeakHashMap<TextView, Unit>()

    /**
     * Colour a chip label: the active ink when lit, the subtext ink
     * otherwise. Themes with a filled selection also mark it activated.
     */
    internal fun accentText(tv: TextView, lit: Boolean) {
        val theme = ThemeModule.get()
        // isActivated is touched only for filled themes; otherwise the label's activated state is
        // left as it was.
        if (theme.activeFilled()) {
            tv.isActivated = lit
        }
        tv.setTextColor(
            if (lit) theme.activeInk(theme.litText()) else ThemeModule.get().ink(R.color.c_subtext)
        )
        // Recording the label in both maps makes mRepaint give it the active ink, not the text
        // accent.
        mAccentTexts[tv] = lit
        mChipTexts[tv] = Unit
    }

    /** As [accentText], but coloured for laying ON the card surface, not a chip. */
    private fun rowAccentText(tv: TextView, lit: Boolean) {
        val theme = ThemeModule.get()
        tv.setTextColor(if (lit) theme.textAccent() else theme.ink(R.color.c_subtext))
        // Only mAccentTexts is updated, so a live repaint gives this label the text accent.
        mAccentTexts[tv] = lit
    }

    /** Invalidate the view and all its descendants. */
    private fun invalidateTree(view: View) {
        // Invalidation goes depth first, so every descendant redraws and not just the root.
        view.invalidate()
        if (view is ViewGroup) for (i in 0 until view.childCount) {
            invalidateTree(view.getChildAt(i))
        }
    }

    /** Paints the font sample again; set where the sample is built. */
    private var mPaintSample: (() -> Unit)? = null

    /** The sample message under the text size row. */
    private var mTextSample: SamplePost? = null

    /** The ringtone state the ringtone row was last built for. */
    private var ringtoneShown = ""

    /** Coalesces live repaints to one per animation frame. */
    private var mRepaintPosted = false
    private val KICK_AFTER_MS = 1200L
    private val mRepaint = Runnable {
        // The flag is cleared first, so a repaint asked for while this runs posts a fresh one.
        mRepaintPosted = false
        // A destroyed activity or a detached root makes the run a no-op.
        if (host.isDestroyed || !root.isAttachedToWindow) return@Runnable
        host.repaintWindow()
        // Recolour the lit labels against the current theme.
        val accentText = ThemeModule.get().textAccent()
        val activeInk = ThemeModule.get().activeInk(ThemeModule.get().litText())
        // Only lit labels change here; unlit ones keep the subtext ink set when they were dressed.
        // Keys are weak, so labels dropped by removeAllViews fall out of the map.
        for ((tv, lit) in mAccentTexts) {
            if (lit) tv.setTextColor(if (tv in mChipTexts) activeInk else accentText)
        }
        mPaintSample?.invoke()
        host.repaintBar()
        invalidateTree(root)
    }

    private fun repaintLive() {
        // Already posted for the next frame.
        if (mRepaintPosted) return
        mRepaintPosted = true
        root.postOnAnimation(mRepaint)
    }

    private fun endLive() {
        // Both the posted runnable and the flag are reset, so a later repaintLive can post again.
        root.removeCallbacks(mRepaint)
        mRepaintPosted = false
        ThemeModule.get().clearLive()
    }

    /** Repaint the text sample and the emoji and icon style rows after a look change. */
    private fun repaintLook() {
        mTextSample?.let { paintSamplePost(it) }
        // The style rows keep the paint they were built with; dress them again.
        val ink = ThemeModule.get().ink(R.color.c_subtext)
        // Each child of a style box is taken to be a card whose first child is its label; children
        // that aren't ViewGroups are skipped.
        for (id in intArrayOf(R.id.themeEmojiChips, R.id.themeIconChips)) {
            val box = requireViewById<LinearLayout>(id)
            for (i in 0 until box.childCount) {
                val card = box.getChildAt(i) as? ViewGroup ?: continue
                val label = card.getChildAt(0) as? TextView
                ChoiceList.dressRow(card, card.isSelected, ThemeModule.get().cardFill(), label, ink)
                // The lit state stored follows the card's selection, so the next live repaint
                // recolours only the selected label.
                label?.let { mAccentTexts[it] = card.isSelected }
            }
        }
        host.repaintChrome("colour")
        repaintLive()
    }

    /**
     * The state the ringtone row shows: "off" when calls are off, else the
     * effective ringtone id and whether a custom one is set.
     */
    private fun ringtoneState(): String =
        if (!WikCall.enabled()) "off"
        else Ringtones.effectiveId(app) + "|" + Ringtones.hasCustom(app)

    private fun wireThemes() {
        // The font offset is read once and passed to every row, so all rows built in one pass
        // share the same scale.
        val fo = DisplayPrefs.getFontOffset(app)
        wireSizes(fo)
        wireThemeMode(requireViewById(R.id.sizeBox), fo)
        buildStyleRows(requireViewById(R.id.themeEmojiChips), IconPackPrefs.EMOJI_THEMES, true, fo)
        buildStyleRows(requireViewById(R.id.themeIconChips), IconPackPrefs.SYSTEM_THEMES, false, fo)
        wireFontRollOut(requireViewById(R.id.themeFontChips), fo)
    }

    /**
     * The font row: one chip wearing the current family's name that rolls
     * out the offered families, each tried on a sample.
     */
    private fun wireFontRollOut(container: LinearLayout, fo: Int) {
        // Clearing first lets this be called again without stacking duplicate chips.
        container.removeAllViews()
        val fontFamily = DisplayPrefs.getFontFamily(app)
        val card = lookChip(
            fo = fo,
            words = tr(R.string.appearance_font_label),
            listId = "font",
            items = FontRollOut.items(
                host, FontRollOut.offered(ConfigSets.Looks.fonts())
            ),
            now = fontFamily,
            shown = WikFonts.familyOf(fontFamily).label,
            sample = { pickerSample(fo, ring = false, font = true) { PeopleLooks.mine(app) } },
            face = { tv, key -> FontRollOut.dressName(host, tv, key, fo) },
            store = { key ->
                DisplayPrefs.setFontFamily(app, key)
                DisplayPrefs.lookPicked(app, "font_family")
                mLookPublish.kick("font")
            },
        )
        container.addView(chipRow().apply { addView(card) })
        dressWrapRows(container)
    }

    /**
     * The size pane: the text size row with its sample, the bold toggles,
     * the icon size row with its sample, and the picture size choice.
     */
    private fun wireSizes(fo: Int) {
        val box = requireViewById<LinearLayout>(R.id.sizeBox)
        box.removeAllViews()
        val density = host.resources.displayMetrics.density
        val ink = ThemeModule.get().ink(R.color.c_subtext)
        fun label(text: String, topDp: Int) =
            wireSizesLabel(fo, ink, density, text, topDp)
        box.addView(label(tr(R.string.appearance_text_size_label), 0))
        // Text size starts at the font offset and writes it back; the icon row below does the same
        // with the icon offset.
        box.addView(sizeRow(fo, fo) { v -> DisplayPrefs.setFontOffset(app, v) })
        mTextSample = samplePost(isSent = true, bodyWords = tr(R.string.appearance_sample_message_label), withLink = false, fo = fo)
            .apply {
                val p = frame.layoutParams as LinearLayout.LayoutParams
                // Dp to pixels, rounded to nearest: at density 2.75, 10 × 2.75 + 0.5 = 28.0,
                // giving 28 px.
                p.topMargin = (10 * density + 0.5f).toInt()
                box.addView(frame)
            }
        // Bold, per category: the names and the messages.
        box.addView(switchRow(fo, tr(R.string.appearance_bold_names_label), DisplayPrefs.getBoldNames(app)) {
            DisplayPrefs.setBoldNames(app, it)
        })
        box.addView(switchRow(fo, tr(R.string.appearance_bold_messages_label), DisplayPrefs.getBoldMessages(app)) {
            DisplayPrefs.setBoldMessages(app, it)
        })
        // Only when the chosen family has no built bold.
        if (!WikFonts.boldIsBuilt(app, DisplayPrefs.getFontFamily(app))) {
            box.addView(label(tr(R.string.appearance_bold_synthetic_note), 8))
        }

        box.addView(label(tr(R.string.appearance_icon_size_label), 14))
        box.addView(sizeRow(fo, DisplayPrefs.getIconOffset(app)) { v -> DisplayPrefs.setIconOffset(app, v) })
        box.addView(iconSample())
        val words = tr(R.string.picture_size)
        box.addView(labelledChoice(
            fo,
            words,
            DisplayPrefs.PICTURE_SIZES.map { size ->
                size to when (size) {
                    "S" -> tr(R.string.picture_size_s)
                    "M" -> tr(R.string.picture_size_m)
                    "L" -> tr(R.string.picture_size_l)
                    "XL" -> tr(R.string.picture_size_xl)
                    else -> throw IllegalArgumentException("picture size " + size)
                }
            },
            DisplayPrefs.getPictureSize(app),
            SIZE_CHIP_MIN_W_DP,
            SIZE_CHIP_PAD_H_DP,
            why = "picture_size",
        ) { DisplayPrefs.setPictureSize(app, it) })
    }

    private fun wireSizesLabel(fo: Int, ink: Int, density: Float, text: String, topDp: Int) =
        TextView(host).apply {
            this.text = text
            // The 13 sp base size is scaled through SizeTokens by the same font offset as the rest
            // of the pane.
            textSize = SizeTokens.at(13f, fo)
            setTextColor(ink)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                // Rounds to the nearest pixel: topDp 14 at density 3 gives 42.5, truncated to 42;
                // the bottom margin is always 8 dp.
                topMargin = (topDp * density + 0.5f).toInt()
                bottomMargin = (8 * density + 0.5f).toInt()
            }
        }

    companion object {
        private const val CHIP_MIN_W_DP = 64
        private const val CHIP_PAD_H_DP = 12
        private const val FONT_GLYPHS = "Il1 O0"
        /**
         * Public, unlike the other constants, and passed to PublishState.kick by restored.
         */
        const val KICK_AFTER_LIFT_MS = 1200L
        private const val RING_PICK = "+pick"
        private const val RING_REMOVE = "+remove"
        private const val ROW_GAP_DP = 18f
        private const val SAMPLE_PAD_H_DP = 16f
        private const val SAMPLE_PAD_V_DP = 10f
        private const val SIZE_CHIP_MIN_W_DP = 44
        private const val SIZE_CHIP_PAD_H_DP = 10

        /** Code points of the emoji shown in the emoji style previews. */
        private val EMOJI_PREVIEW_CPS = listOf("1f602", "2764", "1f525", "1f44d", "1f436", "1f33f", "1f389", "2728")

        /** After a restore, publish the identity look, together with the identity colour. */
        internal fun restored(host: CrossroadsActivity, why: String) {
            // Needs only the host, so it can be called without an instance; it kicks the identity
            // look key with KICK_AFTER_LIFT_MS (1200) and a list holding the identity colour key.
            PublishState.kick(
                host.applicationContext,
                PublishState.of("identity look"),
                why,
                KICK_AFTER_LIFT_MS,
                listOf(PublishState.of("identity colour")),
            )
        }
    }

    /*
     * Builds the Appearance panel's setting rows and puts them into a given box. wireThemeMode puts
     * together the theme rows from labelledChoice and timeRow. Both wrap their control in labelledRow,
     * a muted label stacked above a control. Every chip comes from choiceChip, which hands
     * accentText to SettingsSwitch.chip, so the chip is inked lit or unlit and kept for live repaints. Each
     * chip, clock picker and roll-out list stores a new value only when it differs from the value
     * captured at build time, then calls reload with a "why:value" string.
     */
    /**
     * Builds the rows of the Appearance panel: labelled chip choices, clock rows
     * and roll-out choices.
     */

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
        // A mutable list lets the two clock rows be slotted in between mode and colouring.
        val rows = mutableListOf(
            labelledChoice(fo, tr(R.string.theme_mode_label),
                ThemeModule.MODES.map { it to modeLabel(it) }, t.themeMode, CHIP_MIN_W_DP, CHIP_PAD_H_DP,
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
            DisplayPrefs.getThemeColoring(app), CHIP_MIN_W_DP, CHIP_PAD_H_DP,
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
        val chip = choiceChip(fo, clockText(at), selected = true, minWidthDp = CHIP_MIN_W_DP, padHDp = CHIP_PAD_H_DP)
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
            on, CHIP_MIN_W_DP, CHIP_PAD_H_DP, why = "switch:$label", set)
    }

    /** The size chips for levels 4..9, each named by SizeTokens.levelLabel. */
    private fun sizeRow(fo: Int, cur: Int, set: (Int) -> Unit): WrapLayout {
        // Six levels, 4 to 9; a cur outside that range leaves no chip lit.
        val levels = (4..9).map { it to SizeTokens.levelLabel(it) }
        return chipChoice(fo, levels, cur, SIZE_CHIP_MIN_W_DP, SIZE_CHIP_PAD_H_DP, why = "size", set)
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
        SettingsSwitch.chip(host, fo, name, selected, minWidthDp, padHDp, ChoiceChipAccentReference(this))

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

        val button = choiceChip(fo, labelOf(cur), selected = true, minWidthDp = CHIP_MIN_W_DP, padHDp = CHIP_PAD_H_DP)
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
                entries     = choiceOpts,
                current     = cur.toString(),
                actionsFirst = actionsFirst.map { it.toEntry() },
                actionsLast = actionsLast.map { it.toEntry() },
                sort        = sort,
                fixed       = fixed.map { it.toString() }.toSet(),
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
    private fun rowGapPx(): Int = (ROW_GAP_DP * host.resources.displayMetrics.density + 0.5f).toInt()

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
            v.hGapPx = chipGapPx()
            v.vGapPx = chipGapPx()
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

    /*
     * Builds the preview views of an appearance screen. These are sample posts made from the same
     * action row, footer and ink helpers the message list uses, an app icon sample, a font sample
     * string, and selectable rows of emoji or system icon themes. samplePost creates the text lines
     * and the action row, stacks them in a vertical frame, then has paintSamplePost colour them from
     * ThemeModule's current theme. buildStyleRows clears its container and rebuilds every row after
     * each tap, once the tapped theme is saved. Preview bitmaps render in lifecycleScope on the IO
     * dispatcher and are set on the main thread only when rendering returns a bitmap.
     */

    /** A sample post built from the real post parts. Sent ones carry the user's display name
     *  (or the sample label when it is blank); received ones carry the sample label. */
    private fun samplePost(isSent: Boolean, bodyWords: String, withLink: Boolean, fo: Int): SamplePost {
        val d = host.resources.displayMetrics.density
        // Both paddings scale with fo through SizeTokens.framePx. pad is the left and right inset
        // of every line, and linePad spaces the lines above and below.
        val pad = SizeTokens.framePx(host, SAMPLE_PAD_H_DP, fo)
        val linePad = SizeTokens.framePx(host, SAMPLE_PAD_V_DP, fo)
        val sender = if (isSent)
            DisplayPrefs.getDisplayName(app).ifBlank { tr(R.string.appearance_sample_name_label) }
        else tr(R.string.appearance_sample_name_label)
        val name = samplePostLine(fo, pad, sender, "name", linePad, linePad)
        // With a link line below it, the body drops its bottom padding.
        val body = samplePostLine(fo, pad, bodyWords, "message", linePad, if (withLink) 0 else linePad)
        // The link line starts with empty text; paintSamplePost fills it through WikLinks.applyTo.
        // Its top padding is half of linePad by integer division, so a linePad of 21 px gives 10 px and
        // keeps the link close to the body.
        val link = if (withLink) samplePostLine(fo, pad, "", "message", linePad / 2, linePad) else null
        val row = sampleActionRow(isSent)
        val frame = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            addView(
                name, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            addView(
                body, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            link?.let {
                addView(
                    it, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
            }
            // The action row sits at the end, inset by the frame padding.
            addView(
                row, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also {
                    it.gravity = android.view.Gravity.END
                    it.marginEnd = pad
                }
            )
            // The frame's background art depends on the frame's bounds; refresh it on every
            // layout change.
            addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                v.background?.invalidateSelf()
            }
            // This runs after the frame already holds the row, so the footer styling can act on a
            // row placed in the frame.
            MessageAdapter.dressFooter(this, row)
        }
        // The post is painted before it is returned, so callers get it already in the current
        // theme's colours.
        return SamplePost(isSent, frame, name, body, link, row).also { paintSamplePost(it) }
    }

    /** A sample text line: scaled text size, the given font role and padding. */
    private fun samplePostLine(
        fo: Int, pad: Int, text: String, role: String, topPx: Int, bottomPx: Int
    ): TextView = TextView(host).apply {
        this.text = text
        this.textSize = SizeTokens.text(14f, fo)
        WikText.role(this, role)
        setPadding(pad, topPx, pad, bottomPx)
    }

    /** The real post action row; save is hidden, edit and delete show only on sent posts. */
    private fun sampleActionRow(isSent: Boolean): WrapLayout {
        host.meetResources("inflate:action_row")
        val row = LayoutInflater.from(host)
            .inflate(R.layout.part_action_row, null, false) as WrapLayout
        row.findViewById<View>(R.id.btnSaveTxt).visibility = View.GONE
        row.findViewById<View>(R.id.btnEdit).visibility =
            if (isSent) View.VISIBLE else View.GONE
        row.findViewById<View>(R.id.btnDelete).visibility =
            if (isSent) View.VISIBLE else View.GONE
        MessageAdapter.dressActionRow(row)
        return row
    }

    /** Paint a sample post with the current theme: the frame art, the name and body ink, the
     *  action row and the link line. A passing [look] also dresses the post with its ornaments. */
    private fun paintSamplePost(s: SamplePost, look: PeopleLooks.Look? = null) {
        val theme = ThemeModule.get()
        val msgFill = theme.postFill(s.isSent, null)
        // The name bottom and the footer band top are passed as lambdas, not values. Before layout
        // a view's bottom is 0, so the art must read them later, and the layout listener in
        // samplePost invalidates the background so it redraws with the new bounds.
        s.frame.background = theme.postFrame(s.isSent, null, {s.name.bottom}, {MessageAdapter.footerBandTop(s.actions)}, look)
        if (look != null) {  // ornaments of the picked look
            OrnamentDrawers.dressPost(s.frame, s.name, look, theme.postBand(s.isSent, null).strip)
        }
        // Sent posts use the fixed sent text colour, while received posts get an ink chosen for
        // the fill colour msgFill.
        val ink = if (s.isSent) theme.bubbleTextSent() else theme.bubbleTextOn(msgFill)
        // Name ink: the sent strip ink on own posts, the band ink on the fill otherwise.
        val bandInk = if (s.isSent) theme.stripTextSent() else theme.bandInkOn(msgFill)
        s.name.setTextColor(bandInk)
        s.body.setTextColor(ink)
        MessageAdapter.inkActionRow(s.actions, s.isSent, msgFill)
        // A post built without a link stops here; only link posts get the label and link styling
        // below.
        val link = s.link ?: return
        // The link line takes the body ink.
        link.setTextColor(ink)
        WikLinks.applyTo(link, tr(R.string.appearance_colour_sample_link_label), null, msgFill)
    }

    /** The app icon at chip size, as an icon sample. */
    private fun iconSample(): View {
        val d = host.resources.displayMetrics.density
        // This converts dp to px, rounding to the nearest pixel. For example, 24 dp at density
        // 2.75 gives 66.0 + 0.5, which truncates to 66 px. The top margin below uses the same
        // rounding on 10 dp.
        val s = (SizeTokens.iconChipDp() * d + 0.5f).toInt()
        return ImageView(host).apply {
            setImageDrawable(ThemeModule.get().art(R.drawable.ic_wik))
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(s, s).apply { topMargin = (10f * d + 0.5f).toInt() }
        }
    }

    /** The font sample label followed by easily confused glyphs. */
    private fun fontSample(): String {
        // bidiArgs returns an array, and its first element is the glyph string prepared for bidi
        // display. The result is the plain label, two spaces, then that prepared sample.
        val sample = WikStrings.bidiArgs(R.string.appearance_font_sample_label, arrayOf("Il1 O0"))[0]
        return tr(R.string.appearance_font_sample_label) + "  " + sample
    }

    // ── Theme choices for the icon-pack section ───────────────────────────────
    // Rows of emoji or system icon themes; tapping one saves it and rebuilds the list.

    private fun buildStyleRows(
        c: LinearLayout,
        themes: List<String>,
        isEmoji: Boolean,
        fo: Int
    ) {
        // Clearing first lets a click rebuild the list in place without duplicating rows.
        c.removeAllViews()
        val d = host.resources.displayMetrics.density
        // The preview inset is 2 dp rounded to px. At density 3 that is 6.5, which truncates to 6
        // px.
        val inkPx = (2f * d + 0.5f).toInt()
        val rowPadV = SizeTokens.framePx(host, 4f, fo)
        val gapPx = SizeTokens.framePx(host, 6f, fo)
        val container = c.parent as? ViewGroup
        // When c has no ViewGroup parent, the rows fall back to zero start and end padding.
        val padPair = container?.let { ChoiceList.fullFrame(it, c) } ?: intArrayOf(0, 0)
        val previewDp = (SizeTokens.iconActionDp() * d + 0.5f).toInt()
        val ts = SizeTokens.text(8f, fo)
        val app = this.app
        // The saved theme is read on every build, so after a tap saves a new theme, the rebuilt
        // list marks that one as selected.
        val current = if (isEmoji) IconPackPrefs.getEmojiTheme(app) else IconPackPrefs.getSystemTheme(app)

        // Ripple from the theme's selectableItemBackground attribute.
        val rippleAttr = TypedValue()
        host.theme.resolveAttribute(android.R.attr.selectableItemBackground, rippleAttr, true)
        val rippleRes = rippleAttr.resourceId

        // The index is used only to add the gap above every row except the first.
        themes.forEachIndexed { i, theme ->
            val selected = theme == current
            val row = LinearLayout(host).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                tag = "skip_zoom"
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { if (i > 0) it.topMargin = gapPx }
                setPaddingRelative(padPair[0], rowPadV, padPair[1], rowPadV)
                isClickable = true; isFocusable = true
                foreground = ContextCompat.getDrawable(context, rippleRes)
            }
            val tv = TextView(host).apply {
                text = theme; textSize = ts
                rowAccentText(this, selected)
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER_VERTICAL
            }
            // A width of 0 with weight 1 gives the name all the space left over after the previews
            // and check slot. Together with maxLines 1 it ellipsizes instead of pushing them off
            // the row.
            row.addView(tv, LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            // Preview slots; icons render off the main thread and fill in when ready.
            if (isEmoji) {
                for (cp in EMOJI_PREVIEW_CPS) {
                    val iv = makePreviewIv(previewDp, inkPx)
                    row.addView(iv)
                    // Each preview slot gets its own coroutine. lifecycleScope cancels them when
                    // the activity is destroyed, and a null bitmap leaves the slot empty.
                    host.lifecycleScope.launch(Dispatchers.IO) {
                        val bmp = IconPackManager.renderEmoji(app, cp, theme)
                        if (bmp != null) withContext(Dispatchers.Main) { iv.setImageBitmap(bmp) }
                    }
                }
            } else {
                for (def in IconPackManager.ICON_PREVIEW_DEFS) {
                    val iv = makePreviewIv(previewDp, inkPx)
                    row.addView(iv)
                    host.lifecycleScope.launch(Dispatchers.IO) {
                        val bmp = IconPackManager.renderSystemIcon(app, def, theme, previewDp)
                        if (bmp != null) withContext(Dispatchers.Main) { iv.setImageBitmap(bmp) }
                    }
                }
            }

            // The check slot is added last so it sits at the row's end, after the previews.
            row.addView(ChoiceList.checkSlot(host, ChoiceList.checkPx(host)))

            ChoiceList.dressRow(row, selected, ThemeModule.get().cardFill(), tv, ThemeModule.get().ink(R.color.c_subtext))

            // A tap saves the theme to the emoji or system setting, whichever this list is for,
            // then rebuilds the whole list with the same arguments so the selection marks and
            // previews refresh.
            row.setOnClickListener {
                if (isEmoji) IconPackPrefs.setEmojiTheme(app, theme)
                else IconPackPrefs.setSystemTheme(app, theme)
                buildStyleRows(c, themes, isEmoji, fo)
            }
            c.addView(row)
        }
    }

    /*
     * Builds the colour section of the Appearance screen inside frameColorBox: a sample post, hue and
     * level strips for the main colour, secondary colour, pastel amount, band darkening and menu
     * opacity, then a publish line, a button-transparency switch and an active-button style choice.
     * While a strip is dragged, its onChange or onLevelChange applies the value live through
     * ThemeModule and repaints without storing it. When the strip is released, its commit callback
     * stores the value, and refreshAfterCommit puts every strip back at the stored values and kicks
     * mColourPublish. The strips reach each other through HueRef holders that are filled after each
     * one is built. Because the box is emptied first, wireFrameColor can run again without stacking
     * duplicate views.
     */
    /**
     * The body of the Appearance views: the frame colour strips, the shared sample frames and the
     * style choices, each rebuilt on demand and driven live.
     */

    /**
     * Built on first access only; its key matches the one the companion passes to PublishState.of
     * for the colour.
     */
    private val mColourPublish by lazy { PublishLine("identity colour") }

    /** A mutable holder shared by the strip callbacks, so each can reach strips built after it. */
    private class HueRef<T>(var element: T?)

    /**
     * Must run on a host whose layout contains frameColorBox, since every child view is rebuilt
     * from the current ThemeModule and DisplayPrefs values.
     */
    private fun wireFrameColor() {
        val box: LinearLayout = requireViewById(R.id.frameColorBox)
        val t = ThemeModule.get()
        val density = host.resources.displayMetrics.density
        val scale = DisplayPrefs.getFontOffset(app)
        box.removeAllViews()

        /**
         * The bottom margin is 8dp rounded to the nearest pixel; at density 2.75 that is 22.5
         * truncated to 22.
         */
        val sample = samplePost(isSent = true, bodyWords = tr(R.string.appearance_colour_sample_text_label),
            withLink = true, fo = scale)
        (sample.frame.layoutParams as LinearLayout.LayoutParams).bottomMargin =
            (8f * density + 0.5f).toInt()
        fun paintSample() = paintSamplePost(sample)
        /**
         * Each rebuild overwrites this, so mPaintSample always points at the newest sample.
         */
        mPaintSample = ::paintSample

        // Filled in as the strips are built; the callbacks read them when they fire.
        val mainRef = HueRef<HueStripView?>(null)
        val secondaryRef = HueRef<HueStripView?>(null)
        val pastelRef = HueRef<HueStripView?>(null)
        val shadeRef = HueRef<HueStripView?>(null)

        // Shared by the main and secondary strips: full hue, passed through the theme's accent derivation.
        val hue: (Float) -> Int = { x -> t.deriveAccent(Color.HSVToColor(floatArrayOf(x * 360f, 1f, 1f))) }

        /**
         * The main strip's drag callback dereferences pastelRef and shadeRef with !!. Both are
         * assigned further down in this method, before any strip is added to the box. A live
         * change refreshes those two strips because their gradients are computed from the frame
         * colour. A commit also writes the resulting sent-frame colour as hex to DisplayPrefs.
         */
        val mainStrip = HueStripView(host, hue,
            onChange = { raw ->
                t.applyAccentLive(t.accentForFrame(raw))
                host.stripMoved(); repaintLive()
                pastelRef.element!!.refresh(); shadeRef.element!!.refresh()
            },
            onCommit = { raw ->
                t.setAccent(t.accentForFrame(raw))
                DisplayPrefs.setPostColor(app, ThemeModule.hex(t.frameSent()))
                refreshAfterCommit(t, mainRef, secondaryRef, pastelRef, shadeRef, sample)
            })
        /**
         * 40dp tall at full width; see stripParams.
         */
        mainStrip.layoutParams = stripParams(density)
        mainRef.element = mainStrip

        // The secondary strip exists only when the theme is not one-colour.
        if (!t.oneColor()) {
            // Unlike the main strip, the raw hue goes to ThemeModule without accentForFrame, and a
            // live change refreshes no other strip.
            val secondaryStrip = HueStripView(host, hue,
                onChange = { raw ->
                    t.applySecondaryLive(raw)
                    host.stripMoved(); repaintLive()
                },
                onCommit = { raw ->
                    t.setSecondary(raw)
                    refreshAfterCommit(t, mainRef, secondaryRef, pastelRef, shadeRef, sample)
                })
            secondaryStrip.layoutParams = stripParams(density)
            secondaryRef.element = secondaryStrip
        }

        // Pastel: the bar position is flipped into the stored pastel amount.
        val pastelStrip = HueStripView(host,
            { x -> t.pastelOf(t.frameSentBase(), satToPastel(x)) },
            onLevelChange = { x ->
                t.applyPastelLive(satToPastel(x))
                host.stripMoved(); repaintLive()
                shadeRef.element!!.refresh()
            },
            onLevelCommit = { x ->
                t.setPastel(satToPastel(x))
                DisplayPrefs.setPostColor(app, ThemeModule.hex(t.frameSent()))
                refreshAfterCommit(t, mainRef, secondaryRef, pastelRef, shadeRef, sample)
            })
        /**
         * The strip position is inverted before use. Dragging to x = 0.25 stores a pastel amount
         * of 0.75, and the left end (x = 0) stores full pastel.
         */
        pastelStrip.layoutParams = stripParams(density)
        pastelRef.element = pastelStrip

        // Band darkening: the bar spans 0..60% black over the frame colour.
        val shadeStrip = HueStripView(host,
            { x -> t.blendWith(t.frameSent(), Color.BLACK, x * 0.6f) },
            onLevelChange = { x ->
                t.applyStripShadeLive(x * 0.6f)
                host.stripMoved(); repaintLive()
            },
            onLevelCommit = { x ->
                t.setStripShade(x * 0.6f)
                DisplayPrefs.postLookPicked(app)
                refreshAfterCommit(t, mainRef, secondaryRef, pastelRef, shadeRef, sample)
            })
        /**
         * The position is scaled by 0.6 both live and on commit, so x = 0.5 stores 0.3. A commit
         * records postLookPicked rather than rewriting the post colour.
         */
        shadeStrip.layoutParams = stripParams(density)
        shadeRef.element = shadeStrip

        // Menu opacity: fades from the frame colour to the page background and commits as it moves.
        val menuBg = t.pageBg()
        /**
         * menuBg was read once when the strip was built, so the gradient keeps that page
         * background until the next rebuild. The value is stored as a rounded percentage: x =
         * 0.337 becomes 34. This strip does not pass through refreshAfterCommit, so it neither
         * resets the other strips nor kicks the colour publish line.
         */
        val opacityStrip = HueStripView(host,
            { x -> t.blendWith(t.frameSent(), menuBg, x) },
            onLevelCommit = { x ->
                DisplayPrefs.setChromeOpacity(app, (x * 100f + 0.5f).toInt())
                host.repaintChrome("opacity")
                host.stripCommitted()
            },
            liveCommit = true)
        opacityStrip.layoutParams = stripParams(density)

        /**
         * The order of the addView calls is the on-screen order: sample, main, pastel, optional
         * secondary, shade, publish line, opacity, switch, active style. The secondary strip is
         * shown after pastel even though it is built before it.
         */
        box.addView(sample.frame)
        // Each strip sits directly under its caption.
        box.addView(lockedCaption(colourCaption(density, tr(R.string.appearance_main_color_label)), "main", mainStrip))
        box.addView(mainStrip)
        box.addView(lockedCaption(colourCaption(density, tr(R.string.appearance_pastel_label)), "saturation", pastelStrip))
        box.addView(pastelStrip)

        /**
         * secondaryRef stays null for one-colour themes, which skips both its caption and its
         * strip.
         */
        secondaryRef.element?.let { secondary ->
            box.addView(lockedCaption(colourCaption(density, tr(R.string.appearance_secondary_color_label)), "secondary", secondary))
            box.addView(secondary)
        }

        box.addView(lockedCaption(colourCaption(density, tr(R.string.appearance_band_darkening_label)), "shade", shadeStrip))
        box.addView(shadeStrip)

        // The colour publish line sits under the colour strips.
        mColourPublish.attachTo(box)

        // Menu opacity caption, then its bar.
        box.addView(lockedCaption(colourCaption(density, tr(R.string.appearance_menu_opacity_label)), "opacity", opacityStrip))
        box.addView(opacityStrip)

        /**
         * The switch stores its value and repaints the chrome at once; it does not touch the
         * colour publish line.
         */
        box.addView(switchRow(scale, tr(R.string.appearance_button_transparency_label),
            DisplayPrefs.getButtonTransparency(app)) { on ->
            DisplayPrefs.setButtonTransparency(this.app, on)
            host.repaintChrome("frame-transparent")
        })

        /**
         * Every key in DisplayPrefs.ACTIVE_STYLES needs a branch here; a key without one throws
         * while the section is being built.
         */
        box.addView(labelledChoice(scale, tr(R.string.appearance_active_buttons_label),
            DisplayPrefs.ACTIVE_STYLES.map { s ->
                s to tr(when (s) {
                    "outline" -> R.string.appearance_active_outline_label
                    "fill" -> R.string.appearance_active_fill_label
                    else -> throw IllegalArgumentException("active style $s")
                })
            },
            DisplayPrefs.getActiveStyle(app), CHIP_MIN_W_DP, CHIP_PAD_H_DP, "active_style",
        ) { v -> DisplayPrefs.setActiveStyle(app, v); host.repaintChrome("active-style") })

        // Paint the sample and put every strip at its stored value.
        paintSample()
        /**
         * These calls invert the drag mappings. The pastel value goes through satToPastel again (a
         * stored 0.75 shows at 0.25), shade is divided by 0.6 (0.3 shows at 0.5), and opacity is
         * divided by 100 (34 shows at 0.34).
         */
        mainStrip.show(t.frameSent())
        secondaryRef.element?.show(t.secondaryRaw())
        pastelStrip.showAt(satToPastel(t.pastel()))
        shadeStrip.showAt(t.stripShade() / 0.6f)
        opacityStrip.showAt(DisplayPrefs.getChromeOpacity(app) / 100f)

        // Screen-reader names for the strips.
        mainStrip.setContentDescription(tr(R.string.appearance_main_color_label))
        /**
         * The safe call skips the description when no secondary strip was built.
         */
        secondaryRef.element?.setContentDescription(tr(R.string.appearance_secondary_color_label))
        pastelStrip.setContentDescription(tr(R.string.appearance_pastel_label))
        shadeStrip.setContentDescription(tr(R.string.appearance_band_darkening_label))
        opacityStrip.setContentDescription(tr(R.string.appearance_menu_opacity_label))
    }

    /** After a strip is released: repaints the sample, puts every strip back at the stored
     *  values, repaints the look and publishes the colour change. */
    private fun refreshAfterCommit(
        t: ThemeModule,
        mainRef: HueRef<HueStripView?>,
        secondaryRef: HueRef<HueStripView?>,
        pastelRef: HueRef<HueStripView?>,
        shadeRef: HueRef<HueStripView?>,
        sample: SamplePost,
    ) {
        // main, pastel and shade must already be assigned, while secondary is optional. On the
        // pastel and shade strips, refresh runs before showAt because their colours come from the
        // frame colour that was just stored.
        paintSamplePost(sample)
        mainRef.element!!.show(t.frameSent())
        secondaryRef.element?.show(t.secondaryRaw())
        pastelRef.element!!.refresh()
        pastelRef.element!!.showAt(satToPastel(t.pastel()))
        shadeRef.element!!.refresh()
        shadeRef.element!!.showAt(t.stripShade() / 0.6f)
        repaintLook()
        host.stripCommitted()
        // Hands the change to mColourPublish, whose payload is the current tailwind colour map
        // from DisplayPrefs.
        mColourPublish.kick("strip")
    }

    /** Flips a bar position into the stored pastel amount (and back), clamped to 0..1. */
    private fun satToPastel(x: Float) = (1f - x).coerceIn(0f, 1f)

    /**
     * The height is rounded to the nearest pixel: at density 2, 40dp gives 80.5, which truncates
     * to 80.
     */
    private fun stripParams(density: Float) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            (40f * density + 0.5f).toInt())

    /**
     * The ink colour comes from ThemeModule.get() at build time, so captions follow the theme that
     * is current when the box is rebuilt.
     */
    private fun colourCaption(density: Float, text: String) = TextView(host).apply {
        this.text = text
        textSize = SizeTokens.at(13f, app)
        setTextColor(ThemeModule.get().ink(R.color.c_subtext))
        val p = (8f * density + 0.5f).toInt(); SizeTokens.framePadLR(this, 0, p, 0, p)
    }

    /*
     * Builds the pieces of an appearance settings screen inside CrossroadsActivity and saves the
     * user's choices through DisplayPrefs. Decor and ornament choices start as item lists from
     * decorItems or ornamentItems, each item tagged with a tier by lookTier. lookRow turns a list into
     * a labelled chip through lookChip. Tapping the chip builds a fresh preview with pickerSample and
     * opens LookPicker; the picked id is stored and the screen reloaded. Hue-strip lock toggles and
     * the sync-mode buttons read their starting state from DisplayPrefs and write every change back to
     * it.
     */

    // Stores the frame buttons' transparency toggle.
    private fun wireFrameColorTransparency(transparent: Boolean) {
        DisplayPrefs.setButtonTransparency(app, transparent)
    }

    // Stores the frame style that was picked.
    private fun wireFrameColorStyle(styleBox: String) {
        DisplayPrefs.setActiveStyle(app, styleBox)
    }

    /**
     * Puts a lock icon beside a strip's caption. Tapping it locks or unlocks
     * the strip and remembers that under [key].
     */
    private fun lockedCaption(name: TextView, key: String, target: HueStripView): LinearLayout {
        // The lock icon is sized from dp to px, rounded to the nearest pixel by adding 0.5 before
        // truncating: for example, 20dp at density 2.75 gives 55.5, which becomes 55.
        val density = host.resources.displayMetrics.density
        val side = (SizeTokens.iconInlineDp() * density + 0.5f).toInt()
        val row = LinearLayout(host)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        // Zero width with weight 1 lets the caption fill the space left over, so the lock icon
        // sits at the end of the row.
        row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
        val lock = ImageView(host)
        lock.scaleType = ImageView.ScaleType.FIT_CENTER
        lock.imageTintList = ColorStateList.valueOf(ThemeModule.get().ink(R.color.c_subtext))
        lock.isClickable = true
        lock.isFocusable = true

        // One routine keeps the strip's locked flag, the icon and its accessibility description in
        // step; it runs for the starting state and after every tap.
        fun show(locked: Boolean) {
            target.locked = locked
            lock.setImageResource(if (locked) R.drawable.ic_lock_24 else R.drawable.ic_lock_open_24)
            A11y.describe(
                lock,
                name.text,
                tr(if (locked) R.string.slider_locked_state else R.string.slider_unlocked_state)
            )
        }

        lock.setOnClickListener {
            // The new state flips the strip's own flag rather than re-reading the stored value.
            val locked = !target.locked
            DisplayPrefs.setSliderLocked(app, key, locked)
            Log.i("WikLook", "strip " + key + " locked=" + locked)
            show(locked)
        }
        // The stored lock state is applied to the strip before the row is returned, so the strip
        // starts locked if it was saved that way.
        show(DisplayPrefs.getSliderLocked(app, key))
        row.addView(lock, LinearLayout.LayoutParams(side, side).apply {
            marginStart = (8.0f * density + 0.5f).toInt()
        })
        HitBox.expand(lock)
        HitBox.tuck(lock)
        return row
    }

    // Base decor is always free; anything else takes the tier the catalogue asks for.
    private fun lookTier(id: String): String {
        if (DisplayPrefs.DECOR_BASE.contains(id)) {
            return "free"
        }
        // Ids the catalogue gives no tier for are also treated as free.
        return ConfigSets.Looks.minTier(id) ?: "free"
    }

    private fun decorItems(now: String): List<LookPicker.Item> {
        // Only base decor and catalogue decor that has a tier are offered; any other decor id is
        // dropped from the list.
        val offered = ConfigSets.Looks.decor().filter {
            DisplayPrefs.DECOR_BASE.contains(it) || ConfigSets.Looks.minTier(it) != null
        }
        // The decor being worn stays listed even when it is no longer offered.
        val ids = if (!offered.contains(now) && DisplayPrefs.DECOR_KINDS.contains(now)) offered + now else offered
        return ids.map { id ->
            LookPicker.Item(id, WikDecor.labelOf(id), lookTier(id), PeopleLooks.wearable(app, id))
        }
    }

    private fun ornamentItems(slot: String): List<LookPicker.Item> {
        // Ornaments without a catalogue tier are left out.
        val offered = ConfigSets.Looks.ornament(slot).filter { ConfigSets.Looks.minTier(it) != null }
        // With nothing offered the list is empty, with no "none" entry either.
        if (offered.isEmpty()) {
            return emptyList()
        }
        val worn = OrnamentDrawers.current(app, slot)
        // The ornament being worn stays listed even when it is no longer offered.
        val keepWorn = worn != "none" && !offered.contains(worn) && OrnamentSpecs.idsOfSlot(slot).contains(worn)
        // "none" always comes first and a kept worn ornament comes last: offered [a, b] with b2
        // worn gives [none, a, b, b2].
        val ids = listOf("none") + offered + (if (keepWorn) listOf(worn) else emptyList())
        return ids.map { id ->
            LookPicker.Item(id, OrnamentDrawers.labelOf(id), lookTier(id), PeopleLooks.wearable(app, id))
        }
    }

    // The user's own look with the ornament of one slot swapped for [id]; "none" clears it.
    private fun ornamentLook(slot: String, id: String): PeopleLooks.Look {
        // The "none" choice is stored in the look as an empty string.
        val worn = if (id == "none") "" else id
        val look = PeopleLooks.mine(app)
        // Only the slots "frame", "avatar_ring" and "name_ink" are supported; any other slot
        // throws.
        return when (slot) {
            "frame" -> look.copy(frame = worn)
            "avatar_ring" -> look.copy(avatarRing = worn)
            "name_ink" -> look.copy(nameInk = worn)
            else -> throw IllegalArgumentException("ornament slot: " + slot)
        }
    }

    private fun lookRow(
        fo: Int,
        words: String,
        listId: String,
        items: List<LookPicker.Item>,
        now: String,
        ring: Boolean = false,
        candidate: (String) -> PeopleLooks.Look,
        store: (String) -> Unit
    ): LinearLayout {
        val row = chipRow()
        // The chip shows the item's label, or the raw id when the current value is not in the
        // list.
        val shown = items.firstOrNull { it.id == now }?.label ?: now
        row.addView(
            lookChip(
                fo, words, listId, items, now, shown,
                { pickerSample(fo, ring, false, candidate) },
                store = store
            )
        )
        return labelledRow(fo, words, row)
    }

    private fun lookChip(
        fo: Int,
        words: String,
        listId: String,
        items: List<LookPicker.Item>,
        now: String,
        shown: String,
        sample: () -> Pair<View, (String) -> Unit>,
        face: ((TextView, String) -> Unit)? = null,
        store: (String) -> Unit
    ): TextView {
        val chip = choiceChip(fo, shown, true, CHIP_MIN_W_DP, CHIP_PAD_H_DP)
        chip.setOnClickListener {
            // A new preview view and repaint function are built on every tap, so no view is shared
            // between picker dialogs.
            val (preview, paint) = sample()
            LookPicker.show(
                host, words, listId, items, now, fo, preview, paint,
                { t: String -> host.tierWord(t, true) },
                face
            ) { id ->
                store(id)
                // After the choice is stored, the screen reloads with a "listId:id" key, such as
                // "decor:x".
                reload(listId + ":" + id)
            }
        }
        return chip
    }

    /**
     * Builds the preview shown inside the picker, with an avatar beside it when
     * [ring] is set, and the function that repaints it for a candidate id.
     */
    private fun pickerSample(
        fo: Int,
        ring: Boolean,
        font: Boolean,
        candidate: (String) -> PeopleLooks.Look
    ): Pair<View, (String) -> Unit> {
        // The sample post shows a font sample when previewing fonts, and the colour sample text
        // otherwise.
        val post = samplePost(
            true,
            if (font) fontSample() else tr(R.string.appearance_colour_sample_text_label),
            false,
            fo
        )
        if (font) {
            // For font previews the sample views are tagged "skip_font".
            post.frame.tag = "skip_font"
            post.name.tag = "skip_font"
            post.body.tag = "skip_font"
        }
        val density = host.resources.displayMetrics.density
        // An avatar is added only for ring previews, since only the avatar ring ornament is drawn
        // on it.
        val avatar: ImageView? = if (!ring) {
            null
        } else {
            ImageView(host).apply {
                setImageDrawable(ThemeModule.get().art(R.drawable.ic_wik))
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
        }
        val frame: LinearLayout
        if (avatar == null) {
            frame = post.frame
        } else {
            frame = LinearLayout(host)
            frame.orientation = LinearLayout.HORIZONTAL
            val side = (SizeTokens.iconIdentityDp() * density + 0.5f).toInt()
            frame.addView(avatar, LinearLayout.LayoutParams(side, side).apply {
                marginEnd = (8.0f * density + 0.5f).toInt()
            })
            frame.addView(post.frame, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
        }
        // The returned function repaints the same views for each candidate id. It builds that id's
        // look, paints the post, and applies the font and the avatar ring when they are in use.
        return Pair<View, (String) -> Unit>(frame) { id: String ->
            val look = candidate(id)
            paintSamplePost(post, look)
            if (font) {
                for (tv in listOf(post.name, post.body)) {
                    // Text size is worked out per font family, so the preview reflects the
                    // candidate font's own size.
                    tv.textSize = SizeTokens.textIn(14.0f, fo, WikFonts.familyOf(id))
                    FontRollOut.wear(host, tv, id)
                }
            }
            if (avatar != null) {
                // The ring is drawn as the avatar's foreground, layered over its image.
                avatar.foreground = OrnamentDrawers.ringUnder(avatar, look.avatarRing, null, density)
            }
        }
    }

    private fun makePreviewIv(sizePx: Int, marginStartPx: Int): ImageView {
        val iv = ImageView(host)
        // The preview image is square, with sizePx on both sides.
        iv.layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
            marginStart = marginStartPx
        }
        iv.scaleType = ImageView.ScaleType.FIT_CENTER
        return iv
    }

    private fun wireSyncMode() {
        val account = requireViewById<TextView>(R.id.btnSyncAccount)
        val deviceOnly = requireViewById<TextView>(R.id.btnSyncDeviceOnly)
        val note = requireViewById<TextView>(R.id.tvSyncNote)

        fun applyMode(mode: String) {
            // Any mode other than "account" is shown as device-only and shows the note.
            val onAccount = mode == "account"
            accentText(account, onAccount)
            accentText(deviceOnly, !onAccount)
            note.visibility = if (onAccount) View.GONE else View.VISIBLE
        }

        applyMode(DisplayPrefs.getSyncMode(app))
        // Moving to account sync asks first; moving back to this device does not.
        account.setOnClickListener {
            // The dialog appears only when the stored mode is "device_only"; a tap while already
            // on account does nothing.
            if (DisplayPrefs.getSyncMode(app) == "device_only") {
                val dialog = AlertDialog.Builder(host)
                    .setMessage(tr(R.string.appearance_activating_account_preferences_body))
                    .setPositiveButton(tr(R.string.appearance_activate_button)) { _, _ ->
                        DisplayPrefs.setSyncMode(app, "account")
                        // The buttons change only on confirmation, so cancelling leaves both the
                        // stored mode and the buttons as they were.
                        applyMode("account")
                    }
                    .setNegativeButton(tr(R.string.common_cancel_button), null)
                    .show()
                // The dialog is dressed after show().
                WikDialogs.dress(dialog)
            }
        }
        deviceOnly.setOnClickListener {
            // The switch back happens at once with no prompt, and only from "account".
            if (DisplayPrefs.getSyncMode(app) == "account") {
                DisplayPrefs.setSyncMode(app, "device_only")
                applyMode("device_only")
            }
        }
    }

    /*
     * Builds the appearance settings screen for the host activity. Each control reads its current
     * value from DisplayPrefs when it is wired, writes the new value back when tapped, and most also
     * relight their own buttons at once. wireDisplay goes through the sections in a fixed order and
     * clears each container box before adding rows. The decor and ornament look rows share
     * mLookPublish: every store kicks it with that row's key, and it is attached to decorBox once all
     * rows exist. A change to bold fonts calls reload instead of relighting buttons in place.
     */
    /**
     * Keeps the CrossroadsActivity it is built for; the host's resources and lifecycleScope are used
     * to size and load the indicator sample.
     */

    /**
     * The privacy, decor and rotate boxes are emptied before rows are added, so running this again
     * replaces their rows instead of stacking copies. The rotate box reads the rotation flag only
     * while being built. Toggling rotation here only stores the flag, so the auto-rotate menus row
     * appears or disappears only when this method runs again.
     */
    private fun wireDisplay() {
        wireSyncMode()
        val appCtx = app
        // Two-state pairs: each splits one setting into two self-labelled buttons.
        // The lit one takes the accent colour.
        wireTwoState(R.id.btnTimestampOn, R.id.btnTimestampOff, DisplayPrefs.getShowTimestamp(appCtx)) { DisplayPrefs.setShowTimestamp(appCtx, it) }
        wireTwoState(R.id.btnFilenameOn, R.id.btnFilenameOff, DisplayPrefs.getShowFilename(appCtx)) { DisplayPrefs.setShowFilename(appCtx, it) }
        // My folders inline vs each on its own row.
        wireTwoState(R.id.btnMyFoldersInline, R.id.btnMyFoldersOwnRow, DisplayPrefs.getMyFoldersInline(appCtx)) { DisplayPrefs.setMyFoldersInline(appCtx, it) }
        // Bold fonts: only an actual change is stored, and it reloads the screen.
        wireTwoState(R.id.btnFontsBold, R.id.btnFontsDefault, DisplayPrefs.getFontsBold(appCtx)) { bold ->
            if (bold != DisplayPrefs.getFontsBold(appCtx)) {
                DisplayPrefs.setFontsBold(appCtx, bold)
                reload("bold:$bold")
            }
        }
        wireLanguage()
        wireRingtone()
        // The translation chips are inked as this pane's own, through accentText.
        TranslateSettings.attach(host, requireViewById(R.id.languageBox), WireDisplayAccentReference(this))
        wireLanguageCard()
        // Indicator thickness — thin / normal / thick, shown on a sample icon.
        val thicknessButtons = listOf(
            requireViewById<TextView>(R.id.btnIndicatorThin) to "thin",
            requireViewById<TextView>(R.id.btnIndicatorNormal) to "normal",
            requireViewById<TextView>(R.id.btnIndicatorThick) to "thick")
        val sample = requireViewById<ImageView>(R.id.ivIndicatorSample)
        // The sample is square, sized from the icon chip token.
        val density = host.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel for positive sizes. For
        // example, 40 dp at density 2.75 gives 110 + 0.5 = 110.5, which truncates to 110.
        val sampleSidePx = (SizeTokens.iconChipDp() * density + 0.5f).toInt()
        sample.layoutParams.apply {
            width = sampleSidePx
            height = sampleSidePx
        }.also { sample.layoutParams = it }
        IdentityIcon.into(host.lifecycleScope, sample, "", IdentityIcon.valueOf(""), sampleSidePx)
        fun showIndicator(value: String?) {
            // Lights the one button whose value equals value; a null or unrecognised stored value
            // leaves every button unlit.
            thicknessButtons.forEach { (button, offered) -> accentText(button, offered == value) }
            // The status frame in the theme's green.
            sample.foreground = statusFrame(host, ThemeModule.get().green())
        }
        showIndicator(DisplayPrefs.getIndicatorThickness(appCtx))
        thicknessButtons.forEach { (button, value) ->
            button.setOnClickListener {
                // The value is stored before the buttons are relit, so the stored value and the
                // lit button agree after each tap.
                DisplayPrefs.setIndicatorThickness(appCtx, value)
                showIndicator(value)
            }
        }

        // Following private accounts.
        val privacyBox = requireViewById<LinearLayout>(R.id.privacyBox)
        privacyBox.removeAllViews()
        privacyBox.addView(switchRow(DisplayPrefs.getFontOffset(appCtx), tr(R.string.appearance_following_private_label),
            DisplayPrefs.getFollowingPrivate(appCtx)) { DisplayPrefs.setFollowingPrivate(appCtx, it) })

        // Header and body looks.
        val decorBox = requireViewById<LinearLayout>(R.id.decorBox)
        decorBox.removeAllViews()
        // The font offset is read once here and shared by every look row below.
        val ringOff = DisplayPrefs.getFontOffset(appCtx)
        val myHeader = DisplayPrefs.getDecorHeader(appCtx)
        val myBody = DisplayPrefs.getDecorBody(appCtx)
        // candidate builds a preview look from the user's current look with only the header
        // replaced. store saves the id, records the pick, and kicks the publisher with the same
        // key as the row.
        decorBox.addView(lookRow(ringOff, tr(R.string.decor_header_label), "decor_header",
            decorItems(myHeader), myHeader,
            candidate = { id -> PeopleLooks.mine(appCtx).copy(header = id) },
            store = { id ->
                DisplayPrefs.setDecorHeader(appCtx, id)
                DisplayPrefs.lookPicked(appCtx, "decor_header")
                mLookPublish.kick("decor_header")
            }))
        decorBox.addView(lookRow(ringOff, tr(R.string.decor_body_label), "decor_body",
            decorItems(myBody), myBody,
            candidate = { id -> PeopleLooks.mine(appCtx).copy(body = id) },
            store = { id ->
                DisplayPrefs.setDecorBody(appCtx, id)
                DisplayPrefs.lookPicked(appCtx, "decor_body")
                mLookPublish.kick("decor_body")
            }))
        // One row per ornament slot that has items to offer.
        for (slot in OrnamentDrawers.SLOTS) {
            val items = ornamentItems(slot)
            // A slot with no items gets no row, so its ornament_ key is never registered or
            // kicked.
            if (items.isEmpty()) continue             // no items for this slot
            // ring is true only for the avatar_ring slot.
            decorBox.addView(lookRow(ringOff, OrnamentDrawers.slotLabel(slot), "ornament_$slot",
                items, OrnamentDrawers.current(appCtx, slot),
                ring = slot == "avatar_ring",
                candidate = { id -> ornamentLook(slot, id) },
                store = { id -> OrnamentDrawers.store(appCtx, slot, id); mLookPublish.kick("ornament_$slot") }))
        }
        // Attach the look publisher to the rows built above.
        mLookPublish.attachTo(decorBox)

        // Rotation.
        val rotateBox = requireViewById<LinearLayout>(R.id.rotateBox)
        rotateBox.removeAllViews()
        val rotateOffset = DisplayPrefs.getFontOffset(appCtx)
        rotateBox.addView(switchRow(rotateOffset, tr(R.string.rotate_allow_label),
            DisplayPrefs.getAllowRotation(appCtx)) { DisplayPrefs.setAllowRotation(appCtx, it) })
        // Auto-rotating menus, offered only while rotation is allowed.
        if (DisplayPrefs.getAllowRotation(appCtx)) {
            // This row exists only if rotation was allowed when the box was built.
            rotateBox.addView(switchRow(rotateOffset, tr(R.string.rotate_auto_menus_label),
                DisplayPrefs.getAutoRotateMenus(appCtx)) { DisplayPrefs.setAutoRotateMenus(appCtx, it) })
        }

        // Motion effects; stored as its inverse, reduce motion.
        rotateBox.addView(switchRow(rotateOffset, tr(R.string.motion_effects_label),
            !DisplayPrefs.getReduceMotion(appCtx)) { DisplayPrefs.setReduceMotion(appCtx, !it) })

        // Hide users who are alone.
        rotateBox.addView(switchRow(rotateOffset, tr(R.string.w163_hide_users_alone_label),
            DisplayPrefs.getHideUsersAlone(appCtx)) { DisplayPrefs.setHideUsersAlone(appCtx, it) })

        // Video autoplay: the rules decide whether the switch is lit and what a tap stores;
        // no result leaves the stored value unchanged.
        val autoplayStored = DisplayPrefs.getAutoplayVideos(appCtx)
        rotateBox.addView(switchRow(rotateOffset, tr(R.string.autoplay_videos_label),
            DisplayPrefs.Rules.autoplayLit(autoplayStored)) {
            // The tap re-reads the stored value instead of using autoplayStored, so a second tap
            // is decided against what the first tap stored.
            DisplayPrefs.Rules.autoplayAfterTap(DisplayPrefs.getAutoplayVideos(appCtx), it)
                ?.let { rule -> DisplayPrefs.setAutoplayVideos(appCtx, rule) }
        })

        // Resize choices for videos and pictures, with the option names as button words.
        val sizeChoices = Choices.resizeLabels().map { it.first to tr(it.second) }
        // Both resize rows share one list of (value, translated label) pairs, so they always offer
        // the same options in the same order.
        rotateBox.addView(labelledChoice(rotateOffset, tr(R.string.resize_videos_label), sizeChoices,
            DisplayPrefs.getResizeVideos(appCtx), CHIP_MIN_W_DP, CHIP_PAD_H_DP, "resize_videos") {
                DisplayPrefs.setResizeVideos(appCtx, it)
            })
        rotateBox.addView(labelledChoice(rotateOffset, tr(R.string.resize_pictures_label), sizeChoices,
            DisplayPrefs.getResizePictures(appCtx), CHIP_MIN_W_DP, CHIP_PAD_H_DP, "resize_pictures") {
                DisplayPrefs.setResizePictures(appCtx, it)
            })
        // Gallery controls position grid.
        rotateBox.addView(gridChoice(rotateOffset, tr(R.string.gallery_controls_label),
            galleryPositionRows(), DisplayPrefs.getGalleryControls(appCtx), "gallery_controls") {
                // The stored value is one of the position ids from galleryPositionRows; any id
                // without a label there makes that method throw.
                DisplayPrefs.setGalleryControls(appCtx, it)
            })
    }

    /** A × / ✓ pair for one binary setting: the lit word takes the accent colour. */
    private fun wireTwoState(onId: Int, offId: Int, current: Boolean, store: (Boolean) -> Unit) {
        // Nothing is compared before storing: each tap calls store, even when the tapped word is
        // already lit.
        val on = requireViewById<TextView>(onId)
        val off = requireViewById<TextView>(offId)
        fun show(value: Boolean) {
            // The two words always light in opposite states, so exactly one of them is lit.
            accentText(on, value); accentText(off, !value)
        }
        show(current)
        on.setOnClickListener { store(true); show(true) }
        off.setOnClickListener { store(false); show(false) }
    }

    /** Gallery control positions as rows of (id, label) pairs for [gridChoice]. */
    internal fun galleryPositionRows(): List<List<Pair<String, String>>> =
        DisplayPrefs.GALLERY_ROWS.map { row ->
            row.map { id -> id to when (id) {
                "tl" -> tr(R.string.gallery_controls_top_left_label)
                "tc" -> tr(R.string.gallery_controls_top_center_label)
                "tr" -> tr(R.string.gallery_controls_top_right_label)
                "bl" -> tr(R.string.gallery_controls_bottom_left_label)
                "bc" -> tr(R.string.gallery_controls_bottom_center_label)
                "br" -> tr(R.string.gallery_controls_bottom_right_label)
                else -> throw IllegalArgumentException("gallery controls $id")
            } }
        }

    /*
     * Builds the Appearance tab of the host's settings sheet from plain views: a site-language button,
     * the spacing of the Language card, and a ringtone chooser with pick and remove actions. A picked
     * audio file is probed on the IO dispatcher inside the host's lifecycle scope. The trim dialog
     * then opens on the main thread, and the chosen cut runs on RingTrim's work scope. Changes that
     * matter go through reload, which asks the host to rebuild the sheet, so the wire methods must
     * work when run again.
     */
    /**
     * The Appearance tab of the settings sheet, drawn as plain views inside
     * [CrossroadsActivity]'s settings sheet.
     */

    private val mLookPublish by lazy { PublishLine("identity look") }

    /**
     * Stacks one chipChoice row per entry of rows and wraps the column with labelledRow. It
     * expects chipChoice to return exactly one child per pair, in order, because chip j is read
     * against row[j]. For example, rows [[A,B],[C]] with now = C gives two rows, a chip gap above
     * the second, and only C selected.
     */
    private fun <T> gridChoice(
        fo: Int, words: String, rows: List<List<Pair<T, String>>>, now: T,
        why: String, store: (T) -> Unit
    ): LinearLayout {
        // One vertical column; each declared row becomes one chip row of the grid.
        val column = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        rows.forEachIndexed { i, row ->
            val grid = chipChoice(fo, row, now, minWidthDp = CHIP_MIN_W_DP, padHDp = CHIP_PAD_H_DP, why, store)
            for (j in 0 until grid.childCount) {
                grid.getChildAt(j).apply {
                    // The pair's label doubles as the chip's accessibility description.
                    contentDescription = row[j].second
                    isSelected = row[j].first == now
                }
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Space the rows apart; the first row sits flush.
            if (i > 0) lp.topMargin = chipGapPx()
            column.addView(grid, lp)
        }
        return labelledRow(fo, words, column)
    }

    // --- site-language choice

    /**
     * The site-language button. With fewer than two languages there is nothing to
     * choose between, so nothing is shown.
     */
    private fun wireLanguage() {
        val codes = LanguageManager.SUPPORTED.keys.toList()
        if (codes.size < 2) return
        requireViewById<View>(R.id.languageBox).visibility = View.VISIBLE
        val btn = requireViewById<TextView>(R.id.btnLanguage)
        btn.text = LanguageManager.SUPPORTED[LanguageManager.current()]
            ?: LanguageManager.current()            // the language's own name — it labels itself
        btn.setOnClickListener {
            // sortedBy on a Boolean puts false first and is stable, so English leads and the rest
            // keep the key order: keys [de, en, fr] give [en, de, fr].
            val entries = codes
                .sortedBy { it != "en" }
                .map { ChoiceList.Entry(it, LanguageManager.SUPPORTED[it] ?: it) }
            val spec = ChoiceList.Spec(
                listId = "lang_ui",
                entries = entries,
                current = LanguageManager.current(),
                fixed = setOf("en")
            )
            // The callback returns whether setLocale reported a change, so a pick of the current
            // language hands back false.
            WikDialogs.choose(host, tr(R.string.appearance_language_title), spec) { picked ->
                val changed = LanguageManager.setLocale(app, picked)
                // The connection module is told only on a real change, and before the sheet reload
                // below.
                if (changed) ConnectionModule.languageMoved("chooser")
                // Only a real change rebuilds the sheet.
                if (changed) reload("language:$picked")
                changed
            }
        }
    }

    /**
     * Spaces the visible rows of the Language card and hides the card and its label
     * when no row is visible. The Themes label's top margin follows whether the card
     * is shown.
     */
    private fun wireLanguageCard() {
        val card = requireViewById<LinearLayout>(R.id.cardLanguage)
        val density = host.resources.displayMetrics.density
        // 14dp converted to pixels and rounded: at density 2.625, 14 × 2.625 + 0.5 = 37.25, giving
        // 37px.
        val rowTop = (14 * density + 0.5f).toInt()
        var firstPainted = true
        var seen = false
        for (i in 0 until card.childCount) {
            val child = card.getChildAt(i)
            if (child.visibility != View.VISIBLE) continue
            // No gap above the first visible row; 14dp above each one after it.
            (child.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = if (firstPainted) 0 else rowTop
                // Assigning layoutParams back makes the view request a layout with the new margin.
                child.layoutParams = it
            }
            firstPainted = false
            seen = true
        }
        // GONE rather than INVISIBLE, so the empty card and its label take no space.
        val shown = if (seen) View.VISIBLE else View.GONE
        requireViewById<View>(R.id.languageLabel).visibility = shown
        card.visibility = shown
        // Without the Language card above it, the Themes label moves up.
        val themes = requireViewById<View>(R.id.themesLabel)
        (themes.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            // 20dp with the card and 4dp without: at density 3 that is 60px or 12px.
            it.topMargin = ((if (seen) 20 else 4) * density + 0.5f).toInt()
            themes.layoutParams = it
        }
    }

    // --- ringtone choice

    /**
     * The ringtone row. Hidden outright when calls are not enabled in this build.
     */
    private fun wireRingtone() {
        val box = requireViewById<LinearLayout>(R.id.ringtoneBox)
        // Clearing first keeps a rerun from adding a second chooser.
        box.removeAllViews()
        // Recorded before the enabled check, so it is set even when the row is hidden.
        ringtoneShown = ringtoneState()
        if (!WikCall.enabled()) { box.visibility = View.GONE; return }
        box.visibility = View.VISIBLE
        val fo = DisplayPrefs.getFontOffset(app)
        val choices = Ringtones.choices(app)
        // "Remove" is only offered once there is a custom ringtone.
        val below = if (Ringtones.hasCustom(app))
            listOf("+remove" to tr(R.string.ringtone_remove_label)) else emptyList()
        // The '+pick' and '+remove' keys come back through act. An ordinary entry goes to
        // store, which saves it and previews it at once.
        box.addView(rollOutChoice(fo,
            tr(R.string.ringtone_label),
            options = choices,
            cur = Ringtones.effectiveId(app), why = "ringtone",
            actionsFirst = listOf("+pick" to tr(R.string.ringtone_add_own_label)),
            actionsLast = below,
            sort = ChoiceList.Sort.ALPHA, fixed = setOf("vibrate"),
            act = { action ->
                if (action == "+pick") {
                    // A null uri from the picker is ignored, and nothing changes.
                    host.pickAudioFor { uri -> if (uri != null) host.ringtonePicked(uri) }
                } else {
                    // Only '+pick' and '+remove' are handled, and any other action key throws, so
                    // a new action must be added here.
                    if (action != "+remove") throw IllegalArgumentException("ringtone action $action")
                    Ringtones.removeCustom(app); reload("ringtone:$action")
                }
            },
            store = { kept -> DisplayPrefs.setRingtone(app, kept); RingPlayer.preview(app, kept) }))
        dressWrapRows(box)
    }

    /** Whole seconds in [ms], rounded up. */
    private fun secondsOf(ms: Int): Int = ((ms + 999) / 1000)

    /**
     * A ringtone arrived. Probe it off the main thread, then either report why it
     * cannot be used or open the trim dialog.
     */
    internal fun pickedRingtone(uri: Uri) {
        // Copied to a local so the IO block reads it without going through this object.
        val app = this.app
        host.lifecycleScope.launch {
            val probe = withContext(Dispatchers.IO) { probeRingtone(app, uri) }
            // The activity may have closed while the probe ran. In that case no toast or dialog is
            // shown.
            if (host.isFinishing || host.isDestroyed) return@launch
            val (min, max) = RingTrim.limits()
            when (probe) {
                is RingTrim.Probe.NotAudio -> Toast.makeText(host,
                    tr(R.string.ringtone_not_audio_toast, probe.mime),
                    Toast.LENGTH_LONG).show()
                is RingTrim.Probe.Unreadable -> Toast.makeText(host,
                    tr(R.string.ringtone_unreadable_toast), Toast.LENGTH_LONG).show()
                is RingTrim.Probe.Ok -> if (probe.durationMs < min) {
                    // Too short to trim: say what the minimum is.
                    Log.i("WikRing", "trim refused: ${probe.durationMs} ms is under the minimum $min ms")
                    // The minimum is rounded up to whole seconds: a min of 2500 ms gives (2500 +
                    // 999) / 1000 = 3, so the toast never understates it.
                    Toast.makeText(host,
                        trQty(R.plurals.ringtone_too_short_toast, secondsOf(min)),
                        Toast.LENGTH_LONG).show()
                } else openTrim(uri, probe.durationMs, min, max)
            }
        }
    }

    /**
     * Reads the font offset once, so every chip the dialog builds through choiceChip uses the same
     * offset.
     */
    private fun openTrim(uri: Uri, totalMs: Int, min: Int, max: Int) {
        val fo = DisplayPrefs.getFontOffset(app)
        RingTrimDialog.open(
            host, uri, totalMs, min, max,
            tr(R.string.ringtone_trim_title), tr(R.string.ringtone_trim_ok_label),
            chip = { l -> choiceChip(fo, l, false, CHIP_MIN_W_DP, CHIP_PAD_H_DP) },
            row = { chipRow() },
            gapPx = rowGapPx(),
            onOk = { from, to -> cutRingtone(uri, totalMs, from, to) },
        )
    }

    /**
     * Cuts the picked ringtone to the chosen range on [RingTrim]'s work scope.
     */
    private fun cutRingtone(uri: Uri, totalMs: Int, fromMs: Int, toMs: Int) {
        // Captured here so the background cut does not go through this object for the context.
        val app = this.app
        // Stop any preview before announcing the cut.
        RingPlayer.stopPreview("trim_ok")
        Toast.makeText(host, tr(R.string.ringtone_cutting_toast), Toast.LENGTH_SHORT).show()
        // Held weakly so the background work does not keep the activity alive.
        val self = WeakReference(host)
        // The cut runs on RingTrim.work, not host.lifecycleScope, so closing the activity does not
        // cancel it. The host reaches it only through self.
        RingTrim.work.launch { cutRingtoneWork(app, uri, totalMs, fromMs, toMs, self) }
    }

    /** Probes the picked file on the caller's dispatcher (see [RingtoneProbeCoroutine]). */
    private suspend fun probeRingtone(ctx: Context, uri: Uri): RingTrim.Probe =
        RingtoneProbeCoroutine(ctx, uri).run()

    /**
     * Trims on the caller's dispatcher and hands the outcome to the main thread (see
     * [CutRingtoneCoroutine]); [page] is the weakly held host the outcome reloads.
     */
    private suspend fun cutRingtoneWork(
        ctx: Context, uri: Uri, totalMs: Int, fromMs: Int, toMs: Int,
        page: WeakReference<CrossroadsActivity>,
    ) = CutRingtoneCoroutine(ctx, uri, totalMs, fromMs, toMs, page).run()

    /** Asks the host to reload the settings sheet. */
    private fun reload(why: String) = host.settingsReload(why)


    /**
     * The choice lists shared by this tab's questions.
     */
    object Choices {

        /** Whether a two-way choice lists its "off" half first. */
        const val PAIR_OFF_FIRST = false

        /** The two halves of an on/off choice, in display order. */
        fun pairOrder(offFirst: Boolean = PAIR_OFF_FIRST): List<Boolean> =
            if (offFirst) listOf(false, true) else listOf(true, false)

        /**
         * Each word of `DisplayPrefs.Rules.RESIZE_WORDS` with the string resource that labels it.
         */
        fun resizeLabels(): List<Pair<String, Int>> = DisplayPrefs.Rules.RESIZE_WORDS.map { it to
            when (it) { "on" -> R.string.appearance_on_label; "off" -> R.string.appearance_off_label
                "ask" -> R.string.resize_ask_label
                else -> throw IllegalArgumentException("resize mode $it") } }
    }

    /*
     * Keeps one save record per identity publish tag, shared by every on-screen line with that tag,
     * and sends the identity fields still owed to the hub in one background write. A PublishLine
     * builds a status text and a Retry button, attaches itself to its tag's State, and is repainted
     * whenever run or apply changes that State. run takes a sequence number from the state's book and
     * paints the saving text on the state and its joined states. It then posts a 20 s deadman and does
     * the write on an IO coroutine, posting the result back to the main thread. apply then clears
     * every involved line on success, or shows the reason with Retry, falling back to a toast when no
     * line is drawn.
     */

    /**
     * One on-screen publish line: a status text and a Retry button, drawn from the shared
     * [PublishState.State] of its [tag].
     */
    private inner class PublishLine(val tag: String) : PublishState.Drawn {
        /**
         * Taken from the shared map, so two lines built with the same tag share one State and show
         * one outcome.
         */
        val state: PublishState.State = PublishState.of(tag)
        val status: TextView = FieldSave.statusLine(host)
        val retry = WikButton(host).apply {
            text = tr(R.string.web_signin_try_again_button)
            // Stays hidden until a failed outcome sets the state's retry flag.
            visibility = View.GONE
            // Retry runs this state's save again, together with the states joined to it.
            setOnClickListener { PublishState.run(app, state, "retry") }
        }
        val view = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(retry, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        /** Moves the line into [parent] and attaches it to its shared state, which paints it. */
        fun attachTo(parent: LinearLayout) {
            (view.parent as? ViewGroup)?.removeView(view)
            // The removal above is needed because addView throws IllegalStateException for a view
            // that already has a parent.
            parent.addView(view)
            // This replaces any earlier drawer of the state, so the line attached last is the one
            // painted.
            PublishState.attach(state, this)
        }

        /** Stops the state from drawing this line. The [tag]'s state survives, so a later
         *  attach shows its outcome at once. */
        fun detach() = PublishState.detach(state, this)

        /** Draws the line again from its state; a no-op when the line was never added. */
        fun reattach(why: String) {
            // Only a line that currently sits in a parent takes the drawer back, so a removed or
            // never-added line cannot steal painting from a live one.
            if (view.parent != null) {
                PublishState.attach(state, this)
                Log.i("WikSave", "$tag line drawn again ($why)")
            }
        }

        /**
         * After a success, shown is empty and retry is false, so both the text and the button are
         * hidden.
         */
        override fun paint(s: PublishState.State) {
            status.text = s.shown
            status.visibility = if (s.shown.isEmpty()) View.GONE else View.VISIBLE
            retry.visibility = if (s.retry) View.VISIBLE else View.GONE
        }

        /** Schedules a delayed re-check of this line's state. */
        fun kick(why: String) = PublishState.kick(app, state, why, KICK_AFTER_MS)
    }

    /**
     * Shared save state for the identity publish lines, held by tag rather than by a view, so
     * every line with the same tag shows one outcome and one publish sends for them all.
     */
    object PublishState {

        /** The tag of the identity colour line. */
        const val COLOUR = "identity colour"

        /** The tag of the identity look line. */
        const val LOOK = "identity look"

        /** The save record for one tag, shared by every line drawn with that tag. */
        class State(val tag: String) {
            /**
             * The book hands out a sequence number for each publish and turns that sequence's
             * answer, failure or deadline into an outcome.
             */
            val book = FieldSave.Book()
            /** The text the line shows. */
            var shown = ""
                internal set
            /** Whether Retry is offered right now. */
            var retry = false
                internal set
            /** The other states saved together with this one. */
            internal var joined: List<State> = emptyList()
            /** The pending delayed re-check, if any; a new kick replaces it. */
            internal var kickRun: Runnable? = null
            /**
             * A weak reference, so this process-wide state does not keep a detached line's views
             * and activity alive.
             */
            internal var drawn: WeakReference<Drawn>? = null
        }

        /**
         * Entries are removed only by resetForTest, so each tag keeps one State for the life of
         * the process, created on first use by of.
         */
        private val states = HashMap<String, State>()
        fun of(tag: String): State = states.getOrPut(tag) { State(tag) }

        /** Remembers [d] as the drawer of [s] and paints it now. */
        fun attach(s: State, d: Drawn) { s.drawn = WeakReference(d); d.paint(s) }
        /**
         * The identity check means an old line that detaches late cannot clear a newer line that
         * has attached since.
         */
        fun detach(s: State, d: Drawn) { if (s.drawn?.get() === d) s.drawn = null }
        fun drawnOf(s: State): Drawn? = s.drawn?.get()
        /**
         * Does nothing when no line is attached or its line has been collected.
         */
        private fun paint(s: State) { drawnOf(s)?.paint(s) }

        private val main by lazy { Handler(Looper.getMainLooper()) }
        /**
         * The SupervisorJob keeps one failed publish coroutine from cancelling the scope for later
         * publishes.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Whether the caller is on the main thread; logs and refuses otherwise. */
        internal fun onMain(what: String): Boolean {
            // Both kick and run call this first, so states, handler callbacks and views are only
            // changed on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) return true
            Log.w("WikSave", "publish line $what refused: not on the main thread"); return false
        }

        /**
         * Schedules one [run] of [s] after [afterMs], replacing any pending re-check of [s] and
         * of the [with] states.
         */
        fun kick(ctx: Context, s: State, why: String, afterMs: Long,
                 with: List<State> = emptyList()) {
            if (!onMain("kick")) return
            // Earlier re-checks of s and of every with state are cancelled first, so at most one
            // delayed run covers the set.
            val app = ctx.applicationContext
            (listOf(s) + with).forEach { st -> st.kickRun?.let { main.removeCallbacks(it); st.kickRun = null } }
            val run = Runnable {
                // The handle is cleared before running, so a later kick does not try to remove a
                // callback that has already fired.
                s.kickRun = null
                // Passes with explicitly, so the re-check publishes the same set rather than
                // whatever s.joined holds then.
                run(app, s, why, with)
            }
            s.kickRun = run
            main.postDelayed(run, afterMs)
            Log.i("WikSave", "${s.tag} kicked by $why (checks in $afterMs ms)" +
                    (if (with.isEmpty()) "" else " with ${with.joinToString { it.tag }}"))
        }

        /**
         * Sends one identity publish for [s] and the [with] states sharing it: the identity
         * fields still owed to the hub go out in a single write, and the outcome is shown on
         * every line involved.
         */
      fun run(ctx: Context, s: State, why: String, with: List<State> = s.joined) {
        if (!onMain("run")) return
        val app = ctx.applicationContext
        // The first known origin that is a hub host and has a non-blank server token; null means
        // no hub session.
        val origin = hubOrigin(app)
        if (origin == null) { Log.i("WikSave", "${s.tag} no hub session ($why): nothing public to save"); return }
        // A publish is already waiting for its answer: nothing is sent now.
        if (s.book.busy) {
            Log.i("WikSave", "${s.tag} busy ($why): not sent now -- the background publisher and the next AUTH_OK send what is owed")
            return
        }
        // The sequence number ties the answer, the failure and the deadline below to this attempt
        // in the book.
        val seq = s.book.start()
        val t0 = SystemClock.elapsedRealtime()
        // Recorded so a later Retry, which calls run with the default s.joined, sends the same
        // states again.
        s.joined = with
        (listOf(s) + with).forEach {
            it.shown = tr(R.string.username_saving_label)
            it.retry = false
            paint(it)
        }
        Log.i("WikSave", "${s.tag} seq=$seq start len=0 by=$why" +
                (if (with.isEmpty()) "" else " with ${with.joinToString { it.tag }}"))
        // Closes the line at its deadline when no answer has come within 20 s.
        val deadman = Runnable {
            // The deadline outcome is taken from the book when the deadman fires, not when it is
            // posted.
            apply(app, s, origin, seq, s.book.deadline(seq), t0, "", with)
        }
        // done removes this callback, so usually only one of the two paths reaches apply for this
        // sequence.
        main.postDelayed(deadman, 20_000L)
        // Sends every identity field still owed to the hub in one write.
        val fields: () -> JSONObject = {
            val owed = DisplayPrefs.identityOwedTo(app, origin)
            if (owed.isEmpty()) JSONObject().put("ok", true)
            else WikApi.setIdentity(app, origin, owed.associate { f -> WikApi.identityField(f.key) to f.value }).also { r ->
                if (r.opt("ok") == true) DisplayPrefs.identityStored(app, origin, owed)
            }
        }
        // The answer's identity_publish field is read from the response; if reading throws, a null
        // body goes to the book instead.
        val readAnswer = FieldSave.field("identity_publish")
        val done: (Result<JSONObject>) -> Unit = { o ->
            main.removeCallbacks(deadman)
            val res = o.getOrNull()
            if (res != null) {
                val body = try { readAnswer(res) } catch (e: Exception) {
                    Log.w("WikSave", "${s.tag} seq=$seq answer unreadable: $e"); null
                }
                apply(app, s, origin, seq, s.book.answer(seq, body), t0, "", with)
            } else {
                // If the result carries no exception, a fallback IllegalStateException still gives
                // reasonOf something to classify.
                val reason = FieldSave.reasonOf(o.exceptionOrNull() ?: IllegalStateException("no answer"), origin)
                apply(app, s, origin, seq, s.book.fail(seq, reason), t0,
                    " why=${reason.kind}" + (if (reason.code.isNotEmpty()) " code=${reason.code}" else ""), with)
            }
        }
        // When a test runner is set, it receives the write and the callback in place of the
        // coroutine below.
        val runner = FieldSave.runnerForTest
        if (runner != null) {
            runner(fields, done)
            return
        }
        scope.launch {
            // runCatching turns any exception from the write into a failed Result, and done then
            // runs on the main thread.
            val result = runCatching { fields() }
            main.post { done(result) }
        }
      }

        private fun apply(app: Context, s: State, origin: String, seq: Int,
                          outcome: FieldSave.Outcome, t0: Long, extra: String,
                          with: List<State>) {
            // Logs the time from the start of run, including deadline closes.
            Log.i("WikSave", "${s.tag} seq=$seq ${outcome.kind} ms=${SystemClock.elapsedRealtime() - t0}$extra")
            // Only NotSaved and Toast outcomes carry a reason to show; any other non-Accept
            // outcome leaves the lines as they are.
            val noted = (outcome as? FieldSave.Outcome.NotSaved)?.reason
                ?: (outcome as? FieldSave.Outcome.Toast)?.reason
            val affected = listOf(s) + with
            if (outcome is FieldSave.Outcome.Accept) {
                // Saved: every line involved clears and drops its joined states.
                affected.forEach { it.shown = ""; it.retry = false; it.joined = emptyList(); paint(it) }
            } else if (noted != null) {
                // Not saved: every line shows the reason and offers Retry.
                val text = tr(R.string.fieldsave_not_saved_format, FieldSave.reasonText(noted, origin))
                // For example, if COLOUR fails together with LOOK, COLOUR joins LOOK and LOOK
                // joins COLOUR, so Retry on either line resends both.
                var drawn = 0
                affected.forEach {
                    it.shown = text
                    it.retry = true
                    // Each line's Retry sends the rest of the set along with it.
                    it.joined = affected.filter { o -> o !== it }
                    drawnOf(it)?.let { d -> d.paint(it); drawn++ }
                }
                // Only lines with a live drawer count, so a failure with every line detached still
                // reaches the user.
                if (drawn <= 0) {
                    // No line is drawn, so the reason is shown as a toast instead.
                    Log.i("WikSave", "${s.tag} seq=$seq toast (no line shown)")
                    Toast.makeText(app, text, Toast.LENGTH_LONG).show()
                }
            }
            // Any other outcome leaves the lines as they are.
        }

        /**
         * Origins are normalised before the blank, host and token checks, and the first one that
         * passes is used.
         */
        fun hubOrigin(app: Context): String? = RoomRegistry.knownOrigins(app)
            .map(RoomRegistry::normaliseUrl)
            .firstOrNull { it.isNotBlank() && RoomRegistry.isHubHost(RoomRegistry.hostOf(it)) && WikPrefs.getServerToken(app, it).isNotBlank() }

        /**
         * Pending re-checks are cancelled before the map is cleared, so no kick fires against a
         * discarded State.
         */
        internal fun resetForTest() { states.values.forEach { it.kickRun?.let(main::removeCallbacks) }; states.clear() }

        /** Something that draws a [State]. */
        interface Drawn { fun paint(s: State) }
    }

    /** The views of one sample post. */
    private class SamplePost(val isSent: Boolean, val frame: LinearLayout,
                             val name: TextView, val body: TextView, val link: TextView?,
                             val actions: WrapLayout)
}
