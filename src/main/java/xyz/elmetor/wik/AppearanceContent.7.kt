/*
 * Builds the Appearance tab of the host's settings sheet from plain views: a site-language button,
 * the spacing of the Language card, and a ringtone chooser with pick and remove actions. A picked
 * audio file is probed on the IO dispatcher inside the host's lifecycle scope. The trim dialog
 * then opens on the main thread, and the chosen cut runs on RingTrim's work scope. Changes that
 * matter go through reload, which asks the host to rebuild the sheet, so the wire methods must
 * work when run again.
 */
package xyz.elmetor.wik

import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Appearance tab of the settings sheet, drawn as plain views inside
 * [CrossroadsActivity]'s settings sheet.
 */
class AppearanceContent(private val host: CrossroadsActivity) {

    /**
     * Built on first access only; its key matches the one the companion passes to PublishState.of
     * for the colour.
     */
    private val mColourPublish by lazy { PublishLine("identity colour") }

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
            val grid = chipChoice(fo, row, now, minWidthDp = 64, padHDp = 12, why, store)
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
        v<View>(R.id.languageBox).visibility = View.VISIBLE
        val btn = v<TextView>(R.id.btnLanguage)
        btn.text = LanguageManager.SUPPORTED[LanguageManager.current()]
            ?: LanguageManager.current()            // the language's own name — it labels itself
        btn.setOnClickListener {
            // sortedBy on a Boolean puts false first and is stable, so English leads and the rest
            // keep the key order: keys [de, en, fr] give [en, de, fr].
            val entries = codes
                .sortedBy { it != "en" }
                .map { ChoiceList.Entry(it, LanguageManager.SUPPORTED[it] ?: it) }
            val spec = ChoiceList.Spec(
                id = "lang_ui",
                entries = entries,
                current = LanguageManager.current(),
                defsFirst = setOf("en")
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
        val card = v<LinearLayout>(R.id.cardLanguage)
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
        v<View>(R.id.languageLabel).visibility = shown
        card.visibility = shown
        // Without the Language card above it, the Themes label moves up.
        val themes = v<View>(R.id.themesLabel)
        (themes.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            // 20dp with the card and 4dp without: at density 3 that is 60px or 12px.
            it.topMargin = ((if (seen) 20 else 4) * density + 0.5f).toInt()
            themes.layoutParams = it
        }
    }

    // --- ringtone choice

    private var ringtoneShown: String? = null

    /**
     * The ringtone row. Hidden outright when calls are not enabled in this build.
     */
    private fun wireRingtone() {
        val box = v<LinearLayout>(R.id.ringtoneBox)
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
        // The '+pick' and '+remove' keys come back through onAction. An ordinary entry goes to
        // onCurrent, which saves it and previews it at once.
        box.addView(rollOutChoice(fo,
            tr(R.string.ringtone_label),
            categories = choices,
            now = Ringtones.effectiveId(app), why = "ringtone",
            actions = listOf("+pick" to tr(R.string.ringtone_add_own_label)),
            belowCategories = below,
            sort = ChoiceList.Sort.ALPHA, leaders = setOf("vibrate"),
            onAction = { action ->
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
            onCurrent = { kept -> DisplayPrefs.setRingtone(app, kept); RingPlayer.preview(app, kept) }))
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
            choiceChip = { l -> choiceChip(fo, l, false, 64, 12) },
            chipRow = { chipRow() },
            chipGapPx = rowGapPx(),
            onCut = { from, to -> cutRingtone(uri, totalMs, from, to) },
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

    /**
     * Callable with just the host, without an AppearanceContent instance.
     */
    companion object {
        /**
         * Kicks the identity-look publish, with the identity colour alongside it.
         */
        internal fun restored(host: CrossroadsActivity, why: String) {
            // The kick gets the application context, not the activity.
            val app = host.applicationContext
            PublishState.kick(app, PublishState.of("identity look"), why, 1200L,
                listOf(PublishState.of("identity colour")))
        }
    }
}
