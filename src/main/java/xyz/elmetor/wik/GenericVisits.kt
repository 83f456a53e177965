/*
 * Remembers, per origin, the phone's own room list and the public room list that a visit heard,
 * keyed by the normalised URL. `heard` writes both lists and `forgetOrigin` drops them. `hiddenIn`
 * is the pure rule, and `hidden` and `hiddenAsHeard` apply it to stored lists under the object's
 * lock.
 */
package xyz.elmetor.wik

import java.util.HashMap

/**
 * Whether a room row is hidden because its origin's public rooms list it
 * while the phone's own rooms there don't, judged from what visits have
 * heard per origin.
 */
object GenericVisits {

    /**
     * Written only together with `mineRows` in `heard`, so an origin either has both lists or
     * neither.
     */
    private val publicRows = HashMap<String, List<RoomRegistry.ServerRoom>>()
    private val mineRows = HashMap<String, List<RoomRegistry.ServerRoom>>()

    /** Forgets what was heard for an origin; a blank origin forgets all. */
    @Synchronized
    fun forgetOrigin(origin: String) {
        // A blank origin clears every origin instead of normalising a blank key.
        if (origin.isBlank()) {
            mineRows.clear()
            publicRows.clear()
            return
        }
        val o = RoomRegistry.normaliseUrl(origin)
        mineRows.remove(o)
        publicRows.remove(o)
    }

    /** Records both lists a visit to an origin heard. */
    @Synchronized
    fun heard(origin: String, mine: List<RoomRegistry.ServerRoom>, publicRooms: List<RoomRegistry.ServerRoom>) {
        val o = RoomRegistry.normaliseUrl(origin)
        mineRows[o] = mine
        publicRows[o] = publicRooms
    }

    /**
     * A row is hidden only when both lists were heard, it is not nearby, and
     * the public rooms hold it while the phone's own rooms don't.
     * [keptNoSession] true keeps it shown.
     */
    fun hiddenIn(
        entry: RoomEntry,
        mine: List<RoomRegistry.ServerRoom>?,
        pub: List<RoomRegistry.ServerRoom>?,
        keptNoSession: Boolean = false,
    ): Boolean {
        // The rule is checked in a fixed order: a kept row, a missing list and a nearby row each
        // keep the row shown before any list is searched.
        if (keptNoSession) return false
        if (mine == null || pub == null) return false // not heard: keep the row, never blank it
        if (entry.isNearby) return false // nearby rows are never hidden
        // a room of the phone's own keeps its row
        if (RoomRegistry.serverRoomFor(entry, mine) != null) return false
        // hidden when the public rooms hold it
        return RoomRegistry.serverRoomFor(entry, pub) != null
    }

    /**
     * Uses the caller's own-rooms list with the stored public list; an origin with no public list
     * heard keeps the row shown.
     */
    @Synchronized
    fun hidden(entry: RoomEntry, mine: List<RoomRegistry.ServerRoom>?, keptNoSession: Boolean): Boolean =
        hiddenIn(entry, mine, publicRows[RoomRegistry.normaliseUrl(entry.primaryUrl)], keptNoSession)

    /**
     * The first row that is neither nearby nor hidden, else the first row
     * that is not nearby, else the first row.
     */
    fun firstOpenable(rooms: List<RoomEntry>, hidden: (RoomEntry) -> Boolean): RoomEntry? =
        rooms.firstOrNull { !it.isNearby && !hidden(it) }
            ?: rooms.firstOrNull { !it.isNearby }
            ?: rooms.firstOrNull()

    /**
     * Whether a row is hidden by what was last heard for its origin, read
     * under the same lock the writes take.
     */
    @Synchronized
    fun hiddenAsHeard(entry: RoomEntry, keptNoSession: Boolean = false): Boolean {
        // Both lists are read under one lock, so they come from the same `heard` call.
        val o = RoomRegistry.normaliseUrl(entry.primaryUrl)
        return hiddenIn(entry, mineRows[o], publicRows[o], keptNoSession)
    }
}
