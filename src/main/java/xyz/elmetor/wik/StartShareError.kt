/*
 * Posts the share kind to the air path's video endpoint and turns an ApiError into its error code.
 */
package xyz.elmetor.wik

import org.json.JSONObject

/** POSTs the video share; returns "" on success, else the server's error, or "network" for any
 *  other failure. */
internal suspend fun WikAir.startShareError(
    token: String,
    key: String,
    field: String,
    kind: String,
): String = try {
    // The response body is ignored; only whether the call throws matters.
    WikApi.call(
        appCtx,
        token,
        "POST",
        "${airPath(key, field)}/video",
        JSONObject().put("kind", kind),
    )
    ""
} catch (e: ApiError) {
    e.error
} catch (e: Exception) {
    "network"
}
