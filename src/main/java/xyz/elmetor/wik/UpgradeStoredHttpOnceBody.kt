/*
 * For each stored plain-http origin, the origin is probed and an ordered set of https candidates
 * is built. The first candidate that passes a host check, and then a room check against a fresh
 * probe, is adopted on Main. Origins are handled one after another.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

// upgradeStoredHttpOnce's body: for each stored plain-http origin, probe it and its https
// candidates, and adopt the first candidate that answers as the same server.
suspend fun upgradeStoredHttpOnceBody(
    httpOrigins: List<String>,
    activity: MainActivity,
    probe: OkHttpClient,
    app: Context
) {
    for (o in httpOrigins) {
        // A bare IPv6 literal needs brackets in the URL authority.
        val hostLit = RoomRegistry.hostOf(o).let { if (it.contains(':') && !it.startsWith("[")) "[$it]" else it }
        val old = activity.probeHealth(probe, o)
        // The set keeps insertion order, so candidates are tried as redirect, then port variant,
        // then bare host. A redirect that matches a later entry is tried only once.
        val candidates = buildSet {
            old.redirect?.let { add(it) }
            // An explicit port other than 80 is tried on https before the bare host.
            val port = runCatching { URI(o).port }.getOrDefault(-1)
            if (port > 0 && port != 80) add("https://$hostLit:$port")
            add("https://$hostLit")
        }
        val new = candidates.firstOrNull {
            // This check runs before any probe, so a refused host costs no request.
            if (!RoomRegistry.httpsAdoptable(o, it, old.roomId, null, true)) {
                Log.i("WikRooms", "stored http ${RoomRegistry.hostPortOf(o)} candidate ${RoomRegistry.hostPortOf(it)} refused: not the same host")
                return@firstOrNull false
            }
            val fresh = activity.probeHealth(probe, it)
            // A candidate that reports no room id is skipped without a log line.
            if (fresh.roomId == null) return@firstOrNull false
            if (!RoomRegistry.httpsAdoptable(o, it, old.roomId, fresh.roomId)) {
                Log.i("WikRooms", "stored http ${RoomRegistry.hostPortOf(o)} candidate ${RoomRegistry.hostPortOf(it)} refused: another port and not the same room (http room ${old.roomId ?: "unknown"})")
                return@firstOrNull false
            }
            true
        }
            // No candidate passed: the stored http origin is kept.
            ?: null.also { Log.i("WikRooms", "stored http ${RoomRegistry.hostPortOf(o)} kept: no same-server https answer -- no app session goes there") }
        if (new != null) {
            withContext(Dispatchers.Main) { upgradeStoredHttpAdopt(app, o, new) }
        }
    }
}
