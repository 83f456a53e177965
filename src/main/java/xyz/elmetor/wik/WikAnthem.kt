package xyz.elmetor.wik

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * The room's anthem: fetched per room, played once per visit, and replayable from the room's
 * options.
 *
 * One MediaPlayer and one cache dir under `cacheDir`.
 *
 * ## One in-flight fetch
 *
 * [generation] ties every fetch to the begin that started it; every stop bumps it, so a fetch
 * or an answer from an older generation is dropped.
 */
object WikAnthem : VolumeControl.Follower {

    const val TAG = "WikAnthem"
    private const val CLAIM = "anthem"
    private const val TEMP_PREFIX = "upload_"

    /** Age after which a leftover upload temp is swept. */
    private const val TEMP_STALE_MS = 60 * 60 * 1000L

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
            Log.e(TAG, "a fetch or an upload threw: $e")
        },
    )

    /** Bounded connect, read and write timeouts; the fetch body is capped where it is read. */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(WikWrites.interceptor)
            .connectTimeout(5L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .build()
    }

    /** Identifies this object to [WikAudio] as the holder of the focus claim. */
    private val owner = Any()

    /** What started the current anthem. */
    private enum class Source { VISIT, REPLAY }

    /** The one player. */
    private var player: MediaPlayer? = null

    /** Path of the file the player has open; [prune] and [fetch] leave it in place. */
    @Volatile private var playingPath: String? = null

    private var job: Job? = null
    @Volatile private var call: Call? = null

    @Volatile private var appCtx: Context? = null
    private var followed = false
    private var sounding = false

    /** What started the current player, or null while nothing did. */
    private var mode: Source? = null

    /** The room the current anthem belongs to. */
    private var room = ""

    /** Visit keys that already had their one attempt. */
    private val played = HashSet<String>()

    private val main = Handler(Looper.getMainLooper())

    interface Listener { fun onAnthem(playing: Boolean, visit: Boolean, why: String) }

    private val listeners = ArrayList<Listener>()

    fun listen(l: Listener) { if (l !in listeners) listeners.add(l) }
    fun unlisten(l: Listener) { listeners.remove(l) }

    /** Whether the visit's anthem is sounding now -- what lets the tap stop it. */
    fun isVisitPlaying(): Boolean = sounding && mode == Source.VISIT
    /** Stops a sounding visit anthem; ignored otherwise, a replay included. */
    fun stopTapped() {
        if (!isVisitPlaying()) { Log.i(TAG, "tap ignored -- nothing sounding"); return }
        Log.i(TAG, "tap stopped room=${room.take(8)}")
        stop("tapped")
    }

    private fun tell(playing: Boolean, visit: Boolean, why: String) {
        for (l in ArrayList(listeners)) {
            try {
                l.onAnthem(playing, visit, why)
            } catch (e: Exception) {
                Log.w(TAG, "a listener threw: $e")
            }
        }
    }

    // ── entry ────────────────────────────────────────────────────────────────

    /**
     * A room was entered. The caller passes the origin to fetch from, the origin that scopes
     * the mute, and the server's room id.
     */
    fun enter(
        ctx: Context, visitKey: String, fetchOrigin: String, muteOrigin: String, serverRoomId: String,
    ) {
        if (visitKey.isBlank()) return
        // Checked before anything is marked.
        if (visitKey in played) {
            Log.i(TAG, "skip why=visit_played visit=${visitKey.take(8)}")
            return
        }
        val app = ctx.applicationContext
        if (serverRoomId.isBlank() || fetchOrigin.isBlank()) {
            Log.i(TAG, "skip why=no_room visit=${visitKey.take(8)}")
            return
        }
        // One attempt per visit, marked before the gates below.
        played.add(visitKey)
        if (!WikFeatures.isOn("anthem", fetchOrigin)) {
            Log.i(TAG, "skip why=flag_off host=${RoomRegistry.hostOf(fetchOrigin)}"); return
        }
        if (DisplayPrefs.getAnthemMuted(app, muteOrigin, serverRoomId)) {
            Log.i(TAG, "skip why=muted room=${serverRoomId.take(8)}"); return
        }
        // Silence from the volume does not spend the visit: unmarked, a later entry can play.
        if (!audibleNow(app)) {
            played.remove(visitKey)
            Log.i(TAG, "skip why=volume_zero room=${serverRoomId.take(8)} -- unmarked")
            return
        }
        Log.i(TAG, "enter visit=${visitKey.take(8)} room=${serverRoomId.take(8)}")
        begin(app, fetchOrigin, serverRoomId, Source.VISIT, say = null, visitKey = visitKey)
    }

    /**
     * The replay from the room's options. Not marked played and not gated by the flag or the
     * mute; [say] gets a message when nothing plays.
     */
    fun replay(ctx: Context, origin: String, serverRoomId: String, say: (String) -> Unit) {
        if (serverRoomId.isBlank() || origin.isBlank()) return
        val app = ctx.applicationContext
        // The one gate a replay keeps: a volume at which nothing would be heard.
        if (!audibleNow(app)) {
            Log.i(TAG, "replay skipped why=volume_zero room=${serverRoomId.take(8)}"); return
        }
        Log.i(TAG, "replay room=${serverRoomId.take(8)}")
        begin(ctx.applicationContext, origin, serverRoomId, Source.REPLAY, say, null)
    }

    /** Stops the anthem only if a replay started it; a visit's anthem is left alone. */
    fun stopReplay(why: String) {
        if (mode == Source.REPLAY) stop(why)
    }

    // ── mute ─────────────────────────────────────────────────────────────────

    /** Stores the mute; muting the room whose anthem is current stops it. */
    fun setMuted(ctx: Context, origin: String, serverRoomId: String, muted: Boolean) {
        val app = ctx.applicationContext
        DisplayPrefs.setAnthemMuted(app, origin, serverRoomId, muted)
        Log.i(TAG, "mute room=${serverRoomId.take(8)} muted=$muted")
        if (muted && room == serverRoomId) stop("muted")
    }

    // ── The ceilings ─────────────────────────────────────────────────────────

    /** Stores the anthem volume and applies it to a running player. */
    fun setVolume(ctx: Context, percent: Int) {
        val app = ctx.applicationContext
        DisplayPrefs.setAnthemVolume(app, percent)
        player?.let { applyVolume(app, it) }
    }

    /** Whether the anthem would be heard at the current app and anthem volumes. */
    private fun audibleNow(app: Context): Boolean = Gain.audible(
        appGain = VolumeControl.gain(app),
        anthemPercent = DisplayPrefs.getAnthemVolume(app),
    )

    // ── One writer ───────────────────────────────────────────────────────────

    private fun begin(
        app: Context, origin: String, serverRoomId: String,
        source: Source, say: ((String) -> Unit)?,
        visitKey: String?,
    ) {
        // Supersedes whatever was in flight.
        stop("next")
        val gen = generation
        mode = source; room = serverRoomId
        job = scope.launch {
            val got = try {
                fetch(app, origin, serverRoomId, gen)
            } catch (e: Exception) {
                Got.Failed("${e.javaClass.simpleName}: ${e.message}")
            }
            main.post {
                // A stop since this fetch began makes its answer stale.
                if (gen != generation) {
                    Log.i(TAG, "fetch answered after a stop -- dropped room=${serverRoomId.take(8)}")
                    return@post
                }
                when (got) {
                    is Got.Ready -> {
                        // The volume may have moved during the fetch, so it is checked again;
                        // silence gives the visit back.
                        if (audibleNow(app)) start(app, got, serverRoomId, source, say)
                        else {
                            mode = null
                            visitKey?.let { k -> played.remove(k) }
                            Log.i(TAG, "silent why=volume_zero room=${serverRoomId.take(8)} -- no claim, no player")
                        }
                    }
                    Got.None -> {
                        mode = null
                        Log.i(TAG, "none room=${serverRoomId.take(8)}")
                        say?.invoke(tr(R.string.anthem_none_toast))
                    }
                    is Got.Failed -> {
                        // A failed visit attempt is unmarked: the next entry retries it.
                        mode = null
                        if (visitKey != null && played.remove(visitKey)) {
                            Log.i(TAG, "unmark visit=${visitKey.take(8)} -- the next entry retries")
                        }
                        Log.w(TAG, "fetch FAILED room=${serverRoomId.take(8)} why=${got.why} -- silence")
                        say?.invoke(tr(R.string.anthem_play_failed_toast))
                    }
                }
            }
        }
    }

    /** Posted on main. The only place a MediaPlayer is created. */
    private fun start(
        app: Context, got: Got.Ready, serverRoomId: String, source: Source,
        say: ((String) -> Unit)?,
    ) {
        val attrs = WikAudio.attributes(2)
        val granted = WikAudio.claimIfFree(
            app, owner, CLAIM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, attrs,
        ) { onFocus(it) }
        if (!granted) {
            // Refused is silence, not a failure. The log tells a phone call apart from other
            // refusals.
            Log.i(TAG, "yield why=refused room=${serverRoomId.take(8)}" +
                (if (WikAudio.inCall(app)) " (a phone call)" else "") + " -- silence")
            mode = null
            say?.invoke(tr(R.string.anthem_play_busy_toast))
            return
        }
        appCtx = app
        // Follow the app volume while a player exists.
        if (!followed) { VolumeControl.follow(this); followed = true }

        val p = MediaPlayer()
        try {
            p.setAudioAttributes(attrs)
            applyVolume(app, p)
            p.setDataSource(got.file.absolutePath)
            p.setOnPreparedListener { mp ->
                if (player !== mp) return@setOnPreparedListener
                applyVolume(app, mp)
                try { mp.start() } catch (e: IllegalStateException) {
                    Log.w(TAG, "start refused: $e"); main.post { stop("start_refused") }; return@setOnPreparedListener
                }
                val dur = try { mp.duration } catch (e: IllegalStateException) { -1 }
                Log.i(TAG, "start room=${serverRoomId.take(8)}" + "" + got.ver +
                    " source=" + source.name.lowercase(Locale.ROOT) + "" + dur)
                sounding = true
                tell(true, source == Source.VISIT, "started")
            }
            p.setOnCompletionListener { mp ->
                // Plays once, no loop. Stopped from main, never on the player's own callback.
                if (player !== mp) return@setOnCompletionListener
                main.post { if (player === mp) stop("completed") }
            }
            p.setOnErrorListener { mp, what, extra ->
                if (player === mp) {
                    Log.w(TAG, "player error what=$what extra=$extra" + "" + got.ver)
                    main.post { if (player === mp) stop("error") }
                }
                true
            }
            player = p
            playingPath = got.file.absolutePath
            // Marks the file as recently used.
            got.file.setLastModified(System.currentTimeMillis())
            p.prepareAsync()
        } catch (e: Exception) {
            Log.w(TAG, "could not open v${got.ver}: $e -- silence")
            if (player === p) { player = null; playingPath = null }
            try { p.release() } catch (e1: Exception) { Log.w(TAG, "release: $e1") }
            WikAudio.release(owner)
            mode = null
            say?.invoke(tr(R.string.anthem_play_failed_toast))
        }
    }

    /** Bumped by every stop; a fetch or an answer from an older value is dropped. */
    @Volatile private var generation = 0

    private fun onFocus(change: Int) {
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                Log.i(TAG, "focus can_duck -- the platform lowers it, it plays on")
            // It plays once, so there is nothing to resume.
            AudioManager.AUDIOFOCUS_GAIN ->
                Log.i(TAG, "focus gain -- nothing to resume (once per visit)")
            else -> stop("focus_lost $change")
        }
    }

    /**
     * Cancels the fetch in flight, releases the player and the focus, and tells the listeners
     * if something was sounding.
     */
    fun stop(why: String) {
        val wasSounding = sounding
        val wasVisit = mode == Source.VISIT
        synchronized(cacheLock) { generation++ }
        job?.cancel(); job = null
        call?.cancel(); call = null
        if (mode != null || player != null) Log.i(TAG, "stop why=$why")
        halt()
        if (wasSounding) tell(false, wasVisit, why)
    }

    fun leave(why: String) {
        stop(why)
    }

    private fun halt() {
        sounding = false; mode = null; room = ""
        val p = player ?: return
        player = null; playingPath = null
        try { if (p.isPlaying) p.stop() } catch (e: Exception) { Log.w(TAG, "stop: $e") }
        try { p.release() } catch (e: Exception) { Log.w(TAG, "release: $e") }
        WikAudio.release(owner)
    }

    private fun applyVolume(ctx: Context, p: MediaPlayer) {
        val v = Gain.of(
            appGain = VolumeControl.gain(ctx),
            anthemPercent = DisplayPrefs.getAnthemVolume(ctx),
        )
        try { p.setVolume(v, v) } catch (e: Exception) { Log.w(TAG, "setVolume refused: $e") }
    }

    /** The app volume moved while a player exists. Same volume law, same player. */
    override fun onPlaybackVolume(percent: Int) {
        val p = player ?: return
        val ctx = appCtx ?: return
        val v = Gain.of(
            appGain = VolumeControl.gainOf(percent),
            anthemPercent = DisplayPrefs.getAnthemVolume(ctx),
        )
        try { p.setVolume(v, v) } catch (e: Exception) { Log.w(TAG, "setVolume refused: $e") }
    }

    // ── The fetch ────────────────────────────────────────────────────────────

    /** The volume law, kept free of players so it can be tested on its own. */
    object Gain {
        /** Below this gain the anthem counts as inaudible. */
        const val AUDIBLE_FLOOR = 0.001f

        /** App gain times the anthem's own volume. */
        fun of(appGain: Float, anthemPercent: Int): Float = appGain * VolumeControl.gainOf(
            DisplayPrefs.Rules.anthemVolumeOf(anthemPercent)
        )

        /** Whether [of] reaches [AUDIBLE_FLOOR]. */
        fun audible(appGain: Float, anthemPercent: Int): Boolean =
            of(appGain, anthemPercent) >= AUDIBLE_FLOOR
    }

    /** What a fetch came to. */
    private sealed class Got {
        class Ready(val file: File, val ver: Int) : Got()
        object None : Got()
        class Failed(val why: String) : Got()
    }

    private fun urlOf(origin: String, serverRoomId: String): String =
        origin.trimEnd('/') + "/rooms/" + Uri.encode(serverRoomId) + "/anthem"

    private fun keyOf(origin: String, serverRoomId: String): String =
        MessageDigest.getInstance("SHA-1")
            .digest("${origin.trimEnd('/')}|$serverRoomId".toByteArray())
            .joinToString("") { "%02x".format(Locale.ROOT, it) }
            .take(20)

    private val VER_RE = Regex("""(\d+)""")

    /** The version in a cached file name for [key], or null for a name that is not one. */
    private fun versionOf(name: String, key: String): Int? {
        if (!name.startsWith(key + "_v") || !name.endsWith(".m4a")) return null
        return name.substring(key.length + 2, name.length - 4).toIntOrNull()
    }

    /** Deletes upload temps older than [TEMP_STALE_MS]. */
    private fun sweepTemps(dir: File) {
        val now = System.currentTimeMillis()
        (dir.listFiles() ?: emptyArray()).forEach { f ->
            if (f.name.startsWith(TEMP_PREFIX) && now - f.lastModified() >= TEMP_STALE_MS) {
                val gone = f.delete()
                if (gone) Log.i(TAG, "stale upload temp deleted ${f.name}")
                else Log.w(TAG, "could not delete ${f.name}")
            }
        }
    }

    /**
     * Deletes the cached versions and parts of [key] except [keep] and the file playing.
     * A part is deleted only once older than [PART_STALE_MS], since a download may still be
     * writing it.
     */
    private fun prune(dir: File, key: String, keep: File?) {
        val held = playingPath
        dir.listFiles()?.forEach { f ->
            val part = f.name.startsWith(key + "_v") && f.name.endsWith(".part")
            val mine = versionOf(f.name, key) != null || part
            if (!mine || f == keep || f.absolutePath == held) return@forEach
            if (part && System.currentTimeMillis() - f.lastModified() < PART_STALE_MS) return@forEach
            if (!f.delete()) Log.w(TAG, "could not delete ${f.name}")
        }
    }

    private const val PART_STALE_MS = 60_000L

    /** The `error` word of a JSON answer, or empty. */
    private fun errorOf(body: String): String =
        try { JSONObject(body).optString("error", "") } catch (e: Exception) { "" }

    /**
     * Synchronous, on the IO pool. The newest cached version goes out as If-None-Match: a 304
     * reuses it, a 404 `no_anthem` clears the room's cache, and an audio answer is stored
     * under its version and returned.
     */
    private fun fetch(app: Context, origin: String, serverRoomId: String, gen: Int): Got {
        val dir = File(app.cacheDir, "wik_anthem")
        if (!dir.isDirectory && !dir.mkdirs()) return Got.Failed("cannot create ${dir.name}")
        sweepTemps(dir)
        val key = keyOf(origin, serverRoomId)

        val stored = (dir.listFiles() ?: emptyArray()).mapNotNull { f ->
            versionOf(f.name, key)?.let { it to f }
        }
        val newest = stored.maxByOrNull { it.first }

        val token = WikPrefs.tokenFor(app, origin)
        if (token.isBlank()) return Got.Failed("no session on ${RoomRegistry.hostOf(origin)}")
        val rq = Request.Builder().url(urlOf(origin, serverRoomId)).get()
            .header("Authorization", "Bearer $token")
            .header("X-Wik-Build", "183")
        if (newest != null) rq.header("If-None-Match", "\"" + newest.first + "\"")

        // Registered before it runs, so a stop can cancel it.
        val c = http.newCall(rq.build())
        val current = synchronized(cacheLock) {
            if (gen == generation) { call = c; true } else false
        }
        if (!current) {
            c.cancel()
            return Got.Failed("superseded")
        }
        c.execute().use { r ->
            if (r.code == 304 && newest != null) {
                // The held file may have been pruned or wiped while the request was out.
                synchronized(cacheLock) {
                    if (gen != generation) return Got.Failed("superseded")
                    if (!newest.second.isFile) return Got.Failed("the held v${newest.first} is gone")
                }
                Log.i(TAG, "fetch room=${serverRoomId.take(8)} held=v${newest.first} -> 304 net=0")
                return Got.Ready(newest.second, newest.first)
            }
            if (r.code == 404) {
                val word = errorOf(r.body?.string().orEmpty())
                if (word == "no_anthem") {
                    synchronized(cacheLock) {
                        if (gen == generation) prune(dir, key, keep = null)
                    }
                    Log.i(TAG, "fetch room=${serverRoomId.take(8)} -> none")
                    return Got.None
                }
                return Got.Failed("404 ${word.ifBlank { "(no error word)" }}")
            }
            if (!r.isSuccessful) {
                return Got.Failed("http ${r.code} ${errorOf(r.body?.string().orEmpty())}")
            }
            val ct = r.header("Content-Type").orEmpty()
            if (!ct.startsWith("audio/")) {
                return Got.Failed("answered ${ct.ifBlank { "no type" }} -- not the anthem route (an older server?)")
            }
            val ver = VER_RE.find(r.header("ETag").orEmpty())?.groupValues?.get(1)?.toIntOrNull()
                ?: return Got.Failed("no version in the answer")

            // Capped as the bytes arrive, whatever the answer declares.
            val body = r.body ?: return Got.Failed("no body")
            val dest = File(dir, key + "_v" + ver + ".m4a")
            val tmp = File(dir, "${dest.name}.${System.nanoTime()}.part")
            var got = 0L
            body.byteStream().use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        got += n
                        if (got > 1_048_576L) {
                            out.close(); tmp.delete()
                            return Got.Failed("more than 1048576 bytes")
                        }
                        out.write(buf, 0, n)
                    }
                }
            }
            if (got <= 0L) { tmp.delete(); return Got.Failed("an empty answer") }
            synchronized(cacheLock) {
                // A stop while the bytes arrived drops them.
                if (gen != generation) { tmp.delete(); return Got.Failed("superseded") }
                if (dest.exists() && dest.absolutePath != playingPath && !dest.delete()) {
                    tmp.delete(); return Got.Failed("cannot replace ${dest.name}")
                }
                if (!dest.exists() && !tmp.renameTo(dest)) {
                    tmp.delete(); return Got.Failed("cannot keep ${dest.name}")
                }
                if (tmp.exists()) tmp.delete()
                prune(dir, key, keep = dest)
            }
            val held = newest?.let { "" + it.first } ?: "-"
            Log.i(TAG, "fetch room=${serverRoomId.take(8)} held=" + held + "" + ver + " " + got + "")
            return Got.Ready(dest, ver)
        }
    }

    /** Guards [generation], [call] and the cache dir between [fetch] and [stop]. */
    private val cacheLock = Any()

    // ── The upload ───────────────────────────────────────────────────────────

    /**
     * Sends the file as multipart form data. An empty file or one over 1048576 bytes is
     * refused before anything is sent. Not retried.
     */
    @Throws(IOException::class, ApiError::class)
    fun upload(ctx: Context, origin: String, serverRoomId: String, file: File): JSONObject {
        val size = file.length()
        if (size <= 0L) throw ApiError(411, "length_required")
        if (size > 1_048_576L) throw ApiError(413, "anthem_too_big")
        val app = ctx.applicationContext

        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "anthem.m4a", file.asRequestBody("audio/mp4".toMediaType()))
            .build()
        val rq = Request.Builder().url(urlOf(origin, serverRoomId)).post(body)
        val token = WikPrefs.tokenFor(app, origin)
        if (token.isNotBlank()) rq.header("Authorization", "Bearer $token").header("X-Wik-Build", "183")
        Log.i(TAG, "upload room=${serverRoomId.take(8)} bytes=$size")

        val c = http.newCall(rq.build())
        val registered = AccountScope.inFlight(origin) { c.cancel() }
        val response = try {
            c.execute()
        } finally {
            AccountScope.landed(registered)
        }
        response.use { r ->
            val text = r.body?.string().orEmpty()
            val j = try {
                JSONObject(text)
            } catch (e: Exception) {
                Log.w(TAG, "upload answer ${r.code} is not JSON (${text.length} chars)"); JSONObject()
            }
            if (!r.isSuccessful) throw ApiError(r.code, j.optString("error", "http_${r.code}"))
            val a = j.optJSONObject("anthem") ?: throw ApiError(404, "not_found")
            Log.i(TAG, "upload done room=${serverRoomId.take(8)}" + "" + a.optInt("", 0) + "" + a.optInt("", 0))
            return j
        }
    }

    /** Deletes the room's anthem on the server. */
    fun remove(ctx: Context, origin: String, serverRoomId: String): JSONObject {
        val j = WikApi.call(ctx, origin, "DELETE", "/rooms/" + Uri.encode(serverRoomId) + "/anthem")
        if (j.optJSONObject("anthem") == null) throw ApiError(404, "not_found")
        Log.i(TAG, "removed room=${serverRoomId.take(8)}")
        return j
    }

    /** A new temp file for an upload in the anthem cache dir; [sweepTemps] removes leftovers. */
    fun uploadTemp(ctx: Context): File {
        val dir = File(ctx.applicationContext.cacheDir, "wik_anthem")
        if (!dir.isDirectory) dir.mkdirs()
        return File(dir, TEMP_PREFIX + System.currentTimeMillis() + ".m4a")
    }

    // ── test seams ───────────────────────────────────────────────────────────

    /** Installs a player without preparing anything or touching the network. */
    internal fun playerForTest(ctx: Context, p: MediaPlayer) {
        appCtx = ctx.applicationContext
        player = p
    }

    /** Whether [visitKey] already had its one attempt. */
    internal fun playedForTest(visitKey: String): Boolean = visitKey in played

    internal fun resetForTest() {
        stop("test_reset")
        played.clear()
    }
}
