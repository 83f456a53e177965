/*
 * Cuts a time region out of an audio file with a media3 Transformer export to AAC in an .m4a, then
 * keeps the result as a ringtone file. probe reports a file's true duration and type, or why it
 * was refused. cut holds a single Mutex for the whole job: it checks the requested region against
 * limits(), runs exportOnce on the main looper into a uniquely named temp file, measures that
 * output with measure, checks it against the limits again, and moves it into place. The temp
 * output is deleted on every path out of cut.
 */
package xyz.elmetor.wik

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Clock
import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultAssetLoaderFactory
import androidx.media3.transformer.DefaultDecoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.InAppMp4Muxer
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cuts a region out of the chosen audio file and keeps it as the
 * custom ringtone file.  The served clip limits (ringMinMs/ringMaxMs,
 * with a baked pair as fallback) gate the cut and are checked again
 * against the measured OUTPUT before it is kept.
 *
 * Engine: androidx.media3 Transformer re-encoding to AAC in an .m4a.
 *
 * Exactly ONE export in flight: an in-process Mutex serves it.
 */
object RingTrim {
    private const val TAG = "WikRing"

    // The served limits, or the baked pair when they are not min < max.
    fun limits(): Pair<Int, Int> {
        val ringMinMs = ConfigSets.Limits.ringMinMs
        val ringMaxMs = ConfigSets.Limits.ringMaxMs
        // The range 1..<ringMaxMs requires min ≥ 1 and min < max. For example, 5000/40000 is used
        // as served, while 0/30000 or 30000/30000 fall back to the baked 4000..30000.
        if (ringMinMs in 1..<ringMaxMs) return ringMinMs to ringMaxMs
        Log.w(TAG, "served ring limits $ringMinMs..$ringMaxMs are not min < max -- the baked pair is used")
        return 4000 to 30000
    }

    // A detached scope with its own supervisor job on the IO dispatcher.
    val work = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The lock is held across the whole cut, including the export, so a second cut suspends until
     * the first one returns.
     */
    private val gate = Mutex()

    sealed class Probe {
        // mime is the resolver's type and may be empty.
        class Ok(val durationMs: Int, val mime: String) : Probe()

        class NotAudio(val mime: String) : Probe()

        class Unreadable(val why: String) : Probe()
    }

    sealed class Outcome {
        /**
         * durationMs is the measured output duration, and bytes is the length of the kept file.
         */
        class Done(val durationMs: Int, val bytes: Long) : Outcome()

        class Failed(val why: String) : Outcome()
    }

    /** True duration + type of the chosen file. */
    fun probe(ctx: Context, uri: Uri): Probe {
        val app = ctx.applicationContext
        // Only a KNOWN non-audio type is refused up front; an UNKNOWN
        // type goes on to the retriever.
        val mime = (try { app.contentResolver.getType(uri) } catch (e: Exception) { null }).orEmpty()
        // The HAS_AUDIO flag proves an audio TRACK, not that it
        // re-encodes.
        if (mime.startsWith("image/") || mime.startsWith("text/")) {
            Log.i(TAG, "trim probe refused: not audio ($mime)")
            return Probe.NotAudio(mime)
        }
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(app, uri)
            // Anything other than exactly "yes" is refused, including a missing key (null).
            if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != "yes") {
                Log.i(TAG, "trim probe refused: no audio track ($mime)")
                // An empty type is reported as "?" so the refusal still names something.
                return Probe.NotAudio(mime.ifEmpty { "?" })
            }
            // A missing or unparseable duration becomes 0, which the next check reports as
            // Unreadable.
            val durationMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // The upper bound means the toInt below cannot wrap.
            if (durationMs <= 0L || durationMs > Int.MAX_VALUE.toLong())
                return Probe.Unreadable("duration $durationMs")
            Log.i(TAG, "trim probe mime=$mime duration=$durationMs ms")
            Probe.Ok(durationMs.toInt(), mime)
        } catch (e: Exception) {
            Log.w(TAG, "trim probe failed: $e")
            Probe.Unreadable(e.javaClass.simpleName)
        } finally {
            // release failures are logged and swallowed, so they never replace the probe's result.
            try { mmr.release() } catch (e: Exception) { Log.w(TAG, "retriever release: $e") }
        }
    }

    /**
     * Cuts [fromMs]..[toMs] out of [uri], checks the measured output
     * against the limits and keeps it at [keepTo] (the custom ringtone
     * file when null); suspends until the export finishes or fails.
     */
    suspend fun cut(
        ctx: Context,
        uri: Uri,
        inFileMs: Int,
        fromMs: Int,
        toMs: Int,
        keepTo: File? = null,
    ): Outcome =
        // ONE export at a time: the Mutex is the single gate.
        gate.withLock {
        val app = ctx.applicationContext
        val (minMs, maxMs) = limits()
        // Example with limits 4000..30000: the region 1000..4500 gives 3500, which is below min,
        // so cut throws. A toMs before fromMs gives a negative value and also throws. The
        // exception propagates out of cut, and withLock still releases the gate.
        val wantedMs = toMs - fromMs
        if (fromMs < 0 || wantedMs < minMs || wantedMs > maxMs)
            throw IllegalArgumentException("region $fromMs..$toMs")

        VideoCompress.sweep(app)
        // A null temp dir ends the cut before any export or file is created.
        val dir = VideoCompress.tempDir(app)
            ?: return Outcome.Failed("cannot create the temp dir")
        // A distinct name per export: wall-clock ms plus elapsed nanos.
        val out = File(dir, "r" + System.currentTimeMillis() +
            "_" + SystemClock.elapsedRealtimeNanos() + ".m4a")
        val exportStart = SystemClock.elapsedRealtime()
        // The temp output is deleted on every path out.
        try {
            // The Transformer is built with the main looper, so the export runs under Main.
            // Cancelling the caller reaches exportOnce's cancellation handler, which stops the
            // export.
            val export = withContext(Dispatchers.Main) {
                exportOnce(app, uri, fromMs, toMs, out)
            }
            val elapsedMs = SystemClock.elapsedRealtime() - exportStart

            when {
                // exportOnce sets result to null exactly on its error paths, and error then holds
                // the message.
                export.result == null -> {
                    Log.w(TAG, "trim FAILED after $elapsedMs ms: ${export.error}")
                    Outcome.Failed(export.error ?: "unknown")
                }

                else -> {
                    // A failed measure yields 0. That value fails the lower bound whenever minMs
                    // is above 250, and otherwise only the outBytes test can refuse it.
                    val outMs = measure(out)
                    val outBytes = out.length()
                    Log.i(TAG, "trim region=$fromMs-$toMs ms (in-file $inFileMs) -> out $outMs ms," +
                        " $outBytes B, $elapsedMs ms")
                    when {
                        // Example with 4000..30000: 3800 ms and 30200 ms pass, while 3700 ms or
                        // 30300 ms are refused.
                        outMs < minMs - 250 || outMs > maxMs + 250 || outBytes <= 0 -> {
                            // Gate-check on the MEASURED output, with
                            // 250 ms of slack for export rounding.
                            Log.w(TAG, "trim REFUSED: out $outMs ms is outside $minMs..$maxMs -- deleted")
                            Outcome.Failed("out of range $outMs")
                        }

                        else -> {
                            // With no keepTo, the file comes from Ringtones.customFile.
                            val target = keepTo ?: Ringtones.customFile(app)
                            val parent = target.parentFile
                            when {
                                parent == null || !(parent.isDirectory || parent.mkdirs()) ->
                                    Outcome.Failed("cannot create $parent")

                                // The old target is deleted before anything is written. If that
                                // delete fails, the old file stays and nothing new is kept.
                                target.exists() && !target.delete() ->
                                    Outcome.Failed("cannot replace the old custom file")

                                else -> {
                                    // Rename first; copy when the rename is refused.
                                    if (!out.renameTo(target)) {
                                        try {
                                            out.copyTo(target, overwrite = true)
                                        } catch (e: Exception) {
                                            Log.w(TAG, "trim could not keep its output: $e")
                                            if (target.exists() && !target.delete())
                                                Log.w(TAG, "could not delete $target")
                                            // This returns from the withLock lambda, so the
                                            // finally block still removes the temp output.
                                            return@withLock Outcome.Failed("cannot write the custom file")
                                        }
                                    }
                                    // The size is read from target after the move or copy.
                                    Outcome.Done(outMs, target.length())
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // After a successful rename, out no longer exists, so only a leftover temp file is
            // deleted here.
            if (out.exists() && !out.delete()) Log.w(TAG, "could not delete $out")
        }
        }

    /** The exported file's own declared duration, for the gate-check. */
    private fun measure(f: File): Int {
        // measure returns 0 when the duration key is missing or unparseable, or when any retriever
        // call throws.
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(f.absolutePath)
            (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L).toInt()
        } catch (e: Exception) {
            Log.w(TAG, "trim measure failed: $e")
            0
        } finally {
            try { mmr.release() } catch (e: Exception) { Log.w(TAG, "retriever release: $e") }
        }
    }

    /**
     * onCompleted fills result, while onError and start failures fill only error.
     */
    private class Export(val result: ExportResult?, val error: String?)

    // Every Transformer touch stays on the main looper; the progress
    // poller stops with the export.
    private suspend fun exportOnce(
        ctx: Context, uri: Uri, startMs: Int, endMs: Int, out: File,
    ): Export =
        suspendCancellableCoroutine { cont ->
            val handler = Handler(Looper.getMainLooper())
            /**
             * null means no export is running. The poller and the cancellation handler both read
             * it.
             */
            var transformer: Transformer? = null
            val progress = ProgressHolder()
            var lastPct = -1
            val poll = object : Runnable {
                override fun run() {
                    // Once transformer is cleared, run returns without re-posting, which ends the
                    // polling loop.
                    val t = transformer ?: return
                    // A progress line is logged only when the percentage changes; otherwise the
                    // poll just re-posts itself every 500 ms.
                    if (t.getProgress(progress) == Transformer.PROGRESS_STATE_AVAILABLE &&
                        progress.progress != lastPct
                    ) {
                        lastPct = progress.progress
                        Log.i(TAG, "trim progress $lastPct %")
                    }
                    handler.postDelayed(this, 500)
                }
            }
            val listener = object : Transformer.Listener {
                override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                    handler.removeCallbacks(poll)
                    transformer = null
                    // The isActive guard keeps a callback that arrives after cancellation from
                    // resuming the continuation a second time.
                    if (cont.isActive) cont.resume(Export(exportResult, null))
                }

                override fun onError(
                    composition: Composition,
                    exportResult: ExportResult,
                    exportException: ExportException,
                ) {
                    // Polling stops before resuming, so no progress line follows an error.
                    handler.removeCallbacks(poll)
                    transformer = null
                    if (cont.isActive)
                        cont.resume(
                            Export(
                                null, "${ExportException.getErrorCodeName(exportException.errorCode)}: " +
                                (exportException.message ?: "no message"),
                            ),
                        )
                }
            }
            /**
             * invokeOnCancellation may run on any thread, so the Transformer cancel and the file
             * delete are posted to the main looper.
             */
            cont.invokeOnCancellation {
                // Stop the export AND delete the partial output, on the
                // looper the Transformer was built on.
                handler.post {
                    handler.removeCallbacks(poll)
                    val t = transformer
                    transformer = null
                    if (t != null) {
                        Log.i(TAG, "trim CANCELLED: the export stops")
                        t.cancel()
                    }
                    if (out.exists() && !out.delete())
                        Log.w(TAG, "could not delete $out")
                }
            }
            try {
                // If building the custom asset loader throws, the builder keeps its default asset
                // loader and the export still proceeds.
                val builder = Transformer.Builder(ctx)
                // Constant-bitrate seeking for the extractors behind the
                // asset loader.
                try {
                    builder.setAssetLoaderFactory(
                        DefaultAssetLoaderFactory(
                            ctx,
                            DefaultDecoderFactory.Builder(ctx).build(),
                            Clock.DEFAULT,
                            DefaultMediaSourceFactory(
                                ctx,
                                DefaultExtractorsFactory()
                                    .setConstantBitrateSeekingEnabled(true),
                            ),
                            DataSourceBitmapLoader(ctx),
                        ),
                    )
                } catch (e: Exception) {
                    // Fall back to the default asset loader.
                    Log.w(TAG, "trim: constant-bitrate seeking not set ($e) -- the default asset loader is used")
                }
                // Audio is re-encoded to AAC and written by InAppMp4Muxer. Listener callbacks
                // arrive on the main looper.
                val newTransformer = builder.setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .setMuxerFactory(InAppMp4Muxer.Factory())
                    .setLooper(Looper.getMainLooper()).addListener(listener).build()
                // startMs and endMs come straight from cut's fromMs and toMs, and the clip bounds
                // the export to that region.
                val item = MediaItem.Builder().setUri(uri)
                    .setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(startMs.toLong())
                            .setEndPositionMs(endMs.toLong()).build(),
                    ).build()
                // transformer is set before start, so the poller and the cancellation handler can
                // already reach this export.
                transformer = newTransformer
                // setRemoveVideo(true) drops any video track, so only audio reaches the output
                // file.
                newTransformer.start(
                    Composition.Builder(
                        EditedMediaItemSequence.Builder(
                            listOf(EditedMediaItem.Builder(item).setRemoveVideo(true).build()),
                        ).build(),
                    ).build(),
                    out.absolutePath,
                )
                // The first progress check runs 500 ms after start.
                handler.postDelayed(poll, 500)
            } catch (e: Exception) {
                transformer = null
                if (cont.isActive) cont.resume(Export(null, e.toString()))
            }
        }
}
