/*
 * Probes each port in turn with a blocking GET to /health, keeping bases that answer successfully,
 * then shows the result on the main thread. The ports are Wik's usual ones unless a setting names others.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * The ports a scan tries: Wik's usual ones, unless the system property "wik.scan.ports" lists
 * others (comma separated), as the tests do to point the scan at the stand-in's port.
 */
internal fun scanPorts(): List<Int> =
    System.getProperty("wik.scan.ports")?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.takeIf { it.isNotEmpty() }
        ?: listOf(3003, 3004, 3020, 3000, 8080)

/** Probe a few common Wik ports on the host and hand the list of responders back to the UI. */
internal suspend fun scanForHosts(activity: CrossroadsActivity, host: String, current: String, room: RoomEntry) {
    val ports = scanPorts()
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
