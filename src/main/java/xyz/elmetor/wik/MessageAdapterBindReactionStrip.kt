/*
 * Renders an emoji for a code point and theme, then sets the bitmap on the image view on the main
 * thread.
 */
package xyz.elmetor.wik

import android.content.Context
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// -- Reactions --------------------------------------------------------------

internal suspend fun bindReactionStrip(ctx: Context, cp: String, emojiTheme: String, emojiIv: ImageView) {
    // A null render returns early, leaving the view's image unchanged.
    val bm = IconPackManager.renderEmoji(ctx.applicationContext, cp, emojiTheme) ?: return
    withContext(Dispatchers.Main) { emojiIv.setImageBitmap(bm) }
}
