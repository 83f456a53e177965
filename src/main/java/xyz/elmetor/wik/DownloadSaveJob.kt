/*
 * Downloads the items one after another over HTTP, streaming each into a sink from MediaSink or
 * into a ".part" file next to the cache target, and reports running byte counts through the shared
 * DownloadProgress. A cancelling thread shares the lock, the cancelled flag and the published
 * Call; each file is kept only if a locked check finds no cancel first, and the final item also
 * sets lastSealed. After the loop the job reports the cancel, opens the cached file, or finishes
 * progress and posts a summary as a notification or toasts.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.Ref

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/** Background body of [DownloadSave.save]: fetches [items] one by one into Downloads, or into [openTo]. [cancelled] is read under [lock]. */
internal class DownloadSaveJob(
    private val app: Context,
    private val hinted: Long,
    private val items: List<DownloadSave.Item>,
    private val lock: Any,                                     // guards cancelled and lastSealed
    private val client: OkHttpClient,
    private val call: AtomicReference<Call>,                   // the running call, published for cancelling
    private val p: Ref.ObjectRef<DownloadProgress>,
    private val openTo: File?,                                 // cache file to open afterwards; null = save to Downloads
    private val many: Boolean,
    private val cancelled: Ref.BooleanRef,
    private val lastSealed: Ref.BooleanRef,
    private val quiet: Boolean,
) {
    /**
     * Blocks on each network call, so it must run off the main thread; got pairs each kept item
     * with its content Uri and failed collects items that broke without a cancel.
     */
    fun run() {
        val resolver = app.contentResolver
        val got = ArrayList<Pair<DownloadSave.Item, Uri>>()
        val failed = ArrayList<DownloadSave.Item>()
        // With several items the hint stays the total across all files; a single item replaces it
        // with its real content length when the server gives one.
        var expected = hinted
        var soFar = 0L
        var knownTotal = false
        for ((i, it) in items.withIndex()) {
            if (isCancelled()) break                            // stop before the next file
            var sink: Uri? = null
            var tmp: File? = null                               // partial file until it is renamed onto openTo
            var ok = false
            try {
                val c = client.newCall(Request.Builder().url(it.url).build())
                call.set(c)
                // The flag is checked after the call is published, so a cancel that arrived before
                // set() still stops this call.
                if (isCancelled()) c.cancel()
                c.execute().use { resp ->
                    val body = resp.body
                    if (!resp.isSuccessful || body == null) throw IOException("HTTP ${resp.code}")
                    val cl = body.contentLength()              // -1 when the size is unknown
                    if (!many && cl > 0) { expected = cl; knownTotal = true }
                    val out = if (openTo == null) {
                        sink = MediaSink.insert(resolver, it.name, it.mime)
                        MediaSink.stream(resolver, sink)
                    } else {
                        // The part file sits in the same directory as openTo, so the later rename
                        // stays within one directory.
                        tmp = File(openTo.parentFile, openTo.name + ".part")
                        tmp.outputStream()
                    }
                    out.use { os ->
                        body.byteStream().use { src ->
                            val buf = ByteArray(65536)
                            while (true) {
                                if (isCancelled()) throw IOException("cancelled")
                                val n = src.read(buf)
                                if (n < 0) break
                                os.write(buf, 0, n)
                                soFar += n
                                // With a known total of 2000, soFar is clamped to 2000; with a
                                // hint of 1000, 400 reports (400, 1000) and 1200 reports (1200,
                                // 0).
                                if (knownTotal) progress.at(minOf(soFar, expected), expected)
                                else progress.at(soFar, if (soFar < expected) expected else 0) // past the hint, report no total
                            }
                        }
                    }
                    // Commit point, decided under the lock: a cancel that came first wins,
                    // otherwise this file is kept.
                    val win = synchronized(lock) {
                        // lastSealed becomes true only when the final item commits, so after that
                        // point a cancel no longer affects this job.
                        if (cancelled.element) false
                        else { if (i == items.lastIndex) lastSealed.element = true; true }
                    }
                    if (!win) throw IOException("cancelled")
                    if (sink != null) {
                        MediaSink.seal(resolver, sink!!)
                        ok = true
                        got += it to sink!!
                    } else {
                        // Move the finished part file onto its final name and share it through the FileProvider.
                        val part = tmp ?: throw IOException("no sink")
                        val dest = openTo ?: throw IOException("no sink")
                        // An older copy is removed first so the rename does not land on an
                        // existing file.
                        if (dest.exists() && !dest.delete()) throw IOException("old cached copy not removed")
                        if (!part.renameTo(dest)) throw IOException("not renamed into the cache")
                        // The authority is the package name plus ".fileprovider" and must match
                        // the app's provider for the Uri to resolve.
                        got += it to FileProvider.getUriForFile(app, app.packageName + ".fileprovider", dest)
                        ok = true
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown instead of logged, so a cancellation is never recorded as a failed
                // item.
                throw e
            } catch (e: Exception) {
                // Errors after a cancel, such as the thrown "cancelled" IOException, are not
                // counted as failures; the cancel branch below reports them.
                if (!isCancelled()) {
                    Log.w(TAG, "save failed: ${e.javaClass.simpleName} ${e.message}")
                    failed += it
                }
            } finally {
                // Runs for every outcome that did not keep the file, including cancels and
                // rethrown exceptions.
                if (!ok) {                                      // not kept: drop the pending row or the partial file
                    sink?.let { MediaSink.discard(resolver, it) }
                    tmp?.let { try { it.delete() } catch (_: Exception) {} }
                }
            }
        }
        if (isCancelled()) {
            Log.i(TAG, "save cancelled: ${got.size} of ${items.size} saved before it")
            progress.close()
            // For example, 2 of 5 kept reports a partial cancel; none kept gives the plain
            // cancelled toast.
            DownloadSave.toast(app, if (got.isEmpty()) tr(R.string.download_cancelled_toast)
                else trQty(R.plurals.download_cancelled_part_format, items.size, got.size))
            return
        }
        // Only a clean run opens the file, and only the first kept pair is used.
        if (openTo != null && failed.isEmpty() && got.isNotEmpty()) {
            Log.i(TAG, "open over: $soFar B into the cache")
            DownloadSave.showOpen(app, progress, got[0].first, got[0].second)
            return
        }
        val allOk = failed.isEmpty()
        val label: String
        if (!many) {
            label = if (allOk) tr(R.string.download_saved_format, items[0].name)
                else tr(R.string.chat_download_failed_toast_format, items[0].name)
        } else {
            label = trQty(R.plurals.download_saved_count_format, items.size, got.size)
        }
        Log.i(TAG, "save over: ${got.size} saved, ${failed.size} failed, $soFar B")
        progress.finish(label, allOk)
        DownloadSave.main.post {                               // host state and toasts on the main thread
            if (progress.dismissed) {                           // progress dismissed: the summary goes to a notification
                // When downloadDone returns true the toasts are skipped; otherwise the code falls
                // through to them.
                if (WikNotify.downloadDone(app, DownloadSave.noteTitle(items, got, failed), DownloadSave.noteText(got, many), DownloadSave.noteOpen(got, many))) return@post
            }
            // Not handed to a notification: each failure gets its own toast naming the file.
            failed.forEach { f -> Toast.makeText(app, tr(R.string.chat_download_failed_toast_format, f.name), Toast.LENGTH_SHORT).show() }
            // Unless quiet, a clean run ends with the saved-to-Downloads toast.
            if (allOk && !quiet) Toast.makeText(app, tr(R.string.chat_saved_to_downloads_toast_format, items[0].name), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * p must be assigned before run() touches progress, or this getter throws.
     */
    private val progress: DownloadProgress
        get() = p.element ?: throw UninitializedPropertyAccessException("lateinit property p has not been initialized")

    /**
     * Reading under the lock keeps the flag consistent with the commit check and with writes from
     * the cancelling thread.
     */
    private fun isCancelled() = synchronized(lock) { cancelled.element }

    companion object {
        private const val TAG = "WikDownload"
    }
}
