/*
 * Refreshes the activity's per-server room lists by asking the servers one at a time inside a
 * single coroutine scope. Before each request it takes a ticket from the host's counter in
 * mServersAsk and the host's AccountScope generation. The lists and favourites are stored in
 * refreshedRooms and favouriteRooms on the main thread only when both values still match, so when
 * calls overlap only the newest answer of each host lands. A failure on one host is logged and
 * skipped, so it never stops the loop.
 */
package xyz.elmetor.wik

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Asks each server in [asked] for its `GET /rooms`, one after another, and returns
 * the servers whose rooms were listed. With [snapshotOnly] no session is carried,
 * no snapshot is saved and no favourites are read.
 *
 * A server that refuses with [ApiError] 401 gets a repaint on the main thread.
 */
internal suspend fun CrossroadsActivity.refreshServers(
    snapshotOnly: Boolean,
    asked: List<String>,
): LinkedHashSet<String> {
    return coroutineScope {
        val ok = LinkedHashSet<String>()
        if (!snapshotOnly) {
            ServerSessionVerdict.summary(applicationContext, asked)
        }
        for (host in asked) {
            // The ticket is taken before the request, so a later ask of this host, from another
            // call, makes this host's answer stale at the check below.
            val tickets = mServersAsk.computeIfAbsent(host) { java.util.concurrent.atomic.AtomicLong() }
            val ask = tickets.incrementAndGet()
            val generation = AccountScope.gen(host)
            try {
                if (!snapshotOnly) WikApi.carrySession(applicationContext, host)
                val rv = if (snapshotOnly) null else roomsSnapshotFile(host)
                val resp = api(host, "GET", "/rooms")
                // A missing rooms_enabled counts as false. Such a host still gets a repaint, but
                // continue skips ok += host, so the host is left out of the returned set.
                if (!resp.optBoolean("rooms_enabled", false)) {
                    Log.i("WikRooms", "servers ${RoomRegistry.hostOf(host)}: rooms_enabled=false -- nothing to list")
                    withContext(Dispatchers.Main) {
                        repaintRooms()
                    }
                    continue
                }
                if (rv != null) saveRoomsSnapshot(host, rv, resp)
                // Favourites are only read on a full refresh; a failed read lists no favourites.
                val favs = if (snapshotOnly) {
                    emptyList()
                } else {
                    try {
                        WikApi.favouriteRoomIds(applicationContext, host)
                    } catch (e: Exception) {
                        val reason = (e as? ApiError)?.let { "${it.code} ${it.error}" }
                            ?: e::class.java.simpleName
                        Log.i("WikRooms", "servers ${RoomRegistry.hostOf(host)}: favourites not read ($reason)")
                        emptyList()
                    }
                }
                // The lists are parsed off the main thread, and only the stores into the shared
                // maps run on Main.
                val serverRooms = CrossroadsActivity.ServerRooms(
                    host,
                    parseRooms(resp.optJSONArray("rooms")),
                    parseRooms(resp.optJSONArray("public")),
                    resp.optBoolean("can_create", false),
                    parseThemes(resp.optJSONArray("themes")),
                )
                withContext(Dispatchers.Main) {
                    // A later ask or an account switch makes this answer stale.
                    if (AccountScope.gen(host) == generation && tickets.get() == ask) {
                        refreshedRooms[host] = serverRooms
                        if (!snapshotOnly) favouriteRooms[host] = favs.toSet()
                        repaintRooms()
                    }
                }
                // The host is added even when its answer was stale and dropped, so the result
                // means the server answered, not that its rooms were shown.
                ok += host
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                val detail = when (e) {
                    is ApiError -> "${e.code} ${e.error}"
                    else -> "${e.javaClass.simpleName} ${e.message ?: ""}"
                }
                Log.i("WikRooms", "servers ${RoomRegistry.hostOf(host)} not listed: $detail")
                // Only a 401 triggers a repaint; other errors leave the screen as it was.
                if (e is ApiError && e.code == 401) {
                    withContext(Dispatchers.Main) {
                        repaintRooms()
                    }
                }
            }
        }
        ok
    }
}
