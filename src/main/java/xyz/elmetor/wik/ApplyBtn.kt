/*
 * Renders a themed system icon in the caller's coroutine context, then switches to the main
 * dispatcher to put it on the button.
 */
package xyz.elmetor.wik

import android.graphics.drawable.BitmapDrawable
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Renders the system icon for [def] in [theme] and, if that worked,
 *  installs it on [btn] on the main thread. */
internal suspend fun MainActivity.applyBtn(
    def: IconPackManager.SystemIconDef,
    theme: String,
    sizePx: Int,
    tint: Int,
    btn: TextView,
    labelText: String,
) {
    val drawable = IconPackManager.renderSystemIcon(applicationContext, def, theme, sizePx)
    // A null render leaves the button as it was; no fallback glyph is set here.
    if (drawable != null) {
        withContext(Dispatchers.Main) {
            // Wrapping with the activity's resources gives the drawable the screen's density.
            applyBtnInstallDrawable(sizePx, tint, btn, this@applyBtn, labelText, BitmapDrawable(resources, drawable))
        }
    }
}
