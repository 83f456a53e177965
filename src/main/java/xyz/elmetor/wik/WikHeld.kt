/*
 * The held upload: one file sent to a person, kept going by HeldService while it runs, and the
 * upload caps a server named in its AUTH_OK. Only the account-switch members exist so far:
 * clearCaps forgets the caps and cancel stops the upload in flight, so nothing of the previous
 * account bounds or carries on into the next one. learn is the hook the post decoders call on
 * every text post; it reads nothing until the notice reader arrives.
 */
package xyz.elmetor.wik

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import org.json.JSONObject

/** The held upload in flight and the caps that bound it. */
object WikHeld {

    private const val TAG = "WikHeld"

    /** The upload caps the server named in its AUTH_OK; null while none are known. */
    @Volatile
    private var caps: JSONObject? = null

    /** The upload in flight; null while idle. */
    @Volatile
    private var upload: Job? = null

    /** Forgets the caps: they were the previous account's. */
    fun clearCaps() {
        caps = null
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
