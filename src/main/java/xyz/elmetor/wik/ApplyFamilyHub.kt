/*
 * Merges public room lists from the family hub into mServers and logs a summary. It redraws only
 * when drawSignature() differs from mDrawSig, then refreshes signed-in servers.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log

/** Put the family hub's public rooms into the rooms layer and redraw what moved. */
internal fun CrossroadsActivity.applyFamilyHub(
    publics: HashMap<String, List<RoomRegistry.ServerRoom>>,
    app: Context,
    listed: List<FamilyServers.Entry>?,
    stored: List<FamilyServers.Entry>,
    doContact: Boolean,
    signed: Int
) {
        // Skipped once the activity is ending, since the later steps render views.
        if (isFinishing || isDestroyed) return
        // Replace the public rooms of tokenless servers; a token-bearing server's rooms are left alone.
        for ((origin, rooms) in publics)
            // An entry is written only if none exists or this function wrote it before, as tracked
            // by mFamilyListed, so entries set by other paths stay.
            if (WikPrefs.tokenFor(app, origin).isBlank()
                && (mServers[origin] == null || mFamilyListed.contains(origin)))
                mServers[origin] = CrossroadsActivity.ServerRooms(origin, emptyList(), rooms, false).also { mFamilyListed.add(origin) }
        // A null listed means the hub list was not read, so the log shows the stored count
        // instead.
        val when__ = if (listed == null) "not read (kept ${stored.size})" else "n=${listed.size}"
        val pub = publics.entries.joinToString(",") { "${RoomRegistry.hostOf(it.key)}:${it.value.size}" }
        Log.i("WikRooms", "family: hub list $when__ contacted=$doContact public=$pub" +
            " mismatch=${stored.count { it.mismatch }}")
        // Rebuild only when what the start page draws has moved since the last draw.
        if (drawSignature() != mDrawSig) {
            renderRooms()
            // Discover is rebuilt only when public rooms arrived and that tab is the current one.
            if (publics.isNotEmpty() && mTab == R.id.tab_discover) renderDiscover()
        } else {
            Log.i("WikRooms", "family: nothing the start page draws moved -- not rebuilt")
        }
        // Signed-in servers: re-read their room lists.
        if (signed > 0) refreshServers(serverOrigins(), false)
    }
