/*
 * Applies one server's room-list reply. Stale-account replies are dropped, and only a newer
 * request number is stored and fed to the registry before the redraw check.
 */
package xyz.elmetor.wik

import android.util.Log

/** Write one server's fresh room list into the rooms layer and react. */
internal fun CrossroadsActivity.applyServersAnswer(
    origin: String,
    acctGen: Long,
    ask: Long,
    sr: CrossroadsActivity.ServerRooms,
    snapshotOnly: Boolean,
    favourites: List<String>
) {
        if (AccountScope.isStale(origin, acctGen, "rooms list")) return
        // Accept only an answer newer than the one already held.
        val posted = mServersApplied[origin] ?: 0L
        // Request numbers must strictly increase per origin. With #5 held, a reply #4 or #5 is not
        // stored, yet the redraw checks below still run.
        val winning = ask > posted
        if (!winning) {
            Log.i("WikRooms", "servers ${RoomRegistry.hostOf(origin)}: list #$ask is older than" +
                " #$posted already held -- not re-set")
        }
        val reset = winning && mServers[origin] != sr
        // remove is true only on the first winning reply for an origin loaded from disk, which
        // forces one redraw.
        val busy = winning && mServersFromDisk.remove(origin)
        if (winning) {
            mServersApplied[origin] = ask
            mServers[origin] = sr
            RoomRegistry.learnTopics(origin, sr.themes)
            GenericVisits.heard(origin, sr.rooms, sr.publicRooms)
        }
        // snapshotOnly skips all registry writes. Otherwise already known rooms get their entries
        // refreshed.
        if (winning && !snapshotOnly) for (r in sr.rooms)
            if (RoomRegistry.findServerRoom(applicationContext, origin, r.id, r.slug, r.isDefault) != null)
                RoomRegistry.entryForServerRoom(applicationContext, origin, r)
        if (winning && !snapshotOnly) RoomRegistry.reseed(applicationContext, origin, sr.rooms, favourites, sr.publicRooms)
        Log.i("WikLook", "servers $origin answered: " +
            if (reset) "CHANGED -- renderRooms()"
            else "identical answer -- rebuilt only if the registry moved since the last draw")
        // Rebuild when the list changed, came off the disk, or the stored registry or a
        // session verdict moved since the last draw.
        val rewrite = WikPrefs.getRoomRegistryJson(applicationContext) != mDrawnRegistry
        val verdicts = ServerSessionVerdict.signature() != mDrawnVerdict
        if (reset || rewrite || busy || verdicts) renderRooms()
    }
