/*
 * The cache map and the position ref are shared with the viewer, so a decoded image stays reusable
 * even when the user has moved to another image.
 */
package xyz.elmetor.wik

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

// Fetch one zoom image (disk cache first, then the network, keeping what the network
// returned on disk), decode it at most 2048 on the long edge and hand it to the viewer
// on the main thread.
internal suspend fun MainActivity.zoomLoad(
    key: String,
    url: String,
    cache: HashMap<String, Bitmap>,
    fi: WsMessage.FileItem,
    images: List<WsMessage.FileItem>,
    pos: Ref.IntRef,
    zoom: ZoomImageView,
    remeasureBar: Ref.ObjectRef<() -> Unit>,
) {
    val bm: Bitmap? = try {
        val store = ImageCache
        // On a disk miss the request runs blocking on the calling dispatcher. A non-success
        // response gives null and is not stored.
        val bytes = store.diskGet(applicationContext, key)
            ?: mHttpClient.newCall(Request.Builder().url(url).build())
                .execute().use { if (it.isSuccessful) it.body?.bytes() else null }
                ?.also { store.diskPut(applicationContext, key, it) }
        if (bytes == null) null else decodeImage(bytes, 2048)
    } catch (e: Exception) { null }
    withContext(Dispatchers.Main) {
        if (bm == null) { toast(tr(R.string.chat_could_not_load_the_image_toast)); return@withContext }
        // The bitmap is cached before the position check, so swiping back later needs no new
        // fetch.
        cache[fi.id] = bm
        // Show it only if the viewer is still on this image (the user may have swiped on
        // while the fetch ran).
        if (images.getOrNull(pos.element)?.id == fi.id) {
            zoom.setImageBitmap(bm)
            remeasureBar.element()
        }
    }
}
