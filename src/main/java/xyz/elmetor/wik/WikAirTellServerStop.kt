/*
 * Sends a DELETE for the share's video path on the IO dispatcher and folds every outcome into one
 * string. It then logs that string and, if asked, rejoins. All the state checks read the session
 * object after the network call has returned.
 */
package xyz.elmetor.wik

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Releases the share's video on the server. The result is "" on success, the API error, or "network".
// With `thenRejoin` the room is rejoined afterwards when nothing has changed in the meantime.
internal suspend fun tellServerStopBody(air: WikAir, why: String, thenRejoin: Boolean,
                                        folder: String, token: String, key: String) {
    val err = withContext(Dispatchers.IO) {
        try {
            // The trailing empty string is the try's value, so success and the two failure kinds
            // all become the same String.
            WikApi.call(air.appCtx, token, "DELETE", "${air.airPath(key, folder)}/video"); ""
        }
        catch (e: ApiError) { e.error }
        catch (e: Exception) { "network" }
    }
    // For example, a failed network call logs "why=<why> error=network", while success adds
    // nothing after why.
    Log.i("WikAir", "share released on the server why=$why${if (err.isEmpty()) "" else " error=$err"}")
    // Rejoin only if the release went through and the session is still live on the same folder with no
    // share running or pending.
    if (thenRejoin && err.isEmpty() && !air.ended && air.folderId == folder
        && air.sharing.isEmpty() && air.pendingShare.isEmpty()) air.rejoin("video_off")
}
