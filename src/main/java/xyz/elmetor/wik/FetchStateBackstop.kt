/*
 * Issues a GET on airPath(key, field); the why string only labels the warning logged when the
 * request fails, and cancellation is rethrown rather than turned into null.
 */
package xyz.elmetor.wik

import android.util.Log

import java.util.concurrent.CancellationException

import org.json.JSONObject

/** Reads the air state; null when the request fails. */
internal suspend fun WikAir.fetchStateBackstop(
    token: String,
    key: String,
    field: String,
    why: String,
): JSONObject? =
    try {
        WikApi.call(appCtx, token, "GET", airPath(key, field))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("WikAir", "state backstop not read why=$why: $e")
        null
    }
