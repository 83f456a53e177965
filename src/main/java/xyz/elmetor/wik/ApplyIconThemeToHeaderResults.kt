/*
 * Applies pre-rendered chat-header glyphs to their image buttons, pairing each result with its
 * icon definition and falling back to theme art when rendering gave no bitmap. The send button's
 * tint is reset at the end whatever the results.
 */
package xyz.elmetor.wik

import android.graphics.Bitmap

/** Paint the icons rendered in applyIconThemeToHeader() onto their buttons. */
internal fun MainActivity.applyIconThemeToHeaderResults(
    results: List<Pair<ApplyIconThemeToHeaderEntry, Bitmap?>>,
) {
    for ((entry, drawable) in results) {
        // Skip entries that aren't in the chat action icon set
        val def = IconPackManager.CHAT_ACTION_ICONS.firstOrNull {
            // Matching is by svgName, and the first definition wins if names repeat.
            it.svgName == entry.svgName
        } ?: continue

        // Leave the paste button alone unless the entry is its current glyph
        if (entry.btn == btnPasteAndSend && entry.svgName != pasteSendGlyph()) {
            continue
        }

        // Force opaque, apply the glyph (fallback to the theme art) and the entry's tint.
        entry.btn.alpha = 1f
        if (drawable != null) {
            entry.btn.setImageBitmap(drawable)
        } else {
            entry.btn.setImageDrawable(ThemeModule.get().art(def.drawableRes))
        }
        entry.btn.imageTintList = entry.tint
    }
    // The send button takes its ink from the theme.
    btnSend.imageTintList = sendInk()
}
