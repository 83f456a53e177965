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

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.util.WeakHashMap

/**
 * The appearance settings body. It fills the host's [root] layout with the
 * size, theme, font, display, frame colour and ringtone controls.
 */
class AppearanceContent(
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
    private fun accentText(tv: TextView, lit: Boolean) {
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
            label = tr(R.string.appearance_font_label),
            badge = "font",
            items = FontRollOut.items(
                host, FontRollOut.offered(ConfigSets.Looks.fonts())
            ),
            current = fontFamily,
            currentName = WikFonts.familyOf(fontFamily).label,
            sample = { pickerSample(fo, ring = false, font = true) { PeopleLooks.mine(app) } },
            dressName = { tv, key -> FontRollOut.dressName(host, tv, key, fo) },
            write = { key ->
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

}
