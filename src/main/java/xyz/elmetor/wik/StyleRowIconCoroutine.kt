/*
 * Sets a bitmap on an ImageView, so it must run on the main thread.
 */
package xyz.elmetor.wik

import android.graphics.Bitmap
import android.widget.ImageView

internal class StyleRowIconCoroutine(
    private val iv: ImageView,
    private val bm: Bitmap,
) {
    fun run() {
        iv.setImageBitmap(bm)
    }
}
