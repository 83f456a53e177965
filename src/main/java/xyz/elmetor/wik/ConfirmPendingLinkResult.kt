package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** POST /me/confirm-link with the bearer token. Returns the parsed JSON reply on success, null on
 * an error status or any failure. */
suspend fun OnboardingActivity.confirmPendingLinkResult(server: String, token: String): JSONObject? =
    withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(server.trimEnd('/') + "/me/confirm-link")
                .header("Authorization", "Bearer $token")
                .post("{}".toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            validationHttp.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (resp.isSuccessful) JSONObject(body) else null
            }
        } catch (e: Exception) {
            null
        }
    }
