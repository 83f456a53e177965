/*
 * Asks each server in turn to drop this push token with an authenticated DELETE /push/token, using
 * the session paired with its origin. A refusal or error is logged per host and never stops the
 * remaining servers; only cancellation ends the loop early.
 */
package xyz.elmetor.wik

import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.text.isBlank
import org.json.JSONObject

/**
 * Returns after every revoke has been accepted or failed; servers without a session
 * are skipped.
 */
internal suspend fun signOutTokens(
    jobs: List<Pair<String, String>>,
    app: android.content.Context,
    token: String,
) {
    jobs.forEach { (origin, session) ->
        if (session.isBlank()) {
            Log.w("WikPush", "token delete server=${RoomRegistry.hostOf(origin)} skipped: no session")
            // Leaves only this pair; forEach moves on to the next server.
            return@forEach
        }
        try {
            val out = WikApi.call(
                app, origin, "DELETE", "/push/token", JSONObject().put("token", token), session
            )
            Log.i("WikPush", "token delete server=${RoomRegistry.hostOf(origin)} ok=${out.optBoolean("ok")}")
        } catch (e: CancellationException) {
            // Propagated so the caller's cancellation stops the revokes not yet sent.
            throw e
        } catch (e: ApiError) {
            Log.w("WikPush", "token delete server=${RoomRegistry.hostOf(origin)} refused ${e.code} ${e.error}")
        } catch (e: Exception) {
            Log.w(
                "WikPush",
                "token delete server=${RoomRegistry.hostOf(origin)} failed " +
                    "${e.javaClass.simpleName} ${e.message}",
            )
        }
    }
}
