/*
 * Has the same body as bindReactionStrip, setting a themed emoji bitmap on an ImageView from a
 * suspend call.
 */
package xyz.elmetor.wik

import android.content.Context
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Renders the themed emoji and shows it on the main thread when rendering succeeded.
internal suspend fun faceChip(ctx: Context, cp: String, emojiTheme: String, emojiIv: ImageView) {
    // A null bitmap ends the call without switching to the main thread.
    val bm = IconPackManager.renderEmoji(ctx.applicationContext, cp, emojiTheme) ?: return
    withContext(Dispatchers.Main) { emojiIv.setImageBitmap(bm) }
}
