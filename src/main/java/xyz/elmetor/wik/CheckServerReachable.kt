package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** True when `POST <base>/auth/nonce` gets any response, whatever its status; false when the
 * request fails. */
suspend fun OnboardingActivity.isServerReachable(baseUrl: String): Boolean =
    withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/auth/nonce")
                .post("{}".toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            validationHttp.newCall(req).execute().use { true }
        } catch (e: Exception) {
            false
        }
    }
