/*
 * Builds the translation block of a settings screen as one vertical LinearLayout and inserts it
 * after a given view. attach builds three sections: a target-language chip that opens a picker, an
 * Off/On chip pair bound to the automatic-translation preference, and a list of downloaded models
 * with remove chips. The models list is first painted from the listing cached in sLangs, if any,
 * then fill asks WikTranslate.downloaded for a fresh one and repaints only when it differs. rows
 * rebuilds the list and hands the count to shape, which folds the list under a counted head from
 * FOLD_FROM rows on, keeping head, count and fold in the Models holder across refills.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/** The translation group of the settings screen: the target language chip,
 * the automatic-translation switch and the downloaded-models list. */
object TranslateSettings {

    /** Row count from which the models list folds under a head. */
    private const val FOLD_FROM = 4

    /** Last listing painted, so a refill can tell a change from a repeat. */
    private var sLangs: List<String>? = null

    /**
     * Add the group to [after]'s parent, right after [after]. The group is
     * one tagged view; a group left by an earlier call is removed first.
     */
    fun attach(activity: AppCompatActivity, after: View, ink: ((TextView, Boolean) -> Unit)? = null) {
        // Nothing is built when after has no ViewGroup parent.
        val parent = after.parent as? ViewGroup ?: return
        // Every text size goes through SizeTokens.at with this offset, so the whole group follows
        // the stored font offset.
        val fo = DisplayPrefs.getFontOffset(activity.applicationContext)
        // The (x * d + 0.5f).toInt() pattern below turns dp into pixels rounded to nearest, e.g.
        // 14dp at density 2.75 gives 38.5 + 0.5 = 39px.
        val d = activity.resources.displayMetrics.density
        val sub = ThemeModule.get().ink(R.color.c_subtext)
        val ctx: Context = activity
        val group = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; tag = "translate_settings" }
        parent.findViewWithTag<View>("translate_settings")?.let { parent.removeView(it) }
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = (14 * d + 0.5f).toInt() }

        // Section caption in the subtext colour with 8dp of bottom padding; later captions
        // override this with 14dp on top.
        fun label(t: String): TextView = TextView(activity).apply {
            text = t
            textSize = SizeTokens.at(13f, fo)
            setTextColor(sub)
            SizeTokens.framePadLR(this, 0, 0, 0, (8 * d + 0.5f).toInt())
        }
        // Capsule-shaped clickable text used for the language chip, the Off/On pair and the remove
        // buttons; it is also handed to fill and rows as ::chip so refilled rows get matching
        // chips.
        fun chip(t: String): TextView = TextView(ctx).apply {
            text = t
            textSize = SizeTokens.at(13f, fo)
            setTextColor(sub)
            gravity = Gravity.CENTER
            minHeight = SizeTokens.frameMinOf(this, (36 * d + 0.5f).toInt())
            setPaddingRelative((16 * d + 0.5f).toInt(), 0, (16 * d + 0.5f).toInt(), 0)
                useCapsule()
            isClickable = true
            isFocusable = true
            HitBox.expand(this)
            HitBox.tuck(this)
        }

        // Reads the stored preference instead of taking a state, so the chips always mirror what
        // setAuto last wrote; Off is active when the preference is false, On when it is true, and
        // isActivated follows the same flag.
        fun paintAuto(off: TextView, on: TextView) {
            val onState = DisplayPrefs.getAutoTranslate(ctx)
            for ((chip, active) in listOf(off to !onState, on to onState)) {
                if (ink != null) ink(chip, active)
                else chip.setTextColor(if (active) ThemeModule.get().activeInk(ThemeModule.get().litText()) else sub)
                chip.isActivated = active
            }
        }

        // ── Target language: one capsule row ─────────────────────────
        group.addView(label(tr(R.string.translate_to_title)))
        // The picker's callback argument is ignored; the chip text is derived again from the
        // stored target.
        val languageChip = chip(targetWords(ctx))
        group.addView(languageChip, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        languageChip.setOnClickListener {
            WikTranslate.pickTarget(activity) { _ -> languageChip.text = targetWords(activity) }
        }

        // ── Show translation automatically: Off | On ─────────────────
        val autoLabel = label(tr(R.string.trall_auto_label))
        SizeTokens.framePadLR(autoLabel, 0, (14 * d + 0.5f).toInt(), 0, (8 * d + 0.5f).toInt())
        group.addView(autoLabel)
        val pair = WrapLayout(ctx).apply {
            hGapPx = (6 * d + 0.5f).toInt(); vGapPx = (6 * d + 0.5f).toInt()
        }
        val off = chip(tr(R.string.appearance_off_label))
        val on = chip(tr(R.string.appearance_on_label))
        // Both chips share one minimum width so the pair reads as a pair.
        for (c in listOf(off, on)) c.minWidth = (64 * d + 0.5f).toInt()
        off.setOnClickListener {
            // Acts only while auto is on, so tapping an already active Off writes nothing.
            if (DisplayPrefs.getAutoTranslate(ctx)) {
                WikTranslate.setAuto(ctx, false)
                paintAuto(off, on)
            }
        }
        on.setOnClickListener {
            if (!DisplayPrefs.getAutoTranslate(ctx)) {
                // Auto is switched on directly only when a target exists; otherwise it is switched
                // on only inside the picker's callback, after the language chip text is refreshed.
                if (WikTranslate.target(ctx) != null) {
                    WikTranslate.setAuto(ctx, true)
                    paintAuto(off, on)
                } else {
                    // Turning it on without a target would translate into
                    // nothing — choose one first.
                    WikTranslate.pickTarget(ctx) { _ ->
                        languageChip.text = targetWords(ctx)
                        WikTranslate.setAuto(ctx, true)
                        paintAuto(off, on)
                    }
                }
            }
        }
        // pairOrder decides which chip comes first: true places On, false places Off.
        for (pick in AppearanceContent.Choices.pairOrder()) {
            pair.addView(if (pick) on else off)
        }
        // First paint, once both chips exist.
        paintAuto(off, on)
        group.addView(pair, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // ── Downloaded language models ────────────────────────────────
        val modelsTitle = label(tr(R.string.translate_downloaded_title))
        SizeTokens.framePadLR(modelsTitle, 0, (14 * d + 0.5f).toInt(), 0, (8 * d + 0.5f).toInt())
        group.addView(modelsTitle)
        val models = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        group.addView(models)
        val pane = Models(group, modelsTitle, models)
        // sLangs lives in the object, so a later attach shows the last known listing at once
        // instead of an empty list.
        val remember = sLangs
        if (remember != null) rows(activity, pane, fo, ::chip, remember)
        // Runs after the cached paint, so fill sees rows in the list and compares the fresh answer
        // against sLangs.
        fill(activity, pane, fo, ::chip)
        // Right after [after], or last when it is not a child of the parent.
        val index = parent.indexOfChild(after)
        // indexOfChild gives -1 when after is not a direct child, which sends the group to the
        // end.
        parent.addView(group, if (index >= 0) index + 1 else parent.childCount, lp)
    }

    /**
     * Three cases: no target gives the not-set label, an explicitly chosen target gives its
     * display name, otherwise the name is wrapped in the phone-language format.
     */
    private fun targetWords(ctx: Context): String {
        val code = WikTranslate.target(ctx) ?: return tr(R.string.translate_not_set_label)
        return if (WikTranslate.isChosen(ctx)) WikTranslate.displayName(code)
        else tr(R.string.translate_phone_language_format, WikTranslate.displayName(code))
    }

    /** Views of the downloaded-models section; head, count and fold exist
     * only while the list is folded under a head. */
    private class Models(
        val box: LinearLayout,
        val title: TextView,
        val list: LinearLayout,
    ) {
        /**
         * All three are null while the list is unfolded.
         */
        var head: LinearLayout? = null
        var count: TextView? = null
        var fold: FoldHead.Fold? = null
    }

    /** Asks for the downloaded models and repaints the rows only when the
     * listing differs from the one already painted. */
    private fun fill(
        activity: AppCompatActivity,
        m: Models, fo: Int, chip: (String) -> TextView,
    ) {
        // sLangs counts as already painted only when the list has children; an empty list gives
        // null, so the first answer is always painted. An empty listing still adds the
        // placeholder, so it counts as painted too.
        val asAsked: List<String>? = if (m.list.childCount > 0) sLangs else null
        WikTranslate.downloaded { langs ->
            if (activity.isFinishing || activity.isDestroyed) return@downloaded
            sLangs = langs
            // List equality compares codes in order, so an identical listing skips the repaint.
            if (langs == asAsked) return@downloaded
            android.util.Log.i("WikLook", "translate models rows=${langs.size} was=${asAsked?.size ?: -1}")
            rows(activity, m, fo, chip, langs)
        }
    }

    private fun rows(
        activity: AppCompatActivity,
        m: Models, fo: Int, chip: (String) -> TextView,
        langs: List<String>,
    ) {
        val models = m.list
        // Rows are always rebuilt from scratch.
        models.removeAllViews()
        val d = activity.resources.displayMetrics.density
        val sub = ThemeModule.get().ink(R.color.c_subtext)
        // An empty listing shows one placeholder line, the loop adds nothing and shape receives 0,
        // which unwraps any head.
        if (langs.isEmpty()) {
            models.addView(TextView(activity).apply {
                text = tr(R.string.translate_none_downloaded_label)
                textSize = SizeTokens.at(13f, fo)
                setTextColor(sub)
            })
        }
        for (code in langs) {
            val ctx: Context = activity
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                SizeTokens.framePadLR(this, 0, 0, 0, (6 * d + 0.5f).toInt())
            }
            row.addView(TextView(ctx).apply {
                text = WikTranslate.displayName(code)
                textSize = SizeTokens.at(13f, fo)
                setTextColor(sub)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val remove = chip(tr(R.string.translate_remove_button))
            remove.setOnClickListener {
                // Disabled so the same code is not deleted twice while the first request is
                // pending.
                remove.isEnabled = false
                // The toast uses the application context, so it still shows when the activity is
                // gone; only the refill is skipped then.
                WikTranslate.delete(code) { ok ->
                    android.widget.Toast.makeText(
                        activity.applicationContext,
                        if (ok) tr(R.string.translate_removed_toast_format, WikTranslate.displayName(code))
                        else tr(R.string.translate_remove_failed_toast),
                        android.widget.Toast.LENGTH_SHORT,
                    ).show()
                    if (activity.isFinishing || activity.isDestroyed) return@delete
                    // A failed delete leaves the row in place, so its button is usable again.
                    if (!ok) remove.isEnabled = true
                    // Refill so the rows show the listing after the removal.
                    fill(activity, m, fo, chip)
                }
            }
            row.addView(remove)
            models.addView(row)
        }
        // The fold decision uses the number of codes, not the number of child views.
        shape(activity, m, langs.size)
    }

    /** From [FOLD_FROM] rows on, the title becomes a fold head with the
     * count beside it and the rows behind the fold; below that the head is
     * unwrapped again. The head survives across fills and is only refitted
     * when the count changes. */
    private fun shape(activity: AppCompatActivity, m: Models, n: Int) {
        // Below the threshold with no head there is nothing to undo.
        if (n < FOLD_FROM) {
            val head = m.head ?: return
            FoldHead.unwrap(head)
            m.head = null; m.count = null; m.fold = null
            // A closed fold had set the list to GONE, so it is shown again.
            m.list.visibility = View.VISIBLE
            android.util.Log.i("WikLook", "translate models fold off rows=$n")
            return
        }
        var head = m.head
        if (head == null) {
            // When wrapLabel gives null the list stays unfolded and m.head stays null, so the next
            // shape tries again.
            head = FoldHead.wrapLabel(m.box, m.title) ?: return
            val count = TextView(activity).apply {
                // Size, typeface, spacing, colours and vertical padding are copied from the title
                // so the count reads as part of the same line.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, m.title.textSize)
                typeface = m.title.typeface
                letterSpacing = m.title.letterSpacing
                setTextColor(m.title.textColors)
                // The count is read out as part of the head's label.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                // Same vertical padding as the title.
                setPadding(0, m.title.paddingTop, 0, m.title.paddingBottom)
            }
            head.addView(count, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ))
            m.head = head
            m.count = count

            // The fold opens from the stored preference and each toggle writes back, so the open
            // state persists across screens; label reads title and count when called, so it
            // follows later count changes.
            m.fold = FoldHead.attach(
                head, DisplayPrefs.getLangModelsOpen(activity.applicationContext), FoldHead.Box.HIT_BOX,
                label = { "${m.title.text}, ${m.count?.text}" },
                onToggle = { open ->
                    DisplayPrefs.setLangModelsOpen(activity.applicationContext, open)
                    android.util.Log.i("WikLook", "translate models fold open=$open")
                },
                show = { open -> m.list.visibility = if (open) View.VISIBLE else View.GONE },
            )
            android.util.Log.i("WikLook", "translate models fold built rows=$n open=${m.fold?.isOpen}")
        }
        // The count text is built with the format string that takes the row count, e.g. n = 5.
        val words = tr(R.string.home_your_rooms_count_format, n)
        // A refill with an unchanged count leaves the head's size and hit box alone.
        if (m.count?.text?.toString() != words) {
            m.count?.text = words
            // The count changes the head's size, so the hit box is refitted.
            HitBox.refit(head)
        }
        // Called on every folded shape, including when the count is unchanged.
        m.fold?.refresh()
    }
}
