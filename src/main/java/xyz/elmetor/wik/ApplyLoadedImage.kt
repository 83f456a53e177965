/*
 * Final step of an image load, which binds the decoded bitmap to its view only if the view has not
 * moved on.
 */
package xyz.elmetor.wik

import android.graphics.Bitmap
import android.widget.ImageView

/** Main-thread image apply: binds the bitmap, provided the view hasn't
 *  been rebound to another key or blanked (alpha 0). Otherwise logs the
 *  skip. */
internal fun MainActivity.applyLoadedImage(iv: ImageView, key: String, shapeBox: Boolean, bmp: Bitmap, from: String) {
    if (mImageKeys[iv] == key && iv.imageAlpha != 0) {
        if (shapeBox) sizePosterBox(iv, bmp)
        // Fits the view to the bitmap's pixel size before binding, and poster boxes are sized
        // first.
        SizeTokens.picFitBox(iv, bmp.width, bmp.height)
        iv.setImageBitmap(bmp)
    } else {
        imageLog("skipped", key, from, iv, "rebound")
    }
}
