/*
 * Where RoomStore keeps its rows: each room's posts, when each room was last opened, and the
 * ranked member lists of the walls. SqlRoomBackend keeps them in SQLite, MemoryRoomBackend in
 * maps; the store's decisions sit above either.
 */
package xyz.elmetor.wik

/** Storage of room rows, room open times and wall member lists, with no decisions of its own. */
interface RoomBackend {
    /** The storage cannot be used (e.g. written by a newer build); the store then takes no changes. */
    val refused: Boolean

    /** Runs [block] so that its writes land together or not at all; returns what it returns. */
    fun <T> tx(block: () -> T): T

    /** The room's rows, oldest timestamp first. */
    fun rows(key: RoomKey): List<StoredRow>

    /** One row of the room by id, or null. */
    fun row(key: RoomKey, id: String): StoredRow?

    /** Saves [rows] under the room, replacing rows with the same id. */
    fun put(key: RoomKey, rows: List<StoredRow>)

    /** Deletes the given ids from the room; unknown ids are skipped. */
    fun delete(key: RoomKey, ids: Collection<String>)

    /** Deletes every row of the room; its open time and wall members stay. */
    fun deleteRoom(key: RoomKey)

    /** Erases rows, open times and walls of a server; a blank server erases everything. */
    fun forget(server: String)

    /** Records that the room was opened at [at]. */
    fun opened(key: RoomKey, at: Long)

    /** Each room holding rows, with its saved size in bytes and last open time. */
    fun rooms(): List<RoomUse>

    /** Removes the ids from every wall scope of the server and account. */
    fun dropMembers(server: String, account: String, ids: Collection<String>)

    /** Removes the members filed under [room] from every wall scope of the server and account. */
    fun dropMembersOfRoom(server: String, account: String, room: String)

    /** Forgets the room's open time. */
    fun forgetRoom(key: RoomKey)

    /** Deletes one sender's rows in every room of the server and account; returns their ids. */
    fun deleteSender(server: String, account: String, sender: String): List<String>

    /** The wall members of [scope], in rank order. */
    fun members(server: String, account: String, scope: String): List<WallMember>

    /** Replaces the wall members of [scope] as a whole. */
    fun setMembers(server: String, account: String, scope: String, members: List<WallMember>)

    /** The room a post id is saved in for the server and account, or null. */
    fun roomOf(server: String, account: String, id: String): String?
}
