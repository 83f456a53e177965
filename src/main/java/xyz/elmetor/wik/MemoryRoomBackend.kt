package xyz.elmetor.wik

/** Purely in-memory [RoomBackend]. */
class MemoryRoomBackend : RoomBackend {
    /**
     * Rows are grouped by room and then by row id; insertion order is kept, and rows() uses it to
     * break ties between equal timestamps.
     */
    private val posts = LinkedHashMap<RoomKey, LinkedHashMap<String, StoredRow>>()
    /**
     * Last open time per room; rooms() reports 0 for a room with no entry here.
     */
    private val opened = HashMap<RoomKey, Long>()
    private val walls = HashMap<Triple<String, String, String>, List<WallMember>>()

    override var refused = false

    /**
     * The block runs while holding this object's monitor, and every other method takes the same
     * monitor, so calls made inside the block see no interleaved writes; the monitor is reentrant,
     * so they do not deadlock.
     */
    override fun <T> tx(block: () -> T): T = synchronized(this) { block() }

    override fun rows(key: RoomKey): List<StoredRow> = synchronized(this) {
        // Sorts by ts and breaks ties by insertion position; for example, rows a(ts 5), b(ts 3),
        // c(ts 5) come out as b, a, c.
        posts[key]?.values
            ?.withIndex()?.sortedWith(compareBy({ it.value.ts }, { it.index }))?.map { it.value }
            ?: emptyList()
    }

    override fun row(key: RoomKey, id: String): StoredRow? = synchronized(this) {
        posts[key]?.get(id)
    }

    override fun put(key: RoomKey, rows: List<StoredRow>) {
        synchronized(this) {
            val map = posts.getOrPut(key) { LinkedHashMap() }
            // A row whose id is already present replaces the old value but keeps the old entry's
            // insertion position.
            rows.forEach { map[it.id] = it }
        }
    }

    override fun delete(key: RoomKey, ids: Collection<String>) {
        // An unknown room is a no-op, and a room emptied this way stays in posts, so rooms() still
        // lists it.
        synchronized(this) { posts[key]?.let { m -> ids.forEach { m.remove(it) } } }
    }

    override fun deleteRoom(key: RoomKey) {
        synchronized(this) { posts.remove(key) }
    }

    override fun forget(server: String) {
        synchronized(this) {
            // A blank server matches every key, so this clears all three maps.
            posts.keys.removeAll { server.isBlank() || it.server == server }
            opened.keys.removeAll { server.isBlank() || it.server == server }
            walls.keys.removeAll { server.isBlank() || it.first == server }
        }
    }

    override fun opened(key: RoomKey, at: Long) {
        synchronized(this) { opened[key] = at }
    }

    override fun rooms(): List<RoomUse> = synchronized(this) {
        posts.map { (k, r) ->
            RoomUse(k, r.values.sumOf { RoomStore.utf8(it.wire) }, opened[k] ?: 0L)
        }
    }

    override fun dropMembers(server: String, account: String, ids: Collection<String>) {
        synchronized(this) {
            for (k in walls.keys.toList()) {
                // Only scopes under the given server and account are rewritten; the key snapshot
                // lets entries be reassigned during the loop.
                if (k.first == server && k.second == account) walls[k] = walls[k]!!.filter { it.id !in ids }
            }
        }
    }

    override fun dropMembersOfRoom(server: String, account: String, room: String) {
        synchronized(this) {
            for (k in walls.keys.toList()) {
                if (k.first == server && k.second == account) walls[k] = walls[k]!!.filter { it.room != room }
            }
        }
    }

    override fun forgetRoom(key: RoomKey) {
        // Only the open time is dropped; the room's rows stay.
        synchronized(this) { opened.remove(key) }
    }

    override fun deleteSender(server: String, account: String, sender: String): List<String> = synchronized(this) {
        val cleared = mutableListOf<String>()
        posts.forEach { (k, m) ->
            if (k.server == server && k.account == account) {
                // Matching ids are collected first so that rows are removed from the map only
                // after the filter has finished reading it.
                val hit = m.values.filter { it.sender == sender }.map { it.id }
                hit.forEach { m.remove(it) }
                cleared += hit
            }
        }
        cleared
    }

    /** The roster ids for [scope], exactly as they were last stored. */
    fun memberIds(server: String, account: String, scope: String): List<String> = synchronized(this) {
        walls[Triple(server, account, scope)]?.map { it.id } ?: emptyList()
    }

    override fun members(server: String, account: String, scope: String): List<WallMember> = synchronized(this) {
        walls[Triple(server, account, scope)] ?: emptyList()
    }

    /** Wholesale replacement of the members stored for [scope]. */
    override fun setMembers(server: String, account: String, scope: String, members: List<WallMember>) {
        synchronized(this) { walls[Triple(server, account, scope)] = members.toList() }
    }

    override fun roomOf(server: String, account: String, id: String): String? = synchronized(this) {
        // If the same id exists in several rooms, the room inserted earliest wins.
        posts.entries.firstOrNull { (k, r) -> k.server == server && k.account == account && r.containsKey(id) }?.key?.room
    }

    fun count(): Int = synchronized(this) { posts.values.sumOf { it.size } }

    fun countFor(server: String, account: String): Int = synchronized(this) {
        posts.entries.filter { it.key.server == server && it.key.account == account }.sumOf { it.value.size }
    }
}
