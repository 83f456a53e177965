/*
 * Probes each port in turn with a blocking GET to /health, keeping bases that answer successfully,
 * then shows the result on the main thread.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Probe a few common Wik ports on the host and hand the list of responders back to the UI. */
internal suspend fun scanForHosts(activity: CrossroadsActivity, host: String, current: String, room: RoomEntry) {
    val ports = listOf(3003, 3004, 3020, 3000, 8080)
    val found = mutableListOf<String>()
    for (p in ports) {
        val base = "http://$host:$p"
        // Skips the base equal to the current server URL, so it is never offered back.
        if (base == current) continue
        // Any request exception just leaves that port out of the list.
        try {
            activity.mHttp.newCall(Request.Builder().url("$base/health").build()).execute().use { r ->
                if (r.isSuccessful) found.add(base)
            }
        } catch (_: Exception) {}
    }
    withContext(Dispatchers.Main) { showFoundServers(activity, found, host, room) }
}
