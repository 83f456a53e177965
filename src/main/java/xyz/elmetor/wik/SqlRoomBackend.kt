/*
 * Keeps per-room posts, room open times and ranked wall member lists in one SQLite file in the
 * app's no-backup directory, behind the RoomBackend interface. Every public method first gets the
 * database from db(), which opens it once and caches the handle. If opening fails, or the file has
 * a higher schema version, a flag is set, and from then on every call returns an empty result or
 * does nothing. Multi-row writes go through tx so they commit or roll back together. Pending sends
 * are stored as JSON text in posts.local, written by jsonOf and read back by pendOf.
 */
package xyz.elmetor.wik

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Passing an absolute path as the database name makes SQLiteOpenHelper open the file under
 * noBackupFilesDir instead of the default databases directory.
 */
class SqlRoomBackend(context: Context) : SQLiteOpenHelper(
    context, File(context.noBackupFilesDir, DB_NAME).absolutePath,
    null, DB_VERSION,
), RoomBackend {
    /**
     * Holds the open handle that every call reuses; it stays null until the first open succeeds.
     */
    private var cached: SQLiteDatabase? = null
    // Set once the store is found unusable (e.g. written by a newer build); all calls then fall back to no-ops.
    @Volatile private var newer = false

    /**
     * Reading this first forces an open attempt, so a downgrade or open failure has already set
     * the flag before it is returned.
     */
    override val refused: Boolean
        get() { db(); return newer }

    override fun onCreate(db: SQLiteDatabase) {
        // The primary key includes room, so the same post id can be stored once in each of several
        // rooms; sender defaults to an empty string.
        db.execSQL("CREATE TABLE posts (server TEXT NOT NULL, account TEXT NOT NULL, room TEXT NOT NULL, id TEXT NOT NULL, folder_id TEXT NOT NULL, ts INTEGER NOT NULL, wire TEXT NOT NULL, state INTEGER NOT NULL, local TEXT, made_at INTEGER NOT NULL, sender TEXT NOT NULL DEFAULT '', PRIMARY KEY (server, account, room, id))")
        db.execSQL("CREATE TABLE rooms (server TEXT NOT NULL, account TEXT NOT NULL, room TEXT NOT NULL, opened_at INTEGER NOT NULL, PRIMARY KEY (server, account, room))")
        // Keyed by scope and id, so a member appears at most once per scope; rank is the order
        // members() returns.
        db.execSQL("CREATE TABLE wall (server TEXT NOT NULL, account TEXT NOT NULL, scope TEXT NOT NULL, rank INTEGER NOT NULL, id TEXT NOT NULL, room TEXT NOT NULL, meta TEXT NOT NULL, PRIMARY KEY (server, account, scope, id))")
        // Serves the room filter and ts ordering in rows().
        db.execSQL("CREATE INDEX idx_posts_room ON posts (server, account, room, ts)")
        // Serves roomOf(), which looks up an id without knowing its room.
        db.execSQL("CREATE INDEX idx_posts_id ON posts (server, account, id)")
        // Serves deleteSender().
        db.execSQL("CREATE INDEX idx_posts_sender ON posts (server, account, sender)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version increase drops and recreates all three tables, so every stored post, open
        // time and member list is lost on upgrade.
        listOf("posts", "rooms", "wall").forEach { db.execSQL("DROP TABLE IF EXISTS $it") }
        onCreate(db)
        Log.i("WikStore", "room store v$oldVersion -> v$newVersion: dropped and made again (derived data)")
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The exception aborts the open inside writableDatabase; db() catches it, and since newer
        // is never reset, the store stays refused for the life of this object.
        newer = true
        throw IllegalStateException("room store v$oldVersion is newer than this build's v$newVersion")
    }

    /**
     * Returns null once refused, otherwise the cached handle or a newly opened one; any exception
     * while opening, not only a downgrade, marks the store refused.
     */
    private fun db(): SQLiteDatabase? {
        if (newer) return null
        cached?.let { return it }
        return try {
            writableDatabase.also { cached = it }
        } catch (e: Exception) {
            Log.w("WikStore", "room store refused: ${e.message}")
            newer = true
            null
        }
    }

    // Without a usable database the block still runs, just outside a transaction.
    override fun <T> tx(block: () -> T): T {
        // Android transactions nest, so when put or delete call tx inside an outer tx they join
        // it; if block throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // work back.
        val d = db() ?: return block()
        d.beginTransaction()
        try {
            val r = block()
            d.setTransactionSuccessful()
            return r
        } finally {
            d.endTransaction()
        }
    }

    /**
     * The order matches the three placeholders in WHERE_ROOM; callers append an id to fill the
     * extra "id=?".
     */
    private fun args(k: RoomKey) = arrayOf(k.server, k.account, k.room)

    private val WHERE_ROOM = "server=? AND account=? AND room=?"

    override fun rows(key: RoomKey): List<StoredRow> {
        val d = db() ?: return emptyList()
        val out = ArrayList<StoredRow>()
        // Ties on ts are broken by rowid, so posts with equal timestamps keep a stable order
        // between calls.
        d.query("posts", COLS, WHERE_ROOM, args(key), null, null, "ts, rowid").use { c ->
            while (c.moveToNext()) out.add(rowAt(c))
        }
        return out
    }

    override fun row(key: RoomKey, id: String): StoredRow? {
        val d = db() ?: return null
        return d.query("posts", COLS, "$WHERE_ROOM AND id=?", args(key) + id, null, null, null).use { c ->
            if (c.moveToNext()) rowAt(c) else null
        }
    }

    override fun roomOf(server: String, account: String, id: String): String? {
        val d = db() ?: return null
        // The limit of "1" means that if the id exists in several rooms, only the room of
        // whichever row SQLite yields first is returned.
        return d.query("posts", arrayOf("room"), "server=? AND account=? AND id=?",
            arrayOf(server, account, id), null, null, null, "1").use { c ->
            if (c.moveToNext()) c.getString(0) else null
        }
    }

    /**
     * Column positions follow COLS; a null local column gives a null pend, and so does unreadable
     * JSON through pendOf.
     */
    private fun rowAt(c: Cursor) = StoredRow(
        id = c.getString(0), folderId = c.getString(1), ts = c.getLong(2), wire = c.getString(3),
        state = c.getInt(4), pend = if (c.isNull(5)) null else pendOf(c.getString(5)),
        madeAt = c.getLong(6), sender = c.getString(7) ?: "",
    )

    override fun put(key: RoomKey, rows: List<StoredRow>) {
        val d = db() ?: return
        tx {
            // CONFLICT_REPLACE overwrites an existing post with the same key in full, so a row
            // whose pend is null clears any stored local value.
            for (r in rows) d.insertWithOnConflict("posts", null, ContentValues().apply {
                put("server", key.server); put("account", key.account); put("room", key.room)
                put("id", r.id); put("folder_id", r.folderId); put("ts", r.ts); put("wire", r.wire)
                put("state", r.state); put("local", r.pend?.let { jsonOf(it) }); put("made_at", r.madeAt)
                put("sender", r.sender)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    override fun delete(key: RoomKey, ids: Collection<String>) {
        val d = db() ?: return
        // Each id is deleted separately inside one transaction; ids that are not present are
        // skipped without error.
        tx { ids.forEach { d.delete("posts", "$WHERE_ROOM AND id=?", args(key) + it) } }
    }

    override fun deleteRoom(key: RoomKey) {
        val d = db() ?: return
        // Only posts are removed; the room's opened_at row and wall entries stay until forgetRoom
        // or dropMembersOfRoom is called.
        d.delete("posts", WHERE_ROOM, args(key))
    }

    /**
     * A blank server empties all three tables; otherwise every account's rows for that server are
     * removed.
     */
    override fun forget(server: String) {
        val d = db() ?: return
        tx {
            listOf("posts", "rooms", "wall").forEach { t ->
                if (server.isBlank()) d.delete(t, null, null)
                else d.delete(t, "server=?", arrayOf(server))
            }
        }
    }

    override fun opened(key: RoomKey, at: Long) {
        val d = db() ?: return
        // Replacing keeps one row per room, holding whatever at was passed last.
        d.insertWithOnConflict("rooms", null, ContentValues().apply {
            put("server", key.server); put("account", key.account); put("room", key.room); put("opened_at", at)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun rooms(): List<RoomUse> {
        val d = db() ?: return emptyList()
        val out = ArrayList<RoomUse>()
        // Only rooms with at least one post appear; size is counted in bytes of wire, not
        // characters (with UTF-8 text, wires "ab" and "é" sum to 2+2=4), and never-opened rooms
        // get 0 through COALESCE.
        d.rawQuery(
            "SELECT p.server, p.account, p.room, SUM(LENGTH(CAST(p.wire AS BLOB))), COALESCE(r.opened_at, 0) " +
                "FROM posts p LEFT JOIN rooms r ON r.server=p.server AND r.account=p.account AND r.room=p.room " +
                "GROUP BY p.server, p.account, p.room", null,
        ).use { c ->
            while (c.moveToNext()) out.add(RoomUse(RoomKey(c.getString(0), c.getString(1), c.getString(2)), c.getLong(3), c.getLong(4)))
        }
        return out
    }

    override fun dropMembers(server: String, account: String, ids: Collection<String>) {
        val d = db() ?: return
        // Removes each id from every scope of the account, not just one.
        tx { ids.forEach { d.delete("wall", "server=? AND account=? AND id=?", arrayOf(server, account, it)) } }
    }

    override fun dropMembersOfRoom(server: String, account: String, room: String) {
        val d = db() ?: return
        // Clears this room's entries from all scopes of the account.
        d.delete("wall", "server=? AND account=? AND room=?", arrayOf(server, account, room))
    }

    override fun forgetRoom(key: RoomKey) {
        val d = db() ?: return
        d.delete("rooms", WHERE_ROOM, args(key))
    }

    override fun deleteSender(server: String, account: String, sender: String): List<String> {
        val d = db() ?: return emptyList()
        val ids = ArrayList<String>()
        // The matching ids are read before the delete, so the returned list names every post
        // removed, across all rooms of the account.
        d.query("posts", arrayOf("id"), "server=? AND account=? AND sender=?", arrayOf(server, account, sender), null, null, null)
            .use { c -> while (c.moveToNext()) ids.add(c.getString(0)) }
        d.delete("posts", "server=? AND account=? AND sender=?", arrayOf(server, account, sender))
        return ids
    }

    override fun members(server: String, account: String, scope: String): List<WallMember> {
        val d = db() ?: return emptyList()
        val out = ArrayList<WallMember>()
        // Sorted by rank in ascending order; the order among members with equal rank is not fixed.
        d.query("wall", arrayOf("id", "room", "rank", "meta"), "server=? AND account=? AND scope=?",
            arrayOf(server, account, scope), null, null, "rank").use { c ->
            while (c.moveToNext()) out.add(WallMember(c.getString(0), c.getString(1), c.getInt(2), c.getString(3)))
        }
        return out
    }

    /**
     * Replaces the scope's whole list in one transaction; an empty list just clears it, and if ids
     * repeat, the later entry wins through CONFLICT_REPLACE.
     */
    override fun setMembers(server: String, account: String, scope: String, members: List<WallMember>) {
        val d = db() ?: return
        tx {
            d.delete("wall", "server=? AND account=? AND scope=?", arrayOf(server, account, scope))
            for (m in members) d.insertWithOnConflict("wall", null, ContentValues().apply {
                put("server", server); put("account", account); put("scope", scope)
                put("rank", m.rank); put("id", m.id); put("room", m.room); put("meta", m.meta)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    companion object {
        /**
         * Raising this wipes stored data through onUpgrade; a file with a higher version makes the
         * store refused.
         */
        const val DB_VERSION = 2
        private const val DB_NAME = "wik_rooms.db"
        /**
         * rowAt reads these columns by position, so reordering them means changing rowAt too.
         */
        private val COLS = arrayOf("id", "folder_id", "ts", "wire", "state", "local", "made_at", "sender")

        /**
         * A missing array gives an empty list; a missing or unconvertible element becomes "" or 0
         * instead of failing.
         */
        private fun strings(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).map { a.optString(it, "") }
        private fun longs(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).map { a.optLong(it, 0L) }

        /**
         * Reply fields are written only when non-null, so pendOf can turn their absence back into
         * null.
         */
        fun jsonOf(p: PendingSend): String = JSONObject().apply {
            put("kind", p.kind); put("account", p.account); put("label", p.label); put("text", p.text)
            put("names", JSONArray(p.names)); put("sizes", JSONArray(p.sizes)); put("mimes", JSONArray(p.mimes))
            put("uris", JSONArray(p.uris)); put("previews", JSONArray(p.previews)); put("room", p.room)
            put("folder", p.folder); put("post_id", p.postId); put("floor_ts", p.floorTs)
            p.replyToId?.let { put("reply_to_id", it) }
            p.replySnippet?.let { put("reply_snippet", it) }
            p.replySenderLabel?.let { put("reply_sender_label", it) }
        }.toString()

        /**
         * Missing scalar fields fall back to "" or 0; only malformed JSON or an exception from the
         * constructor gives null, with a warning logged.
         */
        fun pendOf(s: String): PendingSend? = try {
            val o = JSONObject(s)
            PendingSend(o.optString("kind"), o.optString("account"), o.optString("label"), o.optString("text"),
                strings(o.optJSONArray("names")), longs(o.optJSONArray("sizes")), strings(o.optJSONArray("mimes")),
                strings(o.optJSONArray("uris")), strings(o.optJSONArray("previews")), o.optString("room"),
                o.optString("folder"),
                replyToId = optStringOrNull(o, "reply_to_id"),
                replySnippet = optStringOrNull(o, "reply_snippet"),
                replySenderLabel = optStringOrNull(o, "reply_sender_label"),
                postId = o.optString("post_id"),
                floorTs = o.optLong("floor_ts", 0L))
        } catch (e: Exception) {
            Log.w("WikStore", "pending row unreadable: ${e.message}")
            null
        }

        /**
         * Absent keys and JSON nulls both become null, where plain optString would give "" for an
         * absent key.
         */
        private fun optStringOrNull(obj: JSONObject, key: String): String? =
            if (obj.has(key) && !obj.isNull(key)) obj.optString(key) else null
    }
}
