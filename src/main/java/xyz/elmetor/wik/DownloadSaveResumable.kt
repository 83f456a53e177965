/*
 * Downloads a file into a part file on disk through a retry loop that appends with HTTP Range
 * requests, then copies the finished part out through MediaSink and reports the outcome. Each pass
 * reads the part's length, asks for the rest, checks a 206 answer's Content-Range against that
 * length and the expected size, and streams into the part while updating the shared progress
 * object. The lock guards the cancelled and sealing flags, so a complete part is sealed only if no
 * cancel came first. Failures are retried with growing delays until more than eight attempts in a
 * row leave the part no longer; refusals, cancels and other errors each finish with their own
 * message, and the key always leaves the resuming map at the end.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import android.widget.Toast
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Saves a large file in resumable steps: the bytes go into [part] through
 * ranged requests with retries, then the whole is copied out through
 * [MediaSink] and the part is deleted.
 */
internal suspend fun downloadSaveResumable(
    part: File, lock: Any, size: Long, url: String,
    headers: Map<String, String>,
    client: okhttp3.OkHttpClient,
    call: java.util.concurrent.atomic.AtomicReference<okhttp3.Call?>,
    p: Ref.ObjectRef<DownloadProgress?>, app: Context?, name: String, mime: String,
    refusedMessage: (Int, String) -> String,
    key: String, cancelled: Ref.BooleanRef, sealing: Ref.BooleanRef,
) {
    // Logs a refusal and returns the message for it; a 404 drops the part.
    fun refusal(e: DownloadSave.Refused): String {
        Log.w("WikDownload", "resumable: refused ${e.code} ${e.error.take(32)}")
        if (e.code == 404) try { part.delete() } catch (_: Exception) {}
        return refusedMessage(e.code, e.error)
    }

    try {
        val folder = part.parentFile ?: throw java.io.IOException("no folder")
        if (!folder.exists() && !folder.mkdirs()) throw java.io.IOException("cannot make ${folder.name}")
        DownloadSave.prunePart(folder)

        // Failed attempts counted since the last one that grew the part.
        var misses = 0

        val total = size
        var ready = false
        while (true) {
            synchronized(lock) { if (cancelled.element) throw java.io.IOException("cancelled") }
            // The part's length on disk is the resume point; a missing part means starting from
            // zero.
            val have = Ref.LongRef().also { it.element = if (part.isFile) part.length() else 0L }
            if (have.element > total) {
                // A part longer than the file cannot be resumed.
                part.delete()
                have.element = 0L
            }
            if (have.element == total) {
                // Complete: mark it as sealing unless a cancel came first.
                synchronized(lock) {
                    if (cancelled.element) return@synchronized
                    sealing.element = true; ready = true
                }
                if (ready) break
                // The only way here is a cancel that beat sealing, so the outer catch sees the
                // flag set and keeps the part.
                throw java.io.IOException("cancelled")
            }
            try {
                val b = okhttp3.Request.Builder().url(url)
                headers.forEach { (k, v) -> b.header(k, v) }
                // With 1000 bytes held the header is "bytes=1000-"; an empty part asks for the
                // whole file.
                if (have.element > 0) b.header("Range", "bytes=${have.element}-")
                val c = client.newCall(b.build())
                call.set(c)
                // The call is published before this check, so a cancel arriving just after it can
                // still reach the call, and one arriving before stops it here ahead of execute.
                if (synchronized(lock) { cancelled.element }) c.cancel()
                c.execute().use { r ->
                    val body = r.body ?: throw java.io.IOException("no body")
                    val resuming = when (r.code) {
                        // A full answer ignores the held bytes, so the part is rewritten from the
                        // start, since append is off.
                        200 -> false
                        206 -> {
                            // The ranged answer must start where the part ends
                            // and describe a file of the expected size.
                            val range = r.header("Content-Range")
                            if (DownloadSave.rangeStart(range)
                                != have.element) throw java.io.IOException("range start")
                            if (DownloadSave.rangeTotal(range)
                                != total) {
                                part.delete()
                                throw java.io.IOException("range total")
                            }
                            true
                        }
                        416 -> {
                            // The part is dropped so the next pass asks for the whole file.
                            part.delete()
                            throw java.io.IOException("range past the end")
                        }
                        else -> throw DownloadSave.Refused(r.code, DownloadSave.errorOf(body.string()))
                    }
                    // Progress counts the whole file, for example 1000 held plus 500 read reports
                    // 1500 of the total.
                    val base = if (resuming) have.element else 0L
                    java.io.FileOutputStream(part, resuming).use { out ->
                        body.byteStream().use { inp ->
                            val buf = ByteArray(64 * 1024)
                            var got = base
                            while (true) {
                                if (synchronized(lock) { cancelled.element }) throw java.io.IOException("cancelled")
                                val n = inp.read(buf); if (n < 0) break
                                got += n
                                // Checked before writing, so bytes beyond the expected size never
                                // reach the part.
                                if (got > total) throw java.io.IOException("longer than its size")
                                out.write(buf, 0, n)
                                p.element!!.at(got, total)
                            }
                        }
                    }
                }
                val now = if (part.isFile) part.length() else 0L
                // A stream that ends cleanly but adds nothing still counts as a failed attempt.
                if (now <= have.element) {
                    throw java.io.IOException("no progress")
                }
                misses = 0
            } catch (e: java.io.IOException) {
                // A cancel ends the loop at once with no retry or backoff.
                if (synchronized(lock) { cancelled.element }) throw e
                val now = if (part.isFile) part.length() else 0L
                // An attempt that grew the part starts the count anew.
                val next = if (now > have.element) 1 else misses + 1
                Log.w(
                    "WikDownload",
                    "resumable: attempt ended at $now of $total (${e.javaClass.simpleName}) miss=$next"
                )
                // The ninth straight miss gives up and reaches the general failure handler.
                if (next > 8) throw e
                p.element!!.note(tr(R.string.download_waiting_label))
                misses = next
                // Linear backoff between attempts.
                kotlinx.coroutines.delay(3000L * misses)
            }
        }

        val app2 = app!!
        // The part is deleted only after the copy returns; if copyIn throws, it stays on disk and
        // the failure branch reports it.
        val uri = MediaSink.copyIn(app2, part, name, mime) { true }
        part.delete()
        Log.i("WikDownload", "resumable: saved $total B")
        p.element!!.finish(tr(R.string.download_saved_format, name), true)
        DownloadSave.main.post {
            // A dismissed bar gets a notification instead; the toast is the fallback.
            val now = p.element!!
            if (now.dismissed && WikNotify.downloadDone(app2,
                    tr(R.string.download_note_saved_format, name),
                    tr(R.string.download_note_open_file_label),
                    DownloadSave.viewChooser(uri, mime),
                ))
                return@post
            Toast.makeText(
                app2, tr(R.string.chat_saved_to_downloads_toast_format, name), Toast.LENGTH_SHORT,
            ).show()
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being caught below as an
        // ordinary failure.
        throw e
    } catch (e: DownloadSave.Refused) {
        val t = refusal(e)
        p.element!!.finish(t, false)
        DownloadSave.toast(app!!, t)
    } catch (e: Exception) {
        // A cancel closes the progress rather than finishing it, which tells it apart from a
        // failure.
        if (synchronized(lock) { cancelled.element }) {
            // A cancelled save keeps its part for the next attempt.
            Log.i("WikDownload", "resumable: cancelled at ${
                if (part.isFile) part.length() else 0L} of $size -- the part stays for the next tap")
            p.element!!.close()
            DownloadSave.toast(app!!, tr(R.string.download_cancelled_toast))
        } else {
            Log.w("WikDownload", "resumable: failed ${e.javaClass.simpleName} ${e.message}")
            val failedText = tr(R.string.chat_download_failed_toast_format, name)
            p.element!!.finish(failedText, false)
            DownloadSave.toast(app!!, failedText)
        }
    } finally {
        // Runs on every exit, including cancellation, so the same key can start a new save.
        DownloadSave.resuming.remove(key)
    }
}
