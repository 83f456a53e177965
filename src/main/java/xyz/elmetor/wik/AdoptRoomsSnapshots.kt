/*
 * Reads the stored rooms snapshots through RoomsSnapshotRead.readAll, building a ServerRooms from
 * each JSON body, then switches to the main dispatcher to merge them into the activity. The read
 * runs on the caller's dispatcher, and only the merge and render touch activity state on the main
 * thread.
 */
package xyz.elmetor.wik

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the stored rooms snapshot of every origin, then on the main thread
 * draws only those origins that no live answer has filled yet.
 */
internal suspend fun CrossroadsActivity.adoptRoomsSnapshots(origins: List<String>) {
    val read = RoomsSnapshotRead.readAll(
        origins,
        1,
        { roomsSnapshotFile(it) },
        parse = { origin, body ->
            CrossroadsActivity.ServerRooms(
                origin = origin,
                rooms = parseRooms(RoomsSnapshotRead.strip(body.optJSONArray("rooms"))),
                publicRooms = parseRooms(RoomsSnapshotRead.strip(body.optJSONArray("public"))),
                canCreate = body.optBoolean("can_create", false),
                themes = parseThemes(body.optJSONArray("themes"))
            )
        }
    )
    val got = read.got
    val bytes = read.bytes
    val readNs = read.readNs

    withContext(Dispatchers.Main) {
        // The activity may have closed during the read, and in that case every snapshot is
        // dropped.
        if (isFinishing || isDestroyed) return@withContext
        var drawn = 0
        for ((origin, server) in got) {
            // Origins already in mServers or mServersApplied are skipped, so a disk copy never
            // replaces live data. mServersFromDisk records which entries came from disk.
            if (mServers.containsKey(origin) || mServersApplied.containsKey(origin)) continue
            mServers[origin] = server
            mServersFromDisk.add(origin)
            RoomRegistry.learnTopics(origin, server.themes)
            GenericVisits.heard(origin, server.rooms, server.publicRooms)
            drawn++
        }
        Log.i(
            "WikRooms",
            "rooms snapshot: read " + got.size + " of " + origins.size + ", " +
                "drawn " + drawn + " bytes=" + bytes + " read_ms=" + (readNs / 1_000_000L)
        )
        // The redraw happens only when something was adopted. For example, if 3 snapshots are read
        // but all 3 origins are already live, drawn stays 0 and nothing is rendered.
        if (drawn > 0) renderRooms()
    }
}
