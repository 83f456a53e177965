/*
 * Shows a bitmap in an ImageView and tints it with the theme's icon tint, which is read each time
 * it runs.
 */
package xyz.elmetor.wik

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.widget.ImageView

internal class StyleRowTintCoroutine(
    private val iv: ImageView,
    private val bm: Bitmap,
) {
    fun run() {
        iv.setImageBitmap(bm)
        iv.imageTintList = ColorStateList.valueOf(ThemeModule.Companion.get().iconTint())
    }
}
