/*
 * Toggles an AIR folder's live state with one request, reducing every outcome to an error string
 * and rejecting results that arrive after the account scope changed.
 */
package xyz.elmetor.wik

/** airSetLive()'s request leg: marks one AIR Folder live or not
 *  (POST to mark live, DELETE to stop) and returns the server's
 *  short error on failure ("" on success, "network" for any other
 *  failure). A stale run gen counts as a failure too. */
internal suspend fun MainActivity.airSetLiveErr(
    origin: String, on: Boolean, key: String, info: WsMessage.FolderInfo,
): String = try {
    val g = if (origin.isBlank()) AccountScope.genAll() else AccountScope.gen(origin)
    // Only the folder id from info goes into the path; the HTTP method alone carries the on or off
    // choice.
    WikApi.call(applicationContext, origin, if (on) "POST" else "DELETE",
        WikAir.get(this).airPath(key, info.id))
    if (if (origin.isBlank()) AccountScope.isStaleAll(g, "air folder")
        else AccountScope.isStale(origin, g, "air folder")) throw AccountScope.staleError()
    ""
} catch (e: ApiError) {
    e.error
} catch (e: Exception) {
    "network"
}
