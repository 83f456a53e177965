/*
 * Manages one voice-note capture from start to handover. start() refuses during a call, sweeps
 * stale notes, picks a free name and starts a MediaRecorder. stop() ends the capture and decides
 * whether the file is kept, take() hands the kept file over, and cancel() throws everything away.
 * Three routes end a capture early: the duration cap, the recording callback and poll(). Each
 * posts to the main looper and checks that the recorder is still the current one before tearing
 * down. rec non-null means capturing, file non-null means a take is held, and only stopEngine()
 * clears rec and freezes the length.
 */
package xyz.elmetor.wik

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.File

/**
 * Records one voice note.
 *
 * The take is AAC in an MPEG-4 container ([MIME], `.m4a`), mono, from the microphone.
 *
 * The length is capped through [MediaRecorder.setMaxDuration]: when the take reaches [MAX_MS]
 * the engine tells us, the capture ends and the take is kept. When the platform silences the
 * capture (a call taking the microphone), the capture ends as well and the take is held until
 * it is stopped or cancelled.
 */
class VoiceRecorder(private val ctx: Context) {

    companion object {
        const val TAG = "WikVoice"

        const val MIME = "audio/mp4"

        /** The longest take; the engine stops at this cap. */
        const val MAX_MS = 600_000L

        /** Takes shorter than this are dropped. */
        const val MIN_MS = 1_000L

        private const val DIR = "voice"

        /** A note older than this is swept when the next take begins. */
        private const val KEEP_MS = 60 * 60 * 1000L

        private const val SAMPLE_RATE = 44100
        private const val BIT_RATE = 64_000

        /** The highest suffix tried when looking for a free file name. */
        private const val NAME_TRIES = 99

        /**
         * Sits under the app cache directory, which the platform may clear on its own; prune()
         * also sweeps it at every start.
         */
        fun dirIn(ctx: Context): File = File(ctx.cacheDir, DIR)
    }

    /**
     * OK means running or held; TOO_SHORT means under MIN_MS; FAILED means refused, engine error
     * or empty file; NOTHING means stop() had no file; IN_CALL means refused at start; SILENCED
     * means cut by the platform before MIN_MS.
     */
    enum class Reason { OK, TOO_SHORT, FAILED, NOTHING, IN_CALL, SILENCED }

    private val main = Handler(Looper.getMainLooper())

    /**
     * stopEngine() nulls this before stopping, so the identity check rec === r in callbacks tells
     * a stale report from the current take.
     */
    private var rec: MediaRecorder? = null
    private var watcher: AudioManager.AudioRecordingCallback? = null
    /**
     * Set at start and cleared by stopEngine(), so silenced() must read it before stopping the
     * engine.
     */
    private var silencedHandler: ((Long) -> Unit)? = null

    private var file: File? = null
    /**
     * Taken from elapsedRealtime, so wall-clock changes do not distort lengths; 0 whenever no
     * engine runs.
     */
    private var startedAt = 0L
    private var lastMs = 0L

    /** Where the take was cut, or -1 if it was never cut. */
    private var silencedAtMs = -1L

    /**
     * Holds the result of the last r.stop(), so a stop() after a cap or silence still learns
     * whether that earlier engine stop worked.
     */
    private var engineOk = true

    /**
     * Milliseconds since the take began while recording; once the engine has stopped, the
     * length the take reached.
     */
    fun elapsedMs(): Long = if (rec != null && startedAt > 0L) {
        // For example, startedAt 10_000 and a clock of 12_500 give 2_500 ms.
        SystemClock.elapsedRealtime() - startedAt
    } else {
        lastMs
    }

    val isRecording: Boolean get() = rec != null

    /**
     * Starts a take. A telephony call refuses it up front, and so does a platform that
     * silences the recorder at its very start.
     *
     * [onCap] runs once the take reaches [MAX_MS] and the engine has been stopped.
     * [onSilenced] is told the elapsed milliseconds when the platform silences the take; the
     * engine is stopped and the take is held.
     */
    fun start(onCap: () -> Unit, onSilenced: (Long) -> Unit): Reason {
        // A second start leaves the running take untouched.
        if (rec != null) {
            Log.w(TAG, "start: already recording, ignored")
            return Reason.FAILED
        }
        val mode = WikAudio.callMode(ctx)
        if (WikAudio.isCallMode(mode)) {
            Log.i(TAG, "refused: in call mode=${WikAudio.modeName(mode)}")
            return Reason.IN_CALL
        }
        // A non-normal mode that WikAudio does not count as a call is only logged; the silence
        // check right after start and the watch decide instead.
        if (mode != AudioManager.MODE_NORMAL) {
            Log.i(TAG, "start: mode=${WikAudio.modeName(mode)} -- not a telephony call, recording; the silence watch decides")
        }
        // rec is null here, so this only deletes a take still held from before and resets lastMs
        // and silencedAtMs.
        cancel()

        val dir = dirIn(ctx)
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "start: cannot make ${dir.absolutePath}")
            return Reason.FAILED
        }
        prune(dir)
        val out = freeName(dir) ?: return Reason.FAILED

        // The Context constructor exists from API 31; older releases use the no-argument one.
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        // MediaRecorder requires this order: source, then format, then encoder settings and
        // output, then prepare, then start. Reordering makes the calls throw.
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1)
            r.setAudioEncodingBitRate(BIT_RATE)
            r.setAudioSamplingRate(SAMPLE_RATE)
            r.setMaxDuration(MAX_MS.toInt())
            r.setOutputFile(out)
            r.setOnInfoListener { _, what, _ ->
                // The cap ends the capture; the take itself is kept.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    Log.i(TAG, "cap reached at $MAX_MS ms -- stopping, then waiting for SEND or CANCEL")
                    // Posting runs the teardown on the main looper. The identity check drops a cap
                    // that arrives after stop or cancel has already released r.
                    main.post {
                        if (rec !== r) {
                            Log.i(TAG, "cap for a take that already ended -- ignored")
                            return@post
                        }
                        stopEngine()
                        onCap()
                    }
                }
            }
            r.prepare()
            r.start()
        } catch (e: Exception) {
            Log.w(TAG, "start refused: $e")
            try { r.release() } catch (e2: Exception) { Log.w(TAG, "start: release after failure: $e2") }
            deleteQuietly(out)
            return Reason.FAILED
        }

        rec = r
        file = out
        startedAt = SystemClock.elapsedRealtime()
        lastMs = 0L
        silencedAtMs = -1L
        engineOk = true
        silencedHandler = onSilenced
        // Registered after rec is set, because the callback compares rec === r.
        watch(r)

        // A take the platform silences right at its start is refused as a call.
        if (silencedNow(r)) {
            val now = WikAudio.callMode(ctx)
            Log.i(TAG, "refused: in call mode=${WikAudio.modeName(now)} -- the platform silenced the take at its start")
            cancel()
            return Reason.IN_CALL
        }
        Log.i(TAG, "recording into ${out.name}")
        return Reason.OK
    }

    /** Ends the take and holds the file. */
    fun stop(): Reason {
        // Read before stopEngine() so it is the live length; after a cap or silence it is the
        // frozen lastMs.
        val e = elapsedMs()
        val engineStopped = stopEngine()
        val f = file
        if (f == null) {
            Log.w(TAG, "stop: nothing was being recorded")
            return Reason.NOTHING
        }
        // A take silenced before it reached the floor is reported as silenced, not as too short.
        val hurt = silencedAtMs
        if (hurt >= 0 && e < MIN_MS) {
            Log.i(TAG, "stop: silenced at $hurt ms, under the $MIN_MS ms floor, dropping ${f.name}")
            file = null
            deleteQuietly(f)
            return Reason.SILENCED
        }
        // False when r.stop() threw, now or during an earlier cap or silence, as kept in engineOk.
        if (!engineStopped) {
            Log.w(TAG, "stop: the engine refused to stop, dropping ${f.name}")
            file = null
            deleteQuietly(f)
            return Reason.FAILED
        }
        if (!f.exists() || f.length() == 0L) {
            Log.w(TAG, "stop: ${f.name} is empty")
            file = null
            deleteQuietly(f)
            return Reason.FAILED
        }
        // e = 700 gives TOO_SHORT; a length of exactly 0 skips this floor.
        if (e > 0 && e < MIN_MS) {
            Log.i(TAG, "stop: $e ms is under the $MIN_MS ms floor, dropping ${f.name}")
            file = null
            deleteQuietly(f)
            return Reason.TOO_SHORT
        }
        // file stays set, so the take is held until take() or cancel().
        Log.i(TAG, "stopped ${f.name} -- ${f.length()} B, $e ms${if (hurt >= 0) ", cut by a call at $hurt ms" else ""}, held for POST")
        return Reason.OK
    }

    /** Hands over the held file and stops tracking it. */
    fun take(): File? {
        val f = file ?: run {
            Log.w(TAG, "take: nothing is held")
            return null
        }
        // Once handed over the caller owns the file: a later cancel() no longer sees it, and a
        // second take() returns null.
        file = null
        Log.i(TAG, "handed over ${f.name}")
        return f
    }

    /** Throws away anything recorded or held. */
    fun cancel() {
        // file is cleared first, and lastMs is reset after stopEngine() froze it, so elapsedMs()
        // reads 0 afterwards.
        val f = file
        file = null
        stopEngine()
        lastMs = 0L
        silencedAtMs = -1L
        if (f != null) {
            Log.i(TAG, "cancelled ${f.name}")
            deleteQuietly(f)
        }
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Stops and releases the engine. Only the capture ends; the held file stays.
     *
     * Returns whether the engine stopped cleanly. With no engine running it returns the
     * result of the last stop, kept in [engineOk].
     */
    private fun stopEngine(): Boolean {
        // Already stopped: repeat calls from stop(), cancel() or silenced() stay harmless and
        // report the earlier result.
        val r = rec ?: return engineOk
        // Cleared before the engine stops, so any callback posted meanwhile sees rec !== r and
        // returns.
        rec = null
        // Freezes the take length that elapsedMs() reports from now on.
        if (startedAt > 0L) lastMs = SystemClock.elapsedRealtime() - startedAt
        startedAt = 0L
        watcher?.let {
            try { r.unregisterAudioRecordingCallback(it) } catch (e: Exception) { Log.w(TAG, "unwatch: $e") }
        }
        watcher = null
        silencedHandler = null
        val ok = try {
            r.stop()
            true
        } catch (e: Exception) {
            // RuntimeException: the take was under the engine's floor, or never started.
            Log.w(TAG, "stop refused (too short, or never started): $e")
            false
        }
        // Release runs even when stop threw, so the native recorder is always freed.
        try { r.release() } catch (e: Exception) { Log.w(TAG, "release: $e") }
        engineOk = ok
        return ok
    }

    /**
     * The silence check the ticker makes, backing up the recording callback: a call mode or a
     * recorder the platform holds silent ends the capture and holds the take.
     */
    fun poll() {
        // The mode is checked first, so a call mode ends the capture even before the platform
        // marks this recorder silenced. The "mode" and "poll" labels only show up in the log.
        val r = rec ?: return
        val by = when {
            WikAudio.isCallMode(WikAudio.callMode(ctx)) -> "mode"
            silencedNow(r) -> "poll"
            else -> return
        }
        main.post { silenced(r, by) }
    }

    private fun watch(r: MediaRecorder) {
        val w = object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
                // This fires for device-wide recording changes on the main executor, and only this
                // recorder's silenced flag is acted on.
                if (rec === r && silencedNow(r)) main.post { silenced(r, "callback") }
            }
        }
        try {
            // If registration throws, watcher stays null and stopEngine() skips unregistering.
            r.registerAudioRecordingCallback(ctx.mainExecutor, w)
            watcher = w
        } catch (e: Exception) {
            Log.w(TAG, "silence watch unavailable -- poll() from the ticker is the only check: $e")
        }
    }

    /** Whether Android is holding this recorder silent right now. */
    private fun silencedNow(r: MediaRecorder): Boolean {
        val c = try {
            // A null configuration, or a failed query, counts as not silenced.
            r.activeRecordingConfiguration
        } catch (e: Exception) {
            Log.w(TAG, "active recording configuration: $e")
            null
        }
        return c != null && c.isClientSilenced
    }

    private fun silenced(r: MediaRecorder, by: String) {
        if (rec !== r) {
            Log.i(TAG, "silence reported by $by for a take that already ended -- ignored")
            return
        }
        // silencedAtMs is set before stopEngine() so stop() can report SILENCED. The handler's
        // exception is caught so the held take survives it.
        val ms = elapsedMs()
        val handler = silencedHandler
        Log.w(TAG, "silenced at $ms ms by=$by mode=${WikAudio.modeName(WikAudio.callMode(ctx))} -- the take stops here and is held for review")
        silencedAtMs = ms
        stopEngine()
        if (handler == null) {
            Log.w(TAG, "silenced: nobody to tell -- the take stays held until stop or cancel")
            return
        }
        try {
            handler.invoke(ms)
        } catch (e: Exception) {
            Log.w(TAG, "the silence handler threw: $e")
        }
    }

    /**
     * voice_<stamp>.m4a, then voice_<stamp>_2.m4a and on up to [NAME_TRIES]; null once every
     * one of those names is taken.
     */
    private fun freeName(dir: File): File? {
        // The stamp is built once, so every suffix shares it. If voice_S.m4a and voice_S_2.m4a
        // exist, the result is voice_S_3.m4a; the last name tried is voice_S_99.m4a.
        val stamp = "voice_" + FileNames.stamp(0L)
        var f = File(dir, "${stamp}.m4a")
        var n = 2
        while (f.exists() && n <= NAME_TRIES) {
            f = File(dir, "${stamp}_$n.m4a")
            n++
        }
        if (f.exists()) {
            Log.w(TAG, "start: no free name left for $stamp")
            return null
        }
        return f
    }

    private fun deleteQuietly(f: File) {
        try {
            // A missing file counts as deleted. A false from delete() or an exception ends in the
            // warning below.
            if (!f.exists() || f.delete()) return
        } catch (e: Exception) {
            Log.w(TAG, "delete ${f.name}: $e")
        }
        Log.w(TAG, "could not delete ${f.absolutePath}")
    }

    private fun prune(dir: File) {
        // Compared against lastModified on the wall clock: a note 90 minutes old is deleted, a
        // 30-minute one stays, and directories are skipped.
        val now = System.currentTimeMillis()
        var n = 0
        val files = try {
            // listFiles() returns null on an I/O error, and then nothing is swept.
            dir.listFiles()
        } catch (e: Exception) {
            Log.w(TAG, "prune: cannot list ${dir.absolutePath}: $e")
            null
        }
        files?.forEach { f ->
            if (f.isFile && now - f.lastModified() >= KEEP_MS) {
                val deleted = try {
                    f.delete()
                } catch (e: Exception) {
                    Log.w(TAG, "prune: ${f.name}: $e")
                    false
                }
                if (deleted) n++
            }
        }
        if (n > 0) Log.i(TAG, "pruned $n old recording(s)")
    }
}
