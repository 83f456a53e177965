/*
 * Renders the chip bitmap on the caller's dispatcher, then switches to Main to apply it. The
 * caller must already have stored this key in mWalletChipKey, or the result never lands.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Paints the wallet chip: the wallet glyph of [type] when signed in, otherwise an
 * emoji from the icon [pack]. The bitmap is set on the main thread.
 */
internal suspend fun CrossroadsActivity.renderWalletChip(
    signedIn: Boolean,
    type: String,
    glyphPx: Int,
    pack: String,
    key: String,
) {
    val bitmap = if (signedIn) {
        SenderIconsHelper.renderWalletGlyph(applicationContext, type, glyphPx)
    } else {
        IconPackManager.renderEmoji(applicationContext, "1f511", pack)
    }
    withContext(Dispatchers.Main) {
        // Only the latest request may set the chip; a stale one must not land.
        if (bitmap != null && key == mWalletChipKey) {
            ivWallet.setImageBitmap(bitmap)
        }
    }
}
