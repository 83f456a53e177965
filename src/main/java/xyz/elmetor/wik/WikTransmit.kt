/*
 * Direct phone-to-phone file transfer ("Transmit"): the one transfer's state and its signalling
 * over the authenticated room socket of its server. The sender's offer goes out as TRANSMIT_OFFER
 * {to, name, size, mime}; the server answers TRANSMIT_OFFERED {id} and tells the person
 * TRANSMIT_INCOMING {id, from, name, size, mime}, who is prompted (dialog and notification) and
 * answers TRANSMIT_ACCEPT {id} or TRANSMIT_END {id, reason}. Then the two sides trade
 * TRANSMIT_SDP {id, type, sdp} and TRANSMIT_ICE {id, candidate} to open a WebRTC data channel
 * (TransferMedia): the receiver opens its part file and sends READY, the sender pumps the file,
 * the receiver writes it to disk, copies it to Downloads and ends with TRANSMIT_END "done". Either
 * side ends the transfer with TRANSMIT_END and the reason. Also here: wireName, the display form
 * of a name that came off the wire, and the picked-file helpers the held transfer shares.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Direct file transfer between two phones. */
object WikTransmit {

    // Line breaks of any kind; a name is shown on one line.
    private val BREAKS = Regex("[\r\n\u2028\u2029]+")

    /**
     * [v] as it may be shown: line breaks become spaces, and control characters, direction
     * marks, overrides and isolates, and invisible format characters are dropped, then the
     * result is trimmed. A name sent by someone else can then neither reorder the text around it
     * nor leave the isolation marks a caller puts around it.
     */
    fun wireName(v: String): String {
        val one = v.replace(BREAKS, " ")
        val sb = StringBuilder(one.length)
        for (c in one) if (!hidden(c)) sb.append(c)
        return sb.toString().trim()
    }

    private fun hidden(c: Char): Boolean =
        c in '\u0000'..'\u001F' || c in '\u007F'..'\u009F' ||
            c in '\u202A'..'\u202E' || c in '\u2066'..'\u2069' ||   // direction overrides/isolates
            c == '\u200E' || c == '\u200F' || c == '\u061C' ||      // the three strong marks
            c in '\u200B'..'\u200D' || c == '\u2060' || c == '\uFEFF' // invisible format characters

    /** A picked file opened for reading: its descriptor, shown name and size in bytes. */
    class Source(val pfd: ParcelFileDescriptor, val name: String, val size: Long)

    /** Opens the picked [uri] for reading, with its name and size as the provider gives them; off the main thread. */
    fun open(ctx: Context, uri: Uri): Source {
        val cr = ctx.contentResolver
        val pfd = cr.openFileDescriptor(uri, "r") ?: throw IOException("no descriptor")
        var name = ""
        var size = -1L
        cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                name = c.getString(0).orEmpty()
                if (!c.isNull(1)) size = c.getLong(1)
            }
        }
        // Without a size from the provider the descriptor's own counts.
        if (size < 0) size = pfd.statSize
        return Source(pfd, wireName(name.ifBlank { uri.lastPathSegment.orEmpty() }), size)
    }

    /** Closes [pfd], ignoring a failure to close. */
    fun closeQuietly(pfd: ParcelFileDescriptor?) {
        try { pfd?.close() } catch (_: IOException) {}
    }

    /** Whether this phone has room for a file of [size] bytes, with 64 MiB to spare. */
    fun roomFor(ctx: Context, size: Long): Boolean = ctx.filesDir.usableSpace - size > 64L * 1024 * 1024

    /** Tells the user the string [res]; called on the main thread. */
    fun say(res: Int) = WikHeld.say(res)

    /** The activity in front, kept weakly by [WikTransmitLifecycleCallbacks]. */
    @Volatile
    var resumed: WeakReference<Activity>? = null

    /** The activity the offer prompt [dialog] is shown on, if any. */
    var promptHost: WeakReference<Activity>? = null

    /** The offer prompt on screen, if any. */
    var dialog: Dialog? = null

    /** [a] came to the front: an offer not answered yet is asked there. */
    fun onResumed(a: Activity) {
        resumed = WeakReference(a)
        if (phase == Phase.PROMPTED && dialog == null) prompt()
    }

    /**
     * Whether file transmission is on here: the hub's "transmit" feature flag as kept by
     * [WikFeatures]. This phone keeps no switch of its own for it.
     */
    fun enabled(): Boolean = WikFeatures.isOn("transmit")

    /** Whether a transfer is running. */
    fun busy(): Boolean = phase != Phase.IDLE

    // The authenticated socket of each server, and the origin it serves.
    private val links = SignalLinks()

    /**
     * Takes [conn], just authenticated on [origin], as the socket the transmit signals over for that
     * server.
     */
    fun attach(ctx: Context, conn: ConnectionModule, origin: String) {
        links.attach(conn, origin)
    }

    /** Forgets [conn]: it was unregistered and carries no more signals. */
    fun detach(conn: ConnectionModule) = links.detach(conn)

    /** [conn] changed state; a socket that is no longer AUTHENTICATED carries no signals. */
    fun onConnState(conn: ConnectionModule, state: String) = links.onConnState(conn, state)

    /** Where the one transfer is: offered and waiting, prompted, connecting its channel, or moving bytes. */
    enum class Phase { IDLE, OFFERED, PROMPTED, CONNECTING, TRANSFERRING }

    @Volatile var phase = Phase.IDLE
    /** Counts the transfers, so late work of an earlier one changes nothing. */
    @Volatile var generation = 0
    /** The server's id of the transfer; "" until TRANSMIT_OFFERED names it. */
    @Volatile var id = ""
    /** Whether this phone sends the file. */
    @Volatile var sending = false
    /** The file's name, size in bytes and MIME type. */
    var name = ""
    var size = 0L
    var mime = ""
    /** The other person's account and shown name. */
    var peer = ""
    var peerName = ""
    /** The server the transfer signals over. */
    private var origin = ""
    /** The file the sender reads. */
    private var source: Source? = null
    @Volatile var app: Context? = null
    /** The data channel, once made, and the remote candidates that came before it. */
    @Volatile var media: TransferMedia? = null
    val pendingIce = ArrayList<JSONObject>()
    /** How the TURN fetch went, for the log. */
    var turnWord = ""
    val mediaEvents = WikTransmitMediaEvents()
    val main = Handler(Looper.getMainLooper())
    /** Writes the received bytes in order, off the WebRTC thread. */
    val disk = Executors.newSingleThreadExecutor()
    /** Received bytes not written yet. */
    val backlog = AtomicLong()
    /** The pump waits on it while the channel's buffer is full. */
    val flow = Object()
    var bytesAt = 0L
    @Volatile var lastByteAt = 0L
    var pair = ""
    var disconnected = false
    /** The receiver has the whole file in Downloads. */
    @Volatile var saved = false
    @Volatile var progress: DownloadProgress? = null
    private var pumpJob: Job? = null
    // The receiver's open part file; touched on [disk] only.
    private var sink: Sink? = null

    /** The sender's link still down after its grace: ICE is restarted. */
    val disconnectCheck = Runnable { if (disconnected && phase != Phase.IDLE) restartIce("disconnected") }

    /** The receiver's part [file] of transfer [gen] / [id], and the bytes written to it. */
    class Sink(val gen: Int, val id: String, val file: File, val size: Long, val name: String, val mime: String) {
        var out: FileOutputStream? = null
        var got = 0L
    }

    /**
     * Offers [src] to [person] on [at] from [account]: the transfer waits for the person to
     * accept. With another transfer running [src] is closed and not sent.
     */
    fun offer(host: AppCompatActivity, account: String, person: String, at: String, src: Source) {
        if (phase != Phase.IDLE) {
            closeQuietly(src.pfd)
            DownloadSave.toast(host, tr(R.string.transmit_title_not_sent_format, src.name))
            return
        }
        app = host.applicationContext
        generation++
        origin = at; peer = person; peerName = ""; source = src
        name = src.name; size = src.size; mime = FileNames.openMime(null, src.name)
        sending = true; saved = false; id = ""
        phase = Phase.OFFERED
        Log.i(TAG, "offer ${src.size} B to ${person.take(8)} from ${account.take(8)}")
        if (sendSignal("TRANSMIT_OFFER", JSONObject().put("to", person).put("name", name).put("size", size).put("mime", mime)))
            say(R.string.transmit_waiting_label)
        else failed(generation, "not_connected")
    }

    /** Sends the [type] frame with [payload] on the socket of the transfer's server; false without one. */
    fun sendSignal(type: String, payload: JSONObject): Boolean =
        links.connOf(origin)?.sendCall(type, payload) == true

    /**
     * A TRANSMIT_* frame arrived on [conn]; it is handled on the main thread.
     */
    fun onFrame(ctx: Context, conn: ConnectionModule, type: String, payload: JSONObject) {
        val from = links.originOf(conn) ?: return
        app = ctx.applicationContext
        main.post { frame(ctx.applicationContext, from, type, payload) }
    }

    private fun frame(ctx: Context, from: String, type: String, p: JSONObject) {
        val fid = p.optString("id", "")
        if (type == "TRANSMIT_INCOMING") return incoming(ctx, from, p)
        if (type == "TRANSMIT_OFFERED") {
            if (sending && phase == Phase.OFFERED && id.isEmpty()) id = fid
            return
        }
        if (fid != id || phase == Phase.IDLE) return
        when (type) {
            "TRANSMIT_ACCEPT" -> if (sending && phase == Phase.OFFERED) {
                phase = Phase.CONNECTING
                val gen = generation
                VideoCompress.uploads.launch { startMedia(ctx, origin, gen, true, "") }
            }
            "TRANSMIT_SDP" -> {
                val sdp = p.optString("sdp", "")
                val m = media
                when {
                    p.optString("type") == "answer" && sending -> m?.remoteAnswer(sdp)
                    p.optString("type") != "offer" || sending -> Unit
                    m != null -> m.answer(sdp) { a -> sendSignal("TRANSMIT_SDP", JSONObject().put("id", id).put("type", "answer").put("sdp", a)) }
                    else -> {
                        val gen = generation
                        VideoCompress.uploads.launch { startMedia(ctx, origin, gen, false, sdp) }
                    }
                }
            }
            "TRANSMIT_ICE" -> p.optJSONObject("candidate")?.let { c -> media?.addRemoteIce(c) ?: pendingIce.add(c) }
            "TRANSMIT_END" -> {
                val why = p.optString("reason", "")
                Log.i(TAG, "ended by the other side why=$why id=${id.take(8)}")
                end(sending && why == "done")
            }
            else -> Log.i(TAG, "$type id=${fid.take(8)}")
        }
    }

    /** A person offers a file: it is asked about once their name is read, unless a transfer runs. */
    private fun incoming(ctx: Context, from: String, p: JSONObject) {
        val fid = p.optString("id", "")
        // The same offer heard on another socket of this phone.
        if (fid == id) return
        if (phase != Phase.IDLE) {
            links.connOf(from)?.sendCall("TRANSMIT_END", JSONObject().put("id", fid).put("reason", "busy"))
            return
        }
        generation++
        origin = from; id = fid; peer = p.optString("from", ""); peerName = ""
        name = wireName(p.optString("name", "")); size = p.optLong("size", 0L)
        mime = p.optString("mime", "").ifBlank { FileNames.openMime(null, name) }
        sending = false; saved = false
        phase = Phase.PROMPTED
        val gen = generation
        VideoCompress.uploads.launch { fetchCaller(ctx, from, peer, gen) }
    }

    /** Asks the user about the offer: on the screen in front, and in a notification whose Decline answers it. */
    fun prompt() {
        val ctx = app ?: return
        val text = tr(R.string.transmit_offer_format, peerName.ifBlank { WikReview.shortAccount(peer) }, name, WikApps.sizeText(ctx, size))
        WikNotify.transmitOffer(ctx, text, id)
        val host = resumed?.get() as? AppCompatActivity ?: return
        if (host.isFinishing || host.isDestroyed) return
        promptHost = WeakReference(host)
        val d = AlertDialog.Builder(host).setMessage(text)
            .setPositiveButton(tr(R.string.transmit_receive_button)) { _, _ -> accept(host) }
            .setNegativeButton(tr(R.string.chat_dm_decline_button)) { _, _ -> decline(host, id) }
            .setCancelable(false)
            .show()
        WikDialogs.dress(d)
        dialog = d
    }

    /** The user takes the offer: asked first on a metered network, then TRANSMIT_ACCEPT goes out. */
    private fun accept(host: AppCompatActivity) {
        dialog = null
        WikNotify.cancelTransmitOffer(host)
        val gen = generation
        val go = {
            if (gen == generation && phase == Phase.PROMPTED) {
                if (!roomFor(host, size)) {
                    say(R.string.transmit_no_space_label)
                    failed(gen, "no_space")
                } else {
                    phase = Phase.CONNECTING
                    sendSignal("TRANSMIT_ACCEPT", JSONObject().put("id", id))
                }
            }
        }
        if (!isNetworkMetered(host)) go()
        else MeteredAsk.ask(host, tr(R.string.transmit_metered_receive_title),
            tr(R.string.transmit_metered_msg_format, name, WikApps.sizeText(host, size)),
            tr(R.string.transmit_receive_anyway_button)) { yes -> if (yes) go() else decline(host, id) }
    }

    /** Declines offer [id], from the prompt or its notification. */
    fun decline(ctx: Context, id: String) {
        if (id != this.id || phase != Phase.PROMPTED) return
        WikNotify.cancelTransmitOffer(ctx)
        sendSignal("TRANSMIT_END", JSONObject().put("id", id).put("reason", "declined"))
        reset()
    }

    /** The receiver's part file [s] is opened on [disk]; then the sender is told READY. */
    fun openSink(ctx: Context, s: Sink) {
        try {
            s.file.parentFile?.mkdirs()
            s.out = FileOutputStream(s.file)
            sink = s
            main.post { if (s.gen == generation) media?.send(ByteBuffer.wrap(READY)) }
        } catch (e: IOException) {
            Log.w(TAG, "part not opened: ${e.javaClass.simpleName}")
            main.post { failed(s.gen, "disk") }
        }
    }

    /** Writes [bytes] of transfer [g] to the part file, on [disk]; the whole file goes to Downloads. */
    fun onDisk(g: Int, bytes: ByteArray) {
        val s = sink ?: return
        val out = s.out ?: return
        if (s.gen != g || g != generation) return
        try {
            out.write(bytes)
            s.got += bytes.size
            lastByteAt = SystemClock.elapsedRealtime()
            progress?.at(s.got, s.size)
            if (s.got > s.size) throw IOException("longer than its size")
            if (s.got < s.size) return
            out.close()
            s.out = null
            MediaSink.copyIn(app ?: return, s.file, s.name, s.mime) { g == generation }
            s.file.delete()
            saved = true
            main.post {
                if (g != generation) return@post
                sendSignal("TRANSMIT_END", JSONObject().put("id", id).put("reason", "done"))
                end(true)
            }
        } catch (e: IOException) {
            Log.w(TAG, "disk: ${e.javaClass.simpleName} ${e.message}")
            main.post { failed(g, "disk") }
        }
    }

    /** A message reached the sender: READY starts the pump. */
    fun onSenderMessage(g: Int, bytes: ByteArray) {
        val m = media ?: return
        val src = source ?: return
        if (g != generation || phase != Phase.CONNECTING || !bytes.contentEquals(READY)) return
        phase = Phase.TRANSFERRING
        progress = DownloadProgress(tr(R.string.notify_held_sending_title), { cancel("button") }, size)
        pumpJob = VideoCompress.uploads.launch {
            try {
                pump(g, m, src.pfd, size)
            } catch (e: IOException) {
                main.post { failed(g, "pump") }
            }
        }
    }

    /** Sends [total] bytes read from [pfd] over [media], waiting while its buffer is full. */
    suspend fun pump(gen: Int, media: TransferMedia, pfd: ParcelFileDescriptor, total: Long) {
        FileInputStream(pfd.fileDescriptor).use { ins ->
            val buf = ByteArray(CHUNK)
            var sent = 0L
            while (sent < total && gen == generation) {
                while (media.buffered() > HIGH_WATER) synchronized(flow) { flow.wait(250) }
                val n = ins.read(buf)
                if (n < 0) break
                if (!media.send(ByteBuffer.wrap(buf.copyOf(n)))) throw IOException("channel gone")
                sent += n
                lastByteAt = SystemClock.elapsedRealtime()
                progress?.at(sent, total)
            }
        }
    }

    /** The sender's ICE failed or stayed down: it restarts and offers again. */
    fun restartIce(why: String) {
        val m = media ?: return
        Log.i(TAG, "ice restart why=$why id=${id.take(8)}")
        m.restartIce()
        if (sending) m.offer { sdp -> sendSignal("TRANSMIT_SDP", JSONObject().put("id", id).put("type", "offer").put("sdp", sdp)) }
    }

    /** The user cancelled the transfer. */
    fun cancel(why: String) {
        main.post { failed(generation, why) }
    }

    /** Transfer [gen] failed for [why]: the other side is told and the transfer ends. */
    fun failed(gen: Int, why: String) {
        if (gen != generation || phase == Phase.IDLE) return
        Log.w(TAG, "failed why=$why id=${id.take(8)}")
        sendSignal("TRANSMIT_END", JSONObject().put("id", id).put("reason", why))
        end(false)
    }

    /** Tells the user how the transfer ended ([ok]) and resets. */
    private fun end(ok: Boolean) {
        val res = if (sending) (if (ok) R.string.transmit_title_sent_format else R.string.transmit_title_not_sent_format)
            else (if (ok) R.string.transmit_title_received_format else R.string.transmit_title_not_received_format)
        app?.let { DownloadSave.toast(it, tr(res, name)) }
        reset()
    }

    /** Back to IDLE: the channel, the file, the prompt and the progress go. */
    private fun reset() {
        phase = Phase.IDLE
        id = ""
        media?.close()
        media = null
        pendingIce.clear()
        pumpJob?.cancel()
        source?.let { closeQuietly(it.pfd) }
        source = null
        progress?.close()
        progress = null
        main.removeCallbacks(disconnectCheck)
        dialog?.dismiss()
        dialog = null
        app?.let { WikNotify.cancelTransmitOffer(it) }
        disk.execute {
            sink?.let { s -> try { s.out?.close() } catch (_: IOException) {}; if (!saved) s.file.delete() }
            sink = null
        }
    }

    private const val TAG = "WikTransmit"
    /** What the receiver sends once its part file is open. */
    private val READY = "ready".toByteArray()
    private const val CHUNK = 16 * 1024
    private const val HIGH_WATER = 1L * 1024 * 1024
}
