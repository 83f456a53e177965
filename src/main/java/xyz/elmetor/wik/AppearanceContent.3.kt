/*
 * Builds the preview views of an appearance screen. These are sample posts made from the same
 * action row, footer and ink helpers the message list uses, an app icon sample, a font sample
 * string, and selectable rows of emoji or system icon themes. samplePost creates the text lines
 * and the action row, stacks them in a vertical frame, then has paintSamplePost colour them from
 * ThemeModule's current theme. buildStyleRows clears its container and rebuilds every row after
 * each tap, once the tapped theme is saved. Preview bitmaps render in lifecycleScope on the IO
 * dispatcher and are set on the main thread only when rendering returns a bitmap.
 */
package xyz.elmetor.wik

import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppearanceContent(
    private val host: CrossroadsActivity
) {
    /** A sample post built from the real post parts. Sent ones carry the user's display name
     *  (or the sample label when it is blank); received ones carry the sample label. */
    private fun samplePost(isSent: Boolean, bodyWords: String, withLink: Boolean, fo: Int): SamplePost {
        val d = host.resources.displayMetrics.density
        // Both paddings scale with fo through SizeTokens.framePx. pad is the left and right inset
        // of every line, and pad8 spaces the lines above and below.
        val pad = SizeTokens.framePx(host, 16f, fo)
        val pad8 = SizeTokens.framePx(host, 10f, fo)
        val sender = if (isSent)
            DisplayPrefs.getDisplayName(getApp()).ifBlank { tr(R.string.appearance_sample_name_label) }
        else tr(R.string.appearance_sample_name_label)
        val name = samplePostLine(fo, pad, sender, "name", pad8, pad8)
        // With a link line below it, the body drops its bottom padding.
        val body = samplePostLine(fo, pad, bodyWords, "message", pad8, if (withLink) 0 else pad8)
        // The link line starts with empty text; paintSamplePost fills it through WikLinks.applyTo.
        // Its top padding is half of pad8 by integer division, so a pad8 of 21 px gives 10 px and
        // keeps the link close to the body.
        val link = if (withLink) samplePostLine(fo, pad, "", "message", pad8 / 2, pad8) else null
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
        val app = getApp()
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
                        val bmp = IconPackManager.renderEmoji(getApp(), cp, theme)
                        if (bmp != null) withContext(Dispatchers.Main) { iv.setImageBitmap(bmp) }
                    }
                }
            } else {
                for (def in IconPackManager.ICON_PREVIEW_DEFS) {
                    val iv = makePreviewIv(previewDp, inkPx)
                    row.addView(iv)
                    host.lifecycleScope.launch(Dispatchers.IO) {
                        val bmp = IconPackManager.renderSystemIcon(getApp(), def, theme, previewDp)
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
                if (isEmoji) IconPackPrefs.setEmojiTheme(getApp(), theme)
                else IconPackPrefs.setSystemTheme(getApp(), theme)
                buildStyleRows(c, themes, isEmoji, fo)
            }
            c.addView(row)
        }
    }

    /**
     * Holds the fixed emoji preview list shared by every emoji theme row.
     */
    private companion object {
        // Code points shown as emoji previews in each emoji theme row.
        private val EMOJI_PREVIEW_CPS: List<String>
    }
}
