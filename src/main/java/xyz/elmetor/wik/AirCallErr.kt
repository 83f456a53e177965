/*
 * Wraps one AIR write so callers get a plain error string instead of an exception, checking the
 * account scope generation around the network call so late results are rejected.
 */
package xyz.elmetor.wik

import org.json.JSONObject

/** airCall()'s request leg: sends [body] with [method] to the AIR path
 *  plus [sub], and returns the server's short error on failure
 *  ("" on success, "network" for any other failure).
 *  [origin]='' fans to all; a stale run gen counts as a failure too. */
internal suspend fun MainActivity.airCallErr(
    origin: String, method: String, key: String, fid: String, sub: String,
    body: JSONObject,
): String = try {
    // The generation is taken before the request so a scope reset during the call shows up
    // afterward; a blank origin uses the combined generation.
    val g = if (origin.isBlank()) AccountScope.genAll() else AccountScope.gen(origin)
    WikApi.call(applicationContext, origin, method, WikAir.get(this).airPath(key, fid) + sub, body)
    if (if (origin.isBlank()) AccountScope.isStaleAll(g, "air write")
        else AccountScope.isStale(origin, g, "air write")) throw AccountScope.staleError()
    ""
} catch (e: ApiError) {
    e.error
} catch (e: Exception) {
    "network"
}
