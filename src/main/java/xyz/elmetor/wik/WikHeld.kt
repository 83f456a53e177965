/*
 * The held upload: one file sent to a person, kept going by HeldService while it runs, and the
 * upload caps a server named in its AUTH_OK. adoptCaps keeps the hub's caps from each AUTH_OK;
 * clearCaps forgets them and cancel stops the upload in flight, so nothing of the previous
 * account bounds or carries on into the next one. learn is the hook the post decoders call on
 * every text post; it reads nothing until the notice reader arrives.
 */
package xyz.elmetor.wik

import android.util.Log
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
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

    /**
     * Sees the raw text post [h] read from [origin] before it is decoded, so a held-transfer
     * notice it carries can be learned. It records nothing yet: nothing here says which field of
     * a text post carries the notice or where learned notices are kept; the notice reader comes
     * with the held-transfer work.
     */
    @Suppress("UNUSED_PARAMETER")
    fun learn(h: JSONObject, origin: String) = Unit
}
