/*
 * Opens an item from a copy kept in the folder that holds cached, and downloads it there first
 * when no usable copy exists. The folder is created if needed and pruned. A copy whose length
 * equals the expected size is then shared through the app's FileProvider and passed to
 * DownloadSave.showOpen. Otherwise DownloadSave.save runs with an OpenSink for that file and key.
 * The key leaves DownloadSave.opening here on reuse and on any failure, but not when the save is
 * started.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient

/**
 * Open an item from its cached copy. A repeat reuses the copy when the size
 * still matches; otherwise the item is downloaded into the cache first.
 */
internal suspend fun openDownload(
    cached: File, size: Long, key: String, app: Context,
    item: DownloadSave.Item, client: OkHttpClient) {
    try {
        val cache = cached.parentFile ?: throw IOException("no cache folder")
        if (!cache.exists() && !cache.mkdirs())
            throw IOException("cannot make ${cache.absolutePath}")
        DownloadSave.prune(cache)
        // A size of 0 or less never reuses a copy; e.g. size 1200 reuses a 1200-byte file, while a
        // 1199-byte one is fetched again.
        if (size > 0 && cached.isFile && cached.length() == size) {
            // Reuse the copy: touch it so pruning keeps it, and open it
            // through showOpen like a fresh download.
            cached.setLastModified(System.currentTimeMillis())
            Log.i("WikDownload", "open: $key reused -- no download")
            DownloadSave.opening.remove(key)
            val uri = FileProvider.getUriForFile(
                app, "${app.packageName}.fileprovider", cached)
            DownloadSave.showOpen(app, null, item, uri)
        } else {
            DownloadSave.toast(app, tr(R.string.chat_opening_toast_format, item.name))
            DownloadSave.save(app, client, listOf(item), announce = true,
                sink = DownloadSave.OpenSink(cached, key))
        }
    } catch (e: CancellationException) {
        DownloadSave.opening.remove(key)
        // Rethrown so coroutine cancellation goes on; this catch sits before the general one,
        // which would otherwise swallow it and show a failure toast.
        throw e
    } catch (e: Exception) {
        DownloadSave.opening.remove(key)
        Log.w("WikDownload", "open failed before its download: $e")
        DownloadSave.toast(app, tr(R.string.chat_download_failed_toast_format, item.name))
    }
}
