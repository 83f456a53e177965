/*
 * Poster-only counterpart of the general image bind, without the fit step or skip logging.
 */
package xyz.elmetor.wik

import android.graphics.Bitmap
import android.widget.ImageView

/** Main-thread bind for posters: sizes the poster box and binds the
 *  bitmap, provided the view hasn't been rebound to another key or
 *  blanked (alpha 0). */
internal fun MainActivity.applyPosterImage(iv: ImageView, key: String, bmp: Bitmap) {
    // A stale or blanked view is left untouched, and nothing is logged.
    if (mImageKeys[iv] == key && iv.imageAlpha != 0) {
        sizePosterBox(iv, bmp)
        iv.setImageBitmap(bmp)
    }
}
