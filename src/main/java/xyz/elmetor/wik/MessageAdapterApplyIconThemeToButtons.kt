/*
 * Renders a system icon in the caller's coroutine context, then switches to the main thread to set
 * it, or the theme's drawable when rendering yields null, on an image button.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.res.ColorStateList
import android.widget.ImageButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Renders the themed system icon, then applies it (or the default drawable) on the main thread.
internal suspend fun applyIconThemeToButtons(
    ctx: Context, def: IconPackManager.SystemIconDef,
    theme: String, sizePx: Int, rtl: Boolean, btn: ImageButton,
    svgName: String, tint: ColorStateList
) {
    val bm = IconPackManager.renderSystemIcon(ctx.applicationContext, def, theme, sizePx, rtl)
    withContext(Dispatchers.Main) {
        if (btn.tag != svgName) return@withContext   // recycled slot: drop stale result
        if (bm != null) btn.setImageBitmap(bm)
        else btn.setImageDrawable(ThemeModule.get().art(def.drawableRes))
        // Tint is applied after either image, but skipped when the tag check exits early.
        btn.imageTintList = tint
    }
}
