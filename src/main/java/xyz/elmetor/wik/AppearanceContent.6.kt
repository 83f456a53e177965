/*
 * Builds the appearance settings screen for the host activity. Each control reads its current
 * value from DisplayPrefs when it is wired, writes the new value back when tapped, and most also
 * relight their own buttons at once. wireDisplay goes through the sections in a fixed order and
 * clears each container box before adding rows. The decor and ornament look rows share
 * mLookPublish: every store kicks it with that row's key, and it is attached to decorBox once all
 * rows exist. A change to bold fonts or to translation settings calls reload instead of relighting
 * buttons in place.
 */
package xyz.elmetor.wik

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope

/**
 * Keeps the CrossroadsActivity it is built for; the host's resources and lifecycleScope are used
 * to size and load the indicator sample.
 */
internal class AppearanceContent(private val host: CrossroadsActivity) {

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
        // Both callback arguments are ignored; any report from TranslateSettings leads to the same
        // reload("translate").
        TranslateSettings.attach(host, v(R.id.languageBox)) { _, _ -> reload("translate") }
        wireLanguageCard()
        // Indicator thickness — thin / normal / thick, shown on a sample icon.
        val thicknessButtons = listOf(
            v<TextView>(R.id.btnIndicatorThin) to "thin",
            v<TextView>(R.id.btnIndicatorNormal) to "normal",
            v<TextView>(R.id.btnIndicatorThick) to "thick")
        val sample = v<ImageView>(R.id.ivIndicatorSample)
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
        val privacyBox = v<LinearLayout>(R.id.privacyBox)
        privacyBox.removeAllViews()
        privacyBox.addView(switchRow(DisplayPrefs.getFontOffset(appCtx), tr(R.string.appearance_following_private_label),
            DisplayPrefs.getFollowingPrivate(appCtx)) { DisplayPrefs.setFollowingPrivate(appCtx, it) })

        // Header and body looks.
        val decorBox = v<LinearLayout>(R.id.decorBox)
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
        val rotateBox = v<LinearLayout>(R.id.rotateBox)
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
            DisplayPrefs.getResizeVideos(appCtx), 64, 12, "resize_videos") {
                DisplayPrefs.setResizeVideos(appCtx, it)
            })
        rotateBox.addView(labelledChoice(rotateOffset, tr(R.string.resize_pictures_label), sizeChoices,
            DisplayPrefs.getResizePictures(appCtx), 64, 12, "resize_pictures") {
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
        val on = v<TextView>(onId)
        val off = v<TextView>(offId)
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

}
