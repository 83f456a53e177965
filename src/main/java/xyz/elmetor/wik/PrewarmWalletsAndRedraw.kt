/*
 * Runs on the caller's dispatcher, one size at a time, and the identity glyph redraw happens once,
 * after every size is done.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prewarms the wallet icons for each glyph size (and, when a server URL
 * is known, the wallet data from the server), then redraws the identity
 * glyphs on the main thread.
 */
internal suspend fun MainActivity.prewarmWalletsAndRedraw(glyphSizes: List<Int>, serverUrl: String,
        walletTypes: Set<String>) {
    for (sz in glyphSizes) {
        SenderIconsHelper.prewarmWalletIcons(applicationContext, sz)
        // An empty URL skips only the server step, so local icons still warm.
        if (serverUrl.isNotEmpty())
            prewarmWalletFromServer(serverUrl, walletTypes, sz)
    }
    withContext(Dispatchers.Main) { redrawIdentityGlyphs() }
}
