/*
 * Performs one AIR folder read and discards the response if the account scope moved on while it
 * was in flight.
 */
package xyz.elmetor.wik

import org.json.JSONObject

/** airFetch()'s inner GET against one named origin ([origin]=''
 *  → all). Any failure → null. */
internal suspend fun MainActivity.airFetchFolder(origin: String, key: String, folderId: String): JSONObject? =
    try {
        // The generation is read before the GET; a blank origin checks every account's generation
        // together.
        val g = if (origin.isBlank()) AccountScope.genAll() else AccountScope.gen(origin)
        val resp = WikApi.call(applicationContext, origin, "GET", WikAir.get(this).airPath(key, folderId))
        // Drop the result if the run generation went stale during this read.
        if (if (origin.isBlank()) AccountScope.isStaleAll(g, "air read")
            else AccountScope.isStale(origin, g, "air read")) throw AccountScope.staleError()
        resp
    } catch (_: Exception) {
        null
    }
