/*
 * The held upload: one file sent to a person, kept going by HeldService while it runs, and the
 * upload caps a server named in its AUTH_OK. adoptCaps keeps the hub's caps from each AUTH_OK;
 * clearCaps forgets them and cancel stops the upload in flight, so nothing of the previous
 * account bounds or carries on into the next one. start sends a picked file to a person: the
 * server takes an offer (POST /xfer/offer) and then the bytes (PUT /xfer/<id>/upload) and holds
 * them for the person. learn is the hook the post decoders call on every text post: a post
 * carrying an "xfer" notice asks the person once whether to receive the file, which fetch saves
 * to Downloads from GET /xfer/<id>, or to decline it (POST /xfer/<id>/decline).
 */
package xyz.elmetor.wik

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONObject

/** The held upload in flight and the caps that bound it. */
object WikHeld {

    private const val TAG = "WikHeld"

    /** The upload caps the server named in its AUTH_OK; null while none are known. */
    @Volatile
    private var caps: JSONObject? = null

    /** A file held for this user on [origin]: its transfer [id], file [name] and [size] in bytes. */
    class Notice(val id: String, val origin: String, val name: String, val size: Long)

    /**
     * The largest file a held transfer may carry: the caps' `max_bytes`. With no caps known
     * there is no bound here; the server still refuses a file over its own.
     */
    fun transferMaxBytes(): Long = caps?.optLong("max_bytes", Long.MAX_VALUE) ?: Long.MAX_VALUE

    /** Tells the user the string [res] as a toast; called on the main thread. */
    fun say(res: Int) {
        Toast.makeText(ThemeModule.get().appContext(), tr(res), Toast.LENGTH_SHORT).show()
    }

    /** The upload in flight; null while idle. */
    @Volatile
    private var upload: Job? = null

    /**
     * Keeps the held-upload caps (`xfer`) of an AUTH_OK [payload] from [origin]. Only the hub's
     * count, as for the account's own upload limits ([ConfigSets.adoptAccountUpload]): the caps
     * belong to the account, and another server's AUTH_OK must not drop them.
     */
    fun adoptCaps(origin: String, payload: JSONObject) {
        if (!RoomRegistry.isHubOrigin(WikPrefs.serverOrigin(origin))) return
        // An AUTH_OK without caps forgets the old ones, so no stale bound outlives the session.
        caps = payload.optJSONObject("xfer")
        Log.i(TAG, "held caps ${if (caps == null) "none" else "kept"} from ${RoomRegistry.hostOf(origin)}")
    }

    /** Forgets the caps: they were the previous account's. */
    fun clearCaps() {
        caps = null
    }

    // Counts the uploads started, so a service can name the one it was started for.
    @Volatile
    private var generation = 0

    /** Whether an upload is in flight. */
    fun busy(): Boolean = upload?.isActive == true

    /** The generation of the latest upload. */
    fun generationNow(): Int = generation

    /**
     * The foreground service started for upload [gen] is gone: that upload, if it is still the one
     * in flight, cannot go on without it and is cancelled.
     */
    fun onServiceGone(gen: Int) {
        if (gen == generation) cancel("service gone")
    }

    /** Cancels the upload in flight, if there is one; [why] goes to the log and the cancel. */
    fun cancel(why: String) {
        // Taken and cleared first, so a second cancel finds nothing to cancel.
        val job = upload ?: return
        upload = null
        job.cancel(CancellationException(why))
        Log.i(TAG, "upload cancelled ($why)")
    }

    /** One file on its way to [person] on server [at], read from [pfd]; [gen] names the upload. */
    class Upload(
        val gen: Int, val account: String, val person: String, val at: String,
        val pfd: ParcelFileDescriptor, val name: String, val size: Long,
    )

    /** The client the file's bytes go up and come down on; no call timeout, as a large file takes long. */
    private val http: OkHttpClient by lazy { OkHttpClient.Builder().addInterceptor(WikWrites.interceptor).build() }

    /**
     * Sends the file [name] of [size] bytes read from [pfd] to [person] on [at], from [account]: the
     * upload runs on the upload scope, so it outlives [host], with [HeldService] keeping it going.
     */
    fun start(host: AppCompatActivity, account: String, person: String, at: String,
              pfd: ParcelFileDescriptor, name: String, size: Long) {
        val app = host.applicationContext
        val u = Upload(++generation, account, person, at, pfd, name, size)
        upload = VideoCompress.uploads.launch { runUpload(app, u) }
        HeldService.start(app)
    }

    /**
     * Offers [u] to its person and uploads its bytes; the user is told how it went. The descriptor
     * is closed and the service stopped however it ends.
     */
    suspend fun runUpload(ctx: Context, u: Upload) {
        val job = coroutineContext[Job]
        try {
            val id = WikApi.call(ctx, u.at, "POST", "/xfer/offer",
                JSONObject().put("to", u.person).put("name", u.name).put("size", u.size)).getString("id")
            val body = object : RequestBody() {
                override fun contentType() = "application/octet-stream".toMediaType()
                override fun contentLength() = u.size
                override fun writeTo(sink: BufferedSink) {
                    FileInputStream(u.pfd.fileDescriptor).use { ins ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            // A cancel stops the upload between two chunks.
                            if (job?.isActive == false) throw IOException("cancelled")
                            val n = ins.read(buf)
                            if (n < 0) break
                            sink.write(buf, 0, n)
                        }
                    }
                }
            }
            val req = Request.Builder().url("${u.at}/xfer/$id/upload")
                .header("Authorization", "Bearer ${WikPrefs.tokenFor(ctx, u.at)}").put(body).build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw DownloadSave.Refused(r.code, DownloadSave.errorOf(r.body?.string().orEmpty()))
            }
            Log.i(TAG, "held upload ${id.take(8)} sent: ${u.size} B")
            DownloadSave.toast(ctx, tr(R.string.transmit_title_sent_format, u.name))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "held upload failed: ${e.javaClass.simpleName} ${e.message}")
            DownloadSave.toast(ctx, tr(R.string.transmit_title_not_sent_format, u.name))
        } finally {
            WikTransmit.closeQuietly(u.pfd)
            if (u.gen == generation) upload = null
            HeldService.stop(ctx)
        }
    }

    /**
     * Saves held file [n] to Downloads under the session [token], resuming its part file in
     * filesDir/xfer when a try is cut short.
     */
    fun fetch(host: AppCompatActivity, n: Notice, token: String) {
        val app = host.applicationContext
        DownloadSave.save(app, http, listOf(DownloadSave.Item("${n.origin}/xfer/${n.id}", n.name,
            FileNames.openMime(null, n.name))), announce = true, size = n.size,
            part = File(File(app.filesDir, "xfer"), "${n.id}.part"),
            headers = mapOf("Authorization" to "Bearer $token"))
    }

    // The notices already put to the user, so a post read again does not ask again.
    private val asked: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Sees the raw text post [h] read from [origin] before it is decoded: one carrying an "xfer"
     * notice (id, name, size, from_name) asks the user in front whether to receive the file.
     */
    fun learn(h: JSONObject, origin: String) {
        val x = h.optJSONObject("xfer") ?: return
        val n = Notice(x.optString("id"), origin, WikTransmit.wireName(x.optString("name")), x.optLong("size"))
        if (n.id.isBlank() || !asked.add(n.id)) return
        val from = WikTransmit.wireName(x.optString("from_name"))
        DownloadSave.main.post { offer(n, from) }
    }

    /** Asks whether to receive [n] from [from]: Receive fetches it, Decline tells the server. */
    private fun offer(n: Notice, from: String) {
        val host = WikTransmit.resumed?.get() as? AppCompatActivity ?: return
        val app = host.applicationContext
        WikDialogs.dress(AlertDialog.Builder(host)
            .setMessage(tr(R.string.transmit_offer_format, from, n.name, WikApps.sizeText(host, n.size)))
            .setPositiveButton(tr(R.string.transmit_receive_button)) { _, _ ->
                host.lifecycleScope.launch(Dispatchers.IO) { runDownload(app, n, host) }
            }
            .setNegativeButton(tr(R.string.chat_dm_decline_button)) { _, _ ->
                VideoCompress.uploads.launch {
                    try {
                        WikApi.call(app, n.origin, "POST", "/xfer/${n.id}/decline")
                    } catch (e: Exception) {
                        Log.w(TAG, "decline ${n.id.take(8)}: ${e.javaClass.simpleName}")
                    }
                    learnDropPart(app, n)
                }
            }.show())
    }
}
