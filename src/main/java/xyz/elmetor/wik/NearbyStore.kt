/*
 * Persists a local relay's state in SQLite and on disk: rooms with their generated network name,
 * passphrase and port, memberships, login tokens, synced preferences, chat messages, file posts
 * with their extra attachments, reactions and stars. Uploaded bytes sit as one file per id under
 * the room's blob directory. A single process-wide instance is reached through get, and every
 * method opens the helper's database on demand. Writes that add or remove room content pass
 * through writing, which checks an in-memory freeze set and the persisted moved_to column under
 * one lock, so a room that is moving or has moved refuses them with RoomFrozen. Reads build JSON
 * for clients: history merges messages and files into one list ordered by timestamp, with
 * per-wallet stars and grouped reactions, and the export methods list the live rows.
 */
package xyz.elmetor.wik

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.File
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The relay's storage: rooms, memberships, login sessions, user preferences, message and file metadata,
 * reactions and stars live in a local SQLite database, file bytes live as blobs on disk.
 */
class NearbyStore private constructor(
    context: Context,
) : SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    /**
     * Application context kept for the life of the process; it is only used to find the app's
     * private files directory for blobs.
     */
    private val appCtx = context.applicationContext

    // Rooms this relay is moving to a new host. Held in memory only: a restart lifts every freeze.
    private val frozenLock = Any()
    /**
     * Ids of rooms currently frozen. It is read and written only while holding frozenLock, the
     * same lock writing() holds for a whole write, so a freeze waits for any write already in
     * progress.
     */
    private val frozen = HashSet<String>()

    /** A room this relay holds, as created by its founder. */
    data class Room(
        val id: String,
        val name: String,
        val icon: String,
        val hostWallet: String,
        val netName: String,
        val passphrase: String,
        val port: Int,
        val createdAt: Long,
    )

    /**
     * Holds the singleton, the schema name and version, and shared constants such as the role
     * strings stored in room_members.
     */
    companion object {
        // Role stored for the wallet that created a room; memberWallets leaves these rows out.
        const val ROLE_FOUNDER = "founder"
        const val ROLE_MEMBER = "member"

        // Volatile so that a thread reading it outside the lock sees a fully constructed store.
        @Volatile private var instance: NearbyStore? = null

        // Double-checked: the first null check skips the lock once the store exists, and the
        // second, inside the lock, stops two racing callers from each building one.
        fun get(context: Context): NearbyStore =
            instance ?: synchronized(this) {
                // Only the application context of the passed context is used, so a shorter-lived
                // context handed in here is not retained.
                instance ?: NearbyStore(context).also { instance = it }
            }

        private const val DB_NAME = "wik_nearby.db"
        // Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; onCreate must
        // then already build the new schema, as it does for version 4 here.
        private const val DB_VERSION = 4

        /** MIME type served for files whose upload did not name one. */
        const val MIME_DEFAULT = "application/octet-stream"

        /** Prefix of the network names given to new rooms. */
        private const val DIRECT_NET_PREFIX = "DIRECT-Wk-"
        // Log tag shared by schema, freeze and refusal messages.
        private const val TAG = "WikNearby"

        // At most this many distinct reaction symbols on one post.
        private const val MAX_REACTIONS_PER_POST = 18

        /** Cryptographic randomness for session tokens, network names and passphrases. */
        private val random = SecureRandom()
    }

    /**
     * Runs once, for a database that does not yet exist, and builds the version-4 schema in full,
     * so onUpgrade never runs on it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // moved_to holds the JSON written by markMoved; null means the room still lives on this
        // relay.
        db.execSQL(
            """CREATE TABLE rooms (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                icon TEXT NOT NULL,
                host_wallet TEXT NOT NULL,
                net_name TEXT NOT NULL,
                passphrase TEXT NOT NULL,
                port INTEGER NOT NULL,
                created_at INTEGER NOT NULL,
                moved_to TEXT
            )"""
        )
        // The composite key allows one row per wallet per room, which addMember's conflict-ignore
        // relies on.
        db.execSQL(
            "CREATE TABLE room_members (room_id TEXT NOT NULL, wallet TEXT NOT NULL, role TEXT NOT NULL, " +
                "joined_at INTEGER NOT NULL, PRIMARY KEY (room_id, wallet))"
        )
        // token is the 64-character hex string from mintSession; expires_at is in epoch
        // milliseconds and is compared against the current clock.
        db.execSQL(
            "CREATE TABLE sessions (token TEXT PRIMARY KEY, wallet TEXT NOT NULL, expires_at INTEGER NOT NULL)"
        )
        // A null deleted_at marks a live message; tombstone sets it instead of removing the row.
        // The reply columns copy the quoted post's snippet and label at posting time.
        db.execSQL(
            """CREATE TABLE messages (
                id TEXT PRIMARY KEY,
                room_id TEXT NOT NULL,
                sender_wallet TEXT NOT NULL,
                sender_label TEXT,
                wallet_type TEXT,
                content TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                deleted_at INTEGER,
                reply_to_id TEXT,
                reply_snippet TEXT,
                reply_sender_label TEXT
            )"""
        )
        // One row per file post, which is also that post's first attachment; its id names the blob
        // file and the download URL. edited_at is set when addItems appends attachments.
        db.execSQL(
            """CREATE TABLE files (
                id TEXT PRIMARY KEY,
                room_id TEXT NOT NULL,
                sender_wallet TEXT NOT NULL,
                sender_label TEXT,
                wallet_type TEXT,
                filename TEXT NOT NULL,
                size INTEGER NOT NULL,
                mime_type TEXT,
                caption TEXT,
                created_at INTEGER NOT NULL,
                deleted_at INTEGER,
                edited_at INTEGER,
                reply_to_id TEXT,
                reply_snippet TEXT,
                reply_sender_label TEXT
            )"""
        )
        // Attachments 2..n of a multi-file post; attachment 1 is the file's own row, whose id is their post_id.
        db.execSQL(
            "CREATE TABLE post_items (id TEXT PRIMARY KEY, post_id TEXT NOT NULL, room_id TEXT NOT NULL, " +
                "filename TEXT NOT NULL, size INTEGER NOT NULL, mime_type TEXT, position INTEGER NOT NULL, " +
                "created_at INTEGER NOT NULL)"
        )
        // No primary key: one reaction per account and symbol is kept by toggleReaction deleting
        // before it inserts, not by the schema. account is null on rows from before version 3.
        db.execSQL(
            "CREATE TABLE message_reactions (message_id TEXT NOT NULL, room_id TEXT NOT NULL, " +
                "emoji TEXT NOT NULL, sender_label TEXT NOT NULL, account TEXT, created_at INTEGER NOT NULL)"
        )
        // The composite key lets setStar ignore a second star by the same wallet on the same post.
        db.execSQL(
            "CREATE TABLE stars (wallet TEXT NOT NULL, post_id TEXT NOT NULL, room_id TEXT NOT NULL, " +
                "PRIMARY KEY (wallet, post_id))"
        )
        // One value per wallet and key; setPref's replace relies on this key to overwrite.
        db.execSQL(
            "CREATE TABLE user_preferences (wallet_address TEXT NOT NULL, pref_key TEXT NOT NULL, " +
                "pref_value TEXT NOT NULL, PRIMARY KEY (wallet_address, pref_key))"
        )
        // Serves the per-room lookups of history and the exports, which also order by created_at.
        db.execSQL("CREATE INDEX idx_messages_room ON messages (room_id, created_at)")
        db.execSQL("CREATE INDEX idx_files_room ON files (room_id, created_at)")
        // Serves itemsOf, extrasCount and exportFiles, which look up a post's extras by post_id in
        // position order.
        db.execSQL("CREATE INDEX idx_items_post ON post_items (post_id, position)")
        // Serves reactionsOf's per-message lookup.
        db.execSQL("CREATE INDEX idx_reactions_msg ON message_reactions (message_id)")
    }

    /**
     * Each step runs for every older version, so a version-1 database gets all three steps in
     * order; for example, oldVersion 2 skips the first step and adds the account and file reply
     * columns.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Add, never drop.
        if (oldVersion < 2) {
            addColumn(db, "rooms", "moved_to", "TEXT")
        }
        if (oldVersion < 3) {
            // Reactions from this version on record the account that left them.
            addColumn(db, "message_reactions", "account", "TEXT")
        }
        // Adds the reply columns that insertFilePost writes and history and exportFiles read for
        // files, so those statements find them on an upgraded database.
        if (oldVersion < 4) {
            addColumn(db, "files", "reply_to_id", "TEXT")
            addColumn(db, "files", "reply_snippet", "TEXT")
            addColumn(db, "files", "reply_sender_label", "TEXT")
        }
    }

    /** Try to add a column and make a still missing one LOUD in the log. */
    private fun addColumn(db: SQLiteDatabase, table: String, column: String, type: String) {
        // ALTER TABLE throws when the column already exists. The error is only logged at info
        // level, because the check below decides whether it matters.
        try {
            db.execSQL("ALTER TABLE $table ADD COLUMN $column $type")
        } catch (e: Exception) {
            Log.i(TAG, "ALTER $table ADD $column: ${e.message}")
        }
        // Checks the outcome instead of trusting the ALTER: an existing column passes silently, a
        // missing one logs an error, and the upgrade carries on either way.
        if (!hasColumn(db, table, column)) {
            Log.e(TAG, "$table still has no $column: this database is behind the code")
        }
    }

    private fun hasColumn(db: SQLiteDatabase, table: String, column: String): Boolean {
        db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            val nameIndex = cursor.getColumnIndex("name")
            // A cursor without a name field counts as the column being missing.
            if (nameIndex < 0) return false
            while (cursor.moveToNext()) {
                if (cursor.getString(nameIndex) == column) return true
            }
        }
        return false
    }

    /** Create a room: a fresh relay identity plus its founder's membership row. */
    fun createRoom(name: String, icon: String, hostWallet: String): Room {
        // A random UUID becomes the room id; its hash also picks the port below.
        val id = UUID.randomUUID().toString()
        // netName is the fixed prefix plus 4 random characters, and the passphrase is 12 random
        // characters, both from randomAlnum. port maps the id's hash into 42000..48999: masking
        // with 0x7fffffff clears the sign bit, so the remainder is never negative. For example, a
        // hash of -5 becomes 2147483643, whose remainder by 7000 is 2643, giving port 44643.
        val room =
            Room(
                id = id,
                name = name,
                icon = icon,
                hostWallet = hostWallet,
                netName = DIRECT_NET_PREFIX + randomAlnum(4),
                passphrase = randomAlnum(12),
                port = 42000 + (id.hashCode() and 0x7fffffff) % 7000,
                createdAt = System.currentTimeMillis(),
            )
        // The insert's result is not checked; the founder row is added and the Room is returned
        // either way.
        writableDatabase.insert(
            "rooms",
            null,
            ContentValues().apply {
                put("id", room.id)
                put("name", room.name)
                put("icon", room.icon)
                put("host_wallet", room.hostWallet)
                put("net_name", room.netName)
                put("passphrase", room.passphrase)
                put("port", room.port)
                put("created_at", room.createdAt)
            },
        )
        // Registers the creator with ROLE_FOUNDER, which memberWallets later excludes.
        addMember(room.id, hostWallet, ROLE_FOUNDER)
        return room
    }

    /** The room with the given id, or null. */
    fun getRoom(id: String): Room? =
        readableDatabase
            .rawQuery(
                "SELECT id, name, icon, host_wallet, net_name, passphrase, port, created_at " +
                    "FROM rooms WHERE id = ?",
                arrayOf(id),
            )
            .use { c ->
                if (!c.moveToFirst()) return null
                // Column indexes follow the SELECT order. The return null above leaves getRoom
                // itself through the inline use, which still closes the cursor.
                Room(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getInt(6), c.getLong(7))
            }

    /** The role of a wallet in a room, or null when it is not a member. */
    fun roleOf(roomId: String, wallet: String): String? =
        readableDatabase
            .rawQuery(
                "SELECT role FROM room_members WHERE room_id = ? AND wallet = ?",
                arrayOf(roomId, wallet),
            )
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }

    /** Add a wallet to a room's members; re-adding one keeps its first-joined date. */
    fun addMember(roomId: String, wallet: String, role: String) {
        // CONFLICT_IGNORE leaves an existing (room, wallet) row untouched, keeping both the first
        // joined_at and the first role. Calling this again with a different role therefore does
        // not change a member's role.
        writableDatabase.insertWithOnConflict(
            "room_members",
            null,
            ContentValues().apply {
                put("room_id", roomId)
                put("wallet", wallet)
                put("role", role)
                put("joined_at", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_IGNORE,
        )
    }

    /** Mint a fresh login token for `wallet` and persist it; expired tokens are swept on the way. */
    fun mintSession(wallet: String, expiresAt: Long): String {
        // 32 random bytes from the shared SecureRandom give 256 bits per token.
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        // Each byte formats as exactly two lowercase hex digits (a negative byte such as -1
        // becomes ff), so the token is always 64 characters.
        val token = bytes.joinToString("") { String.format(Locale.ROOT, "%02x", it) }
        val db = writableDatabase
        // Opportunistic cleanup so the table does not grow forever.
        db.delete("sessions", "expires_at < ?", arrayOf(System.currentTimeMillis().toString()))
        // expiresAt is stored as given; a value already in the past yields a token that
        // walletForToken never accepts.
        db.insert(
            "sessions",
            null,
            ContentValues().apply {
                put("token", token)
                put("wallet", wallet)
                put("expires_at", expiresAt)
            },
        )
        return token
    }

    /** The wallet a live (unexpired) login token belongs to, or null. */
    fun walletForToken(token: String): String? {
        // A blank token is answered without a query, so an empty or whitespace-only value never
        // matches a stored row.
        if (token.isBlank()) return null
        // Strictly greater: a token whose expires_at equals the current millisecond is already
        // dead, while the sweep in mintSession only removes tokens strictly below it. The time is
        // bound as a string, which SQLite compares as a number because of the column's INTEGER
        // affinity.
        return readableDatabase
            .rawQuery(
                "SELECT wallet FROM sessions WHERE token = ? AND expires_at > ?",
                arrayOf(token, System.currentTimeMillis().toString()),
            )
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }

    /** All of a wallet's synced preferences, as a JSON object of key/value strings. */
    fun prefs(wallet: String): JSONObject {
        // Keys come from the primary key, so each appears once; an unknown wallet gives an empty
        // object.
        val out = JSONObject()
        readableDatabase
            .rawQuery(
                "SELECT pref_key, pref_value FROM user_preferences WHERE wallet_address = ?",
                arrayOf(wallet),
            )
            .use { c -> while (c.moveToNext()) out.put(c.getString(0), c.getString(1)) }
        return out
    }

    /** Insert or overwrite one preference of a wallet. */
    fun setPref(wallet: String, key: String, value: String) {
        // CONFLICT_REPLACE deletes the old (wallet, key) row and inserts the new one, so the last
        // write wins.
        writableDatabase.insertWithOnConflict(
            "user_preferences",
            null,
            ContentValues().apply {
                put("wallet_address", wallet)
                put("pref_key", key)
                put("pref_value", value)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /** The display label a wallet chose, or its shortened address when it chose none. */
    fun userLabel(wallet: String): String =
        readableDatabase
            .rawQuery(
                "SELECT pref_value FROM user_preferences WHERE wallet_address = ? AND pref_key = ?",
                arrayOf(wallet, "display_name"),
            )
            .use { c -> if (c.moveToFirst()) c.getString(0).trim() else "" }
            .ifBlank { wallet.take(5) }

    /** Freeze a room: until it is unfrozen, new posts, files and reactions are refused. Idempotent. */
    fun freeze(roomId: String) {
        // Adding under frozenLock means this waits for any write currently inside writing, and
        // every later write sees the room as frozen. A second freeze of the same room changes
        // nothing.
        synchronized(frozenLock) { frozen += roomId }
        Log.i(TAG, "move: room $roomId frozen -- new posts, files and reactions are refused")
    }

    /** Lift a freeze, e.g. when a move did not finish. */
    fun unfreeze(roomId: String) {
        // remove returns false when the room was not frozen, so unfreezing an unknown or already
        // released room logs nothing.
        val was = synchronized(frozenLock) { frozen.remove(roomId) }
        if (was) Log.i(TAG, "move: room $roomId unfrozen (the move did not finish)")
    }

    /** Run a write against a room, refusing while the room is moving -- or after it has moved.
     *
     * The check shares a lock with freeze(), so no write slips in once a room is frozen. */
    private inline fun <T> writing(roomId: String, what: String, block: () -> T): T {
        // The lock is held across both the check and the block. Writes to all rooms therefore run
        // one at a time here, and a freeze cannot land between the check and the write.
        synchronized(frozenLock) {
            // Two sources are checked: the in-memory set for a move in progress, and the persisted
            // moved_to via movedTo, which survives restarts. An unparseable moved_to reads as not
            // moved.
            if (roomId in frozen || movedTo(roomId) != null) {
                Log.w(TAG, "move: $what in room $roomId refused -- the room is moving or has moved")
                // Thrown before block runs, so nothing is written; writingFiles catches this type
                // to clean up.
                throw RoomFrozen(roomId, what)
            }
            // Returns from writing itself as a non-local return out of the inline synchronized
            // block, which releases the lock on the way out.
            return block()
        }
    }

    /**
     * Save one chat message. Throws [RoomFrozen] while the room is moving or after it has moved.
     */
    fun insertMessage(
        id: String,
        roomId: String,
        wallet: String,
        label: String,
        walletType: String,
        text: String,
        ts: Long,
        replyToId: String?,
        replySnippet: String?,
        replySenderLabel: String?,
    ) = writing(roomId, "post") {
        // SQLiteDatabase.insert reports failure by returning -1 instead of throwing, and the
        // result is ignored, so a repeated id leaves the earlier message as it was.
        writableDatabase.insert("messages", null,
            ContentValues().apply {
                put("id", id)
                put("room_id", roomId)
                put("sender_wallet", wallet)
                put("sender_label", label)
                put("wallet_type", walletType)
                put("content", text)
                put("created_at", ts)
                // The reply fields may be null; ContentValues stores them as SQL NULL, which
                // history and the export turn into empty strings.
                put("reply_to_id", replyToId)
                put("reply_snippet", replySnippet)
                put("reply_sender_label", replySenderLabel)
            })
        // Makes the block's result Unit, so insertMessage returns nothing instead of the row id.
        Unit
    }

    /**
     * Like [writing], but when the write is refused the uploads' blob files are deleted before the
     * refusal is rethrown, since no row will reference them.
     */
    private inline fun <T> writingFiles(roomId: String, what: String, uploads: List<Upload>, block: () -> T): T =
        try {
            // Only RoomFrozen triggers the cleanup; any other exception from the block propagates
            // with the blob files left in place.
            writing(roomId, what, block)
        } catch (e: RoomFrozen) {
            // Each upload's bytes are looked for at blobFile(roomId, id); delete returns false
            // without throwing when the file is absent.
            uploads.forEach { blobFile(roomId, it.id).delete() }
            // Rethrown so the caller still sees the refusal.
            throw e
        }

    /** Save one file post; the first upload is the post itself. Refuses while the room is moving -- and removes the refused bytes. */
    fun insertFilePost(
        roomId: String,
        wallet: String,
        label: String,
        walletType: String,
        uploads: List<Upload>,
        caption: String?,
        ts: Long,
        replyToId: String? = null,
        replySnippet: String? = null,
        replySenderLabel: String? = null,
    ) = writingFiles(roomId, "file post", uploads) {
        val db = writableDatabase
        // The first upload becomes the files row and the post id; an empty list throws
        // NoSuchElementException here, before anything is written.
        val first = uploads.first()
        // The post row and its extras commit together. If any step throws, endTransaction runs
        // without setTransactionSuccessful and rolls all of them back.
        db.beginTransaction()
        try {
            db.insert("files", null,
                ContentValues().apply {
                    put("id", first.id)
                    put("room_id", roomId)
                    put("sender_wallet", wallet)
                    put("sender_label", label)
                    put("wallet_type", walletType)
                    put("filename", first.filename)
                    put("size", first.size)
                    put("mime_type", first.mimeType)
                    put("caption", caption)
                    put("created_at", ts)
                    put("reply_to_id", replyToId)
                    put("reply_snippet", replySnippet)
                    put("reply_sender_label", replySenderLabel)
                })
            // The remaining uploads get positions 1, 2 and so on in list order; three uploads, for
            // example, store one files row and two post_items at positions 1 and 2.
            insertItems(db, first.id, roomId, uploads.drop(1), 1, ts)
            db.setTransactionSuccessful()
        } finally {
            // Always ends the transaction, committing only if it was marked successful.
            db.endTransaction()
        }
    }

    /** Add attachments to an existing file post. Same rule and same cleanup as [insertFilePost]. */
    fun addItems(post: FilePost, uploads: List<Upload>, ts: Long) =
        writingFiles(post.roomId, "gallery items", uploads) {
            val db = writableDatabase
            db.beginTransaction()
            try {
                // New extras continue after the existing ones: a post with extras at positions 1
                // and 2 that gets three new uploads stores them at 3, 4 and 5. The start comes
                // from the count, not the highest position.
                insertItems(db, post.id, post.roomId, uploads, extrasCount(post.id) + 1, ts)
                // Marks the post as edited at the same timestamp the new items carry; history
                // passes it on as edited_at.
                db.execSQL("UPDATE files SET edited_at = ? WHERE id = ?", arrayOf(ts, post.id))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }

    /**
     * Writes each upload as an extra of postId at position from + index, all stamped with the same
     * time. It starts no transaction of its own, so callers wrap it in theirs.
     */
    private fun insertItems(db: SQLiteDatabase, postId: String, roomId: String, items: List<Upload>, from: Int, at: Long) {
        items.forEachIndexed { index, it ->
            db.insert("post_items", null, ContentValues().apply {
                put("id", it.id)
                put("post_id", postId)
                put("room_id", roomId)
                put("filename", it.filename)
                put("size", it.size)
                put("mime_type", it.mimeType)
                put("position", from + index)
                put("created_at", at)
            })
        }
    }

    /** How many attachments a post already carries beyond its first one. */
    fun extrasCount(postId: String): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM post_items WHERE post_id = ?", arrayOf(postId)).use {
            // COUNT(*) always yields one row, so a post with no extras answers 0.
            if (it.moveToFirst()) it.getInt(0) else 0
        }

    /**
     * Ownership snapshot of a files row; deleted is true once tombstone has set deleted_at.
     */
    data class FilePost(val id: String, val roomId: String, val senderWallet: String, val deleted: Boolean)

    /** A file post's ownership, or null when it is unknown. */
    fun filePost(id: String): FilePost? =
        readableDatabase.rawQuery("SELECT id, room_id, sender_wallet, deleted_at FROM files WHERE id = ?", arrayOf(id)).use {
            /**
             * Only files rows are searched, so the id of an extra attachment or of a chat message
             * gives null.
             */
            if (it.moveToFirst()) FilePost(it.getString(0), it.getString(1), it.getString(2), !it.isNull(3)) else null
        }

    /** A post's attachments, first one first, each with the URL a member downloads it from. */
    fun itemsOf(postId: String): JSONArray {
        // Tombstoned posts are answered too, since deleted_at is not checked; an unknown id yields
        // an empty array.
        val out = JSONArray()
        readableDatabase.rawQuery("SELECT id, filename, size, mime_type FROM files WHERE id = ?", arrayOf(postId)).use {
            // The files row supplies attachment 1 under the post's own id.
            if (it.moveToFirst()) out.put(itemJson(it.getString(0), it.getString(1), it.getLong(2), it.getString(3)))
        }
        readableDatabase.rawQuery(
            "SELECT id, filename, size, mime_type FROM post_items WHERE post_id = ? ORDER BY position", arrayOf(postId),
        ).use {
            // Extras follow in position order, matching the numbers insertItems assigned.
            while (it.moveToNext()) out.put(itemJson(it.getString(0), it.getString(1), it.getLong(2), it.getString(3)))
        }
        return out
    }

    /** Which room a stored file belongs to, its filename and its MIME type, or null when it does not exist. */
    fun blobInfo(id: String): Triple<String, String, String>? {
        // Live file posts are looked up first. A tombstoned post's id falls through to the second
        // query and finds nothing, and its extras are hidden as well by the join on the post's
        // deleted_at.
        readableDatabase.rawQuery(
            "SELECT room_id, filename, mime_type FROM files WHERE id = ? AND deleted_at IS NULL", arrayOf(id),
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                // A null mime_type is answered as MIME_DEFAULT, so the third value is never null.
                return Triple(cursor.getString(0), cursor.getString(1), cursor.getString(2) ?: MIME_DEFAULT)
            }
        }
        // An extra attachment answers under its own id, as long as its post is not deleted.
        readableDatabase.rawQuery(
            "SELECT i.room_id, i.filename, i.mime_type FROM post_items i JOIN files f ON f.id = i.post_id" +
                " WHERE i.id = ? AND f.deleted_at IS NULL",
            arrayOf(id),
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return Triple(cursor.getString(0), cursor.getString(1), cursor.getString(2) ?: MIME_DEFAULT)
            }
        }
        // Null both for an unknown id and for a deleted post or any of its extras.
        return null
    }

    /** The wallet that posted a message or file, or null when unknown to this room. */
    fun senderOf(roomId: String, id: String): String? {
        // messages is searched first, then files, and the first hit wins. Neither query checks
        // deleted_at, so a tombstoned post still reports its sender.
        for (table in listOf("messages", "files")) {
            readableDatabase.rawQuery(
                "SELECT sender_wallet FROM $table WHERE id = ? AND room_id = ?", arrayOf(id, roomId),
            ).use { cursor -> if (cursor.moveToFirst()) return cursor.getString(0) }
        }
        return null
    }

    /** Mark a message or file as deleted (the relay keeps the tombstone). Writes are refused while moving. */
    fun tombstone(roomId: String, id: String, now: Long) = writing(roomId, "delete") {
        // Runs against both tables because the id may name either. The deleted_at IS NULL guard
        // keeps the first deletion time when a post is tombstoned twice. Reactions, stars, extras
        // and blob files are left as they are.
        writableDatabase.execSQL("UPDATE messages SET deleted_at = ? WHERE id = ? AND room_id = ? AND deleted_at IS NULL", arrayOf(now, id, roomId))
        writableDatabase.execSQL("UPDATE files SET deleted_at = ? WHERE id = ? AND room_id = ? AND deleted_at IS NULL", arrayOf(now, id, roomId))
    }

    /**
     * Flip one reaction and return the message's reactions grouped by symbol.
     *
     * One reaction per account and symbol; a post takes at most [MAX_REACTIONS_PER_POST] distinct symbols.
     */
    fun toggleReaction(
        roomId: String,
        id: String,
        emoji: String,
        account: String,
        label: String,
    ): Reactions = writing(roomId, "reaction") {
        val db = writableDatabase
        // Step one: removing this account's own reaction with this symbol is the toggle-off, and
        // more than zero deleted rows means the call is done.
        var handled =
            db.delete("message_reactions", "message_id = ? AND emoji = ? AND account = ?",
                arrayOf(id, emoji, account)) > 0
        // Step two runs only when nothing was removed. A pre-account row (null account) with the
        // same label counts as this account's only if provesOneAccount ties the label to it alone.
        if (!handled && provesOneAccount(db, roomId, label, account)) {
            // A reaction without an account is removed by its label once the label provably belongs to this account.
            handled =
                db.delete("message_reactions", "message_id = ? AND emoji = ? AND account IS NULL AND sender_label = ?",
                    arrayOf(id, emoji, label)) > 0
        }
        // Step three is the cap: COUNT(DISTINCT emoji) counts the symbols already on the post, and
        // the SUM counts rows with this symbol. An add is refused only for a new symbol once 18
        // are present; with 18 symbols, a 19th is refused while adding one of the 18 is allowed.
        // With no reactions the SUM is NULL, read as 0, and the count of 0 keeps full false.
        val full =
            !handled &&
                db.rawQuery(
                    "SELECT COUNT(DISTINCT emoji), SUM(CASE WHEN emoji = ? THEN 1 ELSE 0 END) " +
                        "FROM message_reactions WHERE message_id = ?",
                    arrayOf(emoji, id),
                ).use { c ->
                    c.moveToFirst() && c.getInt(0) >= MAX_REACTIONS_PER_POST && c.getInt(1) == 0
                }
        // When nothing was removed and the cap allows it, the reaction is added, stamped with the
        // current clock so reactionsOf and history list it last.
        if (!handled && !full) {
            db.insert(
                "message_reactions",
                null,
                ContentValues().apply {
                    put("message_id", id)
                    put("room_id", roomId)
                    put("emoji", emoji)
                    put("sender_label", label)
                    put("account", account)
                    put("created_at", System.currentTimeMillis())
                },
            )
        }
        // Returns the fresh grouping in all three outcomes, including a refused add, read while
        // still inside the lock.
        reactionsOf(db, id)
    }

    /** Grouped reactions as two parallel JSON objects: `{emoji:[people]}` labels and `{emoji:[accounts]}`.
     *  Accounts align index by index with labels; a pre-account reaction carries "". */
    private fun reactionsOf(db: SQLiteDatabase, messageId: String): Reactions {
        // Both objects are keyed by symbol. Within each array, entries follow created_at, so index
        // i in labels and index i in accounts come from the same row.
        val grouped = JSONObject()
        val accounts = JSONObject()
        db.rawQuery(
            "SELECT emoji, sender_label, account FROM message_reactions WHERE message_id = ? " +
                "ORDER BY created_at",
            arrayOf(messageId),
        ).use { c ->
            while (c.moveToNext()) {
                // Creates the array for a symbol on its first row and appends to it after that.
                grouped.optJSONArray(c.getString(0)).let { a ->
                    val arr = a ?: JSONArray().also { x -> grouped.put(c.getString(0), x) }
                    arr.put(c.getString(1))
                }
                accounts.optJSONArray(c.getString(0)).let { a ->
                    val arr = a ?: JSONArray().also { x -> accounts.put(c.getString(0), x) }
                    // Pre-account rows put an empty string, which keeps both arrays the same
                    // length.
                    arr.put(c.getString(2) ?: "")
                }
            }
        }
        return Reactions(grouped, accounts)
    }

    /**
     * labels and accounts share keys and array lengths, as built by reactionsOf and mirrored per
     * message by history.
     */
    data class Reactions(val labels: JSONObject, val accounts: JSONObject)

    /** True when exactly one non-blank wallet has posted in the room under `label`, and it is `account`. */
    private fun provesOneAccount(db: SQLiteDatabase, roomId: String, label: String, account: String): Boolean {
        /**
         * Collects the distinct non-blank sender wallets, across both messages and files, that
         * posted under label in this room.
         */
        val seen = LinkedHashSet<String>()
        for (table in arrayOf("messages", "files")) {
            db.rawQuery(
                "SELECT DISTINCT sender_wallet FROM $table WHERE room_id = ? AND sender_label = ?",
                arrayOf(roomId, label),
            ).use { while (it.moveToNext()) it.getString(0)?.takeIf(String::isNotBlank)?.let(seen::add) }
        }
        /**
         * Zero wallets (the label never posted) and two or more (the label is shared) both fail; a
         * label used by wallets A and B gives false even when account is A.
         */
        if (seen.size != 1) return false
        return seen.first() == account
    }

    /** Record (`starred=true`) or remove a wallet's star on a post, server-side. */
    fun setStar(wallet: String, roomId: String, id: String, starred: Boolean) {
        val db = writableDatabase
        // Stars bypass writing, so they are still recorded or removed in a frozen or moved room,
        // and the post id is not checked to exist.
        if (starred) {
            // A repeated star is ignored by the (wallet, post_id) key, so starring twice is the
            // same as starring once.
            db.insertWithOnConflict(
                "stars",
                null,
                ContentValues().apply {
                    put("wallet", wallet)
                    put("post_id", id)
                    put("room_id", roomId)
                },
                SQLiteDatabase.CONFLICT_IGNORE,
            )
        } else {
            // Removing a star that does not exist deletes nothing and raises no error.
            db.delete("stars", "wallet = ? AND post_id = ?", arrayOf(wallet, id))
        }
    }

    /**
     * The wallet's VIEW of the room's chat: every message and file (metadata), each carrying that view's own
     * star flag and a batched `reactions` object of `{emoji:[labels]}`, oldest first, nothing modified.
     */
    fun history(roomId: String, wallet: String): JSONArray {
        // The view is built from the room's reactions, this wallet's stars, the live messages and
        // the live files with their items, and the merged list is then sorted by timestamp.
        val db = readableDatabase

        // Reactions of the whole room, one query, bucketed by message.
        val reactionsByMessage = HashMap<String, JSONObject>()
        // Parallel per-message maps, filled like reactionsOf but for the whole room at once, so
        // each post picks its own objects by id below.
        val accountsByMessage = HashMap<String, JSONObject>()
        // Ordered by created_at, so each symbol's labels and accounts arrays line up by index,
        // oldest first. Reactions on deleted posts are read but never attached.
        db.rawQuery(
            "SELECT message_id, emoji, sender_label, account FROM message_reactions " +
                "WHERE room_id = ? ORDER BY created_at",
            arrayOf(roomId),
        ).use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0)
                val grouped = reactionsByMessage.getOrPut(id) { JSONObject() }
                val accounts = accountsByMessage.getOrPut(id) { JSONObject() }
                val people = grouped.optJSONArray(c.getString(1)) ?: JSONArray().also { grouped.put(c.getString(1), it) }
                people.put(c.getString(2))
                val ids = accounts.optJSONArray(c.getString(1)) ?: JSONArray().also { accounts.put(c.getString(1), it) }
                // A null account becomes an empty string, as in reactionsOf.
                ids.put(c.getString(3) ?: "")
            }
        }

        // This wallet's stars in the room.
        val starred = HashSet<String>()
        // Only this wallet's stars are read, so the starred flag differs between wallets viewing
        // the same room.
        db.rawQuery(
            "SELECT post_id FROM stars WHERE wallet = ? AND room_id = ?",
            arrayOf(wallet, roomId),
        ).use { c -> while (c.moveToNext()) starred += c.getString(0) }

        // Carries the timestamp separately so the merge can sort without reading it back from the
        // JSON.
        data class Entry(val ts: Long, val json: JSONObject)

        val entries = ArrayList<Entry>()

        // Display names, resolved once per sender.
        val names = HashMap<String, String>()
        // Memoises userLabel per sender, so a sender with many posts costs one preference query.
        fun labelOf(wallet: String): String = names.getOrPut(wallet) { userLabel(wallet) }

        // No ORDER BY: the final sort orders everything.
        db.rawQuery(
            "SELECT id, sender_wallet, sender_label, wallet_type, content, created_at, reply_to_id, " +
                "reply_snippet, reply_sender_label FROM messages WHERE room_id = ? AND deleted_at IS NULL",
            arrayOf(roomId),
        ).use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0)
                val ts = c.getLong(5)
                // cleared, folder_id, private_folder_id, forwarded_from and edited_at are fixed
                // values for messages, not read from any column. A null sender_label falls back to
                // the wallet address.
                val json = JSONObject()
                    .put("id", id)
                    .put("kind", "message")
                    .put("text", c.getString(4))
                    // The label as posted; the sender's current display name rides alongside.
                    .put("sender_label", c.getString(2) ?: c.getString(1))
                    .put("sender_account", c.getString(1))
                    .put("sender_user", labelOf(c.getString(1)))
                    .put("wallet_type", c.getString(3) ?: "")
                    .put("ts", ts)
                    .put("starred", if (id in starred) 1 else 0)
                    .put("cleared", 0)
                    .put("folder_id", "")
                    .put("private_folder_id", "")
                    .put("reply_to_id", c.getString(6) ?: "")
                    .put("reply_snippet", c.getString(7) ?: "")
                    .put("reply_sender_label", c.getString(8) ?: "")
                    .put("reactions", reactionsByMessage[id] ?: JSONObject())
                    .put("reaction_accounts", accountsByMessage[id] ?: JSONObject())
                    .put("forwarded_from", JSONObject.NULL)
                    .put("edited_at", JSONObject.NULL)
                entries += Entry(ts, json)
            }
        }

        // Unlike messages, files carry edited_at from the row and an items array, which costs two
        // more queries per file through itemsOf.
        db.rawQuery(
            "SELECT id, sender_wallet, sender_label, wallet_type, filename, size, mime_type, caption, " +
                "created_at, edited_at, reply_to_id, reply_snippet, reply_sender_label " +
                "FROM files WHERE room_id = ? AND deleted_at IS NULL",
            arrayOf(roomId),
        ).use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0)
                val ts = c.getLong(8)
                // The url is relative and built from the post id; the first entry of items repeats
                // this same file.
                val json = JSONObject()
                    .put("id", id)
                    .put("kind", "file")
                    .put("filename", c.getString(4))
                    .put("size", c.getLong(5))
                    .put("url", "/files/download/$id")
                    .put("mime_type", c.getString(6) ?: MIME_DEFAULT)
                    .put("caption", if (c.isNull(7)) JSONObject.NULL else c.getString(7))
                    .put("sender_label", c.getString(2) ?: c.getString(1))
                    .put("sender_account", c.getString(1))
                    .put("sender_user", labelOf(c.getString(1)))
                    .put("wallet_type", c.getString(3) ?: "")
                    .put("ts", ts)
                    .put("starred", if (id in starred) 1 else 0)
                    .put("cleared", 0)
                    .put("folder_id", "")
                    .put("private_folder_id", "")
                    .put("reactions", reactionsByMessage[id] ?: JSONObject())
                    .put("reaction_accounts", accountsByMessage[id] ?: JSONObject())
                    .put("forwarded_from", JSONObject.NULL)
                    .put("edited_at", if (c.isNull(9)) JSONObject.NULL else c.getLong(9))
                    .put("reply_to_id", c.getString(10) ?: "")
                    .put("reply_snippet", c.getString(11) ?: "")
                    .put("reply_sender_label", c.getString(12) ?: "")
                    // The whole gallery: attachment 1 plus the rest.
                    .put("items", itemsOf(id))
                entries += Entry(ts, json)
            }
        }

        return JSONArray().apply {
            // sortedBy is stable, so a message and a file with the same ts keep their collection
            // order: messages before files, and within each table the order SQLite returned them.
            entries.sortedBy { it.ts }.forEach { put(it.json) }
        }
    }

    /** Write one attachment entry as [itemsOf] answers it. */
    private fun itemJson(id: String, filename: String, size: Long, mime: String?): JSONObject =
        JSONObject()
            .put("id", id)
            .put("filename", filename)
            .put("size", size)
            .put("url", "/files/download/$id")
            .put("mime_type", mime ?: MIME_DEFAULT)

    /** The wallets of a room's non-founder members, earliest joined first. */
    fun memberWallets(roomId: String): List<String> =
        readableDatabase
            .rawQuery(
                "SELECT wallet FROM room_members WHERE room_id = ? AND role != ? ORDER BY joined_at",
                arrayOf(roomId, ROLE_FOUNDER),
            )
            .use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    /** The room's live messages as they are stored, oldest first, for the export. */
    fun exportMessages(roomId: String): List<JSONObject> =
        readableDatabase
            .rawQuery(
                "SELECT id, sender_wallet, sender_label, wallet_type, content, created_at, " +
                    "reply_to_id, reply_snippet, reply_sender_label FROM messages WHERE room_id = ? AND " +
                    "deleted_at IS NULL ORDER BY created_at",
                arrayOf(roomId),
            )
            .use { c ->
                buildList {
                    // Ordered by created_at in SQL. Null labels, wallet types and reply fields
                    // become empty strings, so every object has the same keys.
                    while (c.moveToNext()) {
                        add(
                            JSONObject()
                                .put("id", c.getString(0))
                                .put("sender_wallet", c.getString(1))
                                .put("sender_label", c.getString(2) ?: "")
                                .put("wallet_type", c.getString(3) ?: "")
                                .put("content", c.getString(4))
                                .put("created_at", c.getLong(5))
                                .put("reply_to_id", c.getString(6) ?: "")
                                .put("reply_snippet", c.getString(7) ?: "")
                                .put("reply_sender_label", c.getString(8) ?: ""),
                        )
                    }
                }
            }

    /** The room's live files, each with its extra attachments, oldest first, for the export. */
    fun exportFiles(roomId: String): List<JSONObject> =
        readableDatabase
            .rawQuery(
                "SELECT id, sender_wallet, sender_label, wallet_type, filename, size, mime_type, caption, " +
                    "created_at, reply_to_id, reply_snippet, reply_sender_label " +
                    "FROM files WHERE room_id = ? AND deleted_at IS NULL ORDER BY created_at",
                arrayOf(roomId),
            )
            .use { c ->
                buildList {
                    // Files whose deleted_at is set are skipped, and each kept post's extras are
                    // listed with their stored position.
                    while (c.moveToNext()) {
                        val postId = c.getString(0)
                        // A nested query per file runs on a second cursor while the outer one is
                        // still open.
                        val items =
                            JSONArray().apply {
                                readableDatabase
                                    .rawQuery(
                                        "SELECT id, filename, size, mime_type, position FROM post_items " +
                                            "WHERE post_id = ? ORDER BY position",
                                        arrayOf(postId),
                                    )
                                    .use { ic ->
                                        while (ic.moveToNext()) {
                                            // Unlike itemsOf, the position is kept and no url is
                                            // given.
                                            put(
                                                JSONObject()
                                                    .put("id", ic.getString(0))
                                                    .put("filename", ic.getString(1))
                                                    .put("size", ic.getLong(2))
                                                    .put("mime_type", ic.getString(3) ?: MIME_DEFAULT)
                                                    .put("position", ic.getInt(4)),
                                            )
                                        }
                                    }
                            }
                        // Attachment 1 stays on the post object itself, and items holds only the
                        // extras. A null caption is exported as an empty string, whereas history
                        // sends JSON null.
                        add(
                            JSONObject()
                                .put("id", postId)
                                .put("sender_wallet", c.getString(1))
                                .put("sender_label", c.getString(2) ?: "")
                                .put("wallet_type", c.getString(3) ?: "")
                                .put("filename", c.getString(4))
                                .put("size", c.getLong(5))
                                .put("mime_type", c.getString(6) ?: MIME_DEFAULT)
                                .put("caption", c.getString(7) ?: "")
                                .put("created_at", c.getLong(8))
                                .put("items", items)
                                .put("reply_to_id", c.getString(9) ?: "")
                                .put("reply_snippet", c.getString(10) ?: "")
                                .put("reply_sender_label", c.getString(11) ?: ""),
                        )
                    }
                }
            }

    /** The room's current reactions, oldest first, for the export. */
    fun exportReactions(roomId: String): List<JSONObject> =
        readableDatabase
            .rawQuery(
                "SELECT message_id, emoji, sender_label, created_at FROM message_reactions " +
                    "WHERE room_id = ? ORDER BY created_at",
                arrayOf(roomId),
            )
            .use { c ->
                buildList {
                    // Reactions are selected by room only, so those on tombstoned posts are
                    // included; the account column is not part of the export.
                    while (c.moveToNext()) {
                        add(
                            JSONObject()
                                .put("message_id", c.getString(0))
                                .put("emoji", c.getString(1))
                                .put("sender_label", c.getString(2))
                                .put("created_at", c.getLong(3)),
                        )
                    }
                }
            }

    /** Record where a room moved to. From then on, writes to the room are refused on this relay. */
    fun markMoved(roomId: String, where: JSONObject) {
        // Stores the destination as its JSON text; once it is set, writing() refuses writes to the
        // room, even after a restart. It does not itself go through writing, so it works while the
        // room is frozen, and an unknown roomId updates no row without raising anything.
        writableDatabase.execSQL(
            "UPDATE rooms SET moved_to = ? WHERE id = ?",
            arrayOf(where.toString(), roomId),
        )
    }

    /** Where `roomId` moved to, or null when it has not moved (or this store has never heard of it). */
    fun movedTo(roomId: String): JSONObject? =
        readableDatabase
            .rawQuery("SELECT moved_to FROM rooms WHERE id = ?", arrayOf(roomId))
            .use { c ->
                if (!c.moveToFirst() || c.isNull(0)) return@use null
                // A stored value that is not valid JSON reads as null, which writing() treats as
                // not moved.
                try {
                    JSONObject(c.getString(0))
                } catch (_: Exception) {
                    null
                }
            }

    /** Raised when a room is mid-move (or moved away) at the moment a write is attempted. */
    class RoomFrozen(val roomId: String, what: String) :
        IllegalStateException("room_moving: $what refused for $roomId")

    /** One uploaded attachment as the relay has written it: its id, filename, size and declared MIME. */
    data class Upload(val id: String, val filename: String, val size: Long, val mimeType: String)

    /** The directory holding a room's file blobs, created when missing. */
    fun blobDir(roomId: String): File = File(appCtx.filesDir, "nearby/$roomId").apply { mkdirs() }

    /**
     * Blob path for an upload id inside its room's directory; going through blobDir creates that
     * directory as a side effect.
     */
    fun blobFile(roomId: String, id: String): File = File(blobDir(roomId), id)

    /**
     * Builds n characters, each picked uniformly from the alphabet by SecureRandom.nextInt.
     */
    private fun randomAlnum(n: Int): String {
        val chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..n).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }
}
