/*
 * Holds one joined room as an immutable value. Its computed properties derive the primary server
 * and the address shown to the user from serverUrls and serverRoomSlug, so they always follow the
 * stored fields.
 */
package xyz.elmetor.wik

/** A joined room on this device. [serverUrls] lists the servers that host
 *  the room, the first being the primary one; [serverRoomId] and
 *  [serverRoomSlug] are this entry's lookup keys on those servers. */
data class RoomEntry(
    val id: String,
    val name: String,
    val icon: String,
    val kind: String,
    val serverUrls: List<String>,
    val serverRoomId: String = "",
    val serverRoomSlug: String = "",
    val serverMode: String = "",
    val customised: Boolean = false,
    val serverSeenAt: Long = 0L,
    val addedAt: Long = System.currentTimeMillis(),
    val transport: String = "",               // "" = server room
    val nearbyNet: String = "",
    val nearbyPass: String = "",
    val dmPair: String = "",
    val mergedIds: List<String> = emptyList(),
    val nameKey: String = "",
) {
    /**
     * An empty serverUrls gives "" rather than null, so callers never need a null check.
     */
    val primaryUrl: String get() = serverUrls.firstOrNull() ?: ""

    /** True for a room carried by a nearby transport instead of a server. */
    val isNearby get() = transport.isNotBlank()

    /**
     * Example: primary "p" with slug "lobby" gives "p/lobby". A blank slug gives the primary URL
     * alone.
     */
    val displayUrl: String get() =
        if (serverRoomSlug.isBlank()) primaryUrl else "$primaryUrl/$serverRoomSlug"
}
