/*
 * Sends one DELETE of /push/token with a JSON body holding the token, authorised by the given
 * bearer, and logs the outcome by host only. Ordinary exceptions are logged and swallowed, so a
 * failed delete never reaches the caller.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * @suppress Best-effort DELETE of one push token after the server refused the session,
 * sent with the given bearer.
 */
internal class AuthRefusedAction(
    private val app: Context,
    private val origin: String,
    private val token: String,
    private val bearer: String,
) {

    fun run() {
        try {
            WikApi.call(app, origin, "DELETE", "/push/token", JSONObject().put("token", token), bearer)
            Log.i("WikPush", "token delete server=${RoomRegistry.hostOf(origin)} why=session_refused ok")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not logged as a failed delete.
            throw e
        } catch (e: Exception) {
            Log.w("WikPush", "token delete server=${RoomRegistry.hostOf(origin)} why=session_refused failed ${e.javaClass.simpleName}")
        }
    }
}
