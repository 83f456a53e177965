/*
 * Builds the pieces of an appearance settings screen inside CrossroadsActivity and saves the
 * user's choices through DisplayPrefs. Decor and ornament choices start as item lists from
 * decorItems or ornamentItems, each item tagged with a tier by lookTier. lookRow turns a list into
 * a labelled chip through lookChip. Tapping the chip builds a fresh preview with pickerSample and
 * opens LookPicker; the picked id is stored and the screen reloaded. Hue-strip lock toggles and
 * the sync-mode buttons read their starting state from DisplayPrefs and write every change back to
 * it.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

internal class AppearanceContent(private val host: CrossroadsActivity) {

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
        val chip = choiceChip(fo, shown, true, 64, 12)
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
        val account = v<TextView>(R.id.btnSyncAccount)
        val deviceOnly = v<TextView>(R.id.btnSyncDeviceOnly)
        val note = v<TextView>(R.id.tvSyncNote)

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
}
