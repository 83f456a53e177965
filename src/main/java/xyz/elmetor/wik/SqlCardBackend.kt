/*
 * Persists card entries as key, encoded text and timestamp rows in SQLite under noBackupFilesDir,
 * serving CardStore.Backend's lookup, store, count, trim and clear. Every operation goes through
 * db(), which yields null once onDowngrade has flagged the file as newer. From then on, reads
 * answer null or 0 and writes are silently dropped.
 */
package xyz.elmetor.wik

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.File

/**
 * The card store's SQL backend — ONE table (`cards`) in its OWN database (`wik_cards.db`).
 * The file lives in `noBackupFilesDir`, so it is excluded from backups.
 */
class SqlCardBackend(context: Context) : SQLiteOpenHelper(
    context, File(context.noBackupFilesDir, DB_NAME).absolutePath, null, DB_VERSION,
),
    CardStore.Backend {

    companion object {
        private const val DB_NAME = "wik_cards.db"
        private const val DB_VERSION = 1
    }

    override fun onCreate(db: SQLiteDatabase) {
        // k: the card key. stored_at: the eviction order used by trim.
        db.execSQL("CREATE TABLE cards (k TEXT NOT NULL PRIMARY KEY, enc TEXT NOT NULL, stored_at INTEGER NOT NULL)")
        // This index serves trim's ORDER BY stored_at.
        db.execSQL("CREATE INDEX idx_cards_at ON cards (stored_at)")
    }

    /**
     * There is no migration: any version bump drops the table and recreates it, so every stored
     * card is lost.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS cards")
        onCreate(db)
    }

    // Set when the database on disk is newer than this build; the store then acts as empty.
    @Volatile private var newer = false
    /**
     * SQLiteOpenHelper calls this while opening, so newer is already set by the time
     * writableDatabase throws inside db().
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Fail the open so the file keeps its version; db() then reads as empty and drops writes.
        newer = true
        Log.w("WikCardStore", "card store v$oldVersion is newer than this build's v$newVersion -- not used")
        throw SQLiteException("card store v$oldVersion is newer than v$newVersion")
    }

    /** Null on a too-new file: callers MUST treat null as "answer empty / drop the write". */
    private fun db(): SQLiteDatabase? = if (newer) null else try {
        writableDatabase
    } catch (e: SQLiteException) {
        if (newer) null else throw e
    }

    /**
     * A missing key and an unused store both give null.
     */
    override fun get(key: String): Pair<String, Long>? = db()?.rawQuery(
        "SELECT enc, stored_at FROM cards WHERE k = ?", arrayOf(key),
    )?.use { c -> if (c.moveToFirst()) c.getString(0) to c.getLong(1) else null }

    override fun put(key: String, enc: String, storedAt: Long) {
        // CONFLICT_REPLACE makes a put on an existing key overwrite enc and stored_at, so
        // re-storing a card also moves it later in trim's eviction order.
        db()?.insertWithOnConflict(
            "cards", null,
            ContentValues().apply {
                put("k", key); put("enc", enc); put("stored_at", storedAt)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    override fun count(): Int = db()?.rawQuery("SELECT COUNT(*) FROM cards", null)
        ?.use { c -> if (c.moveToFirst()) c.getInt(0) else 0 } ?: 0

    override fun trim(max: Int) {
        // This removes the count minus max rows with the smallest stored_at. For example, 120 rows
        // with max 100 deletes the 20 oldest, while 80 rows gives max(0, -20) = 0, so LIMIT 0
        // deletes nothing.
        db()?.execSQL(
            "DELETE FROM cards WHERE k IN (SELECT k FROM cards ORDER BY stored_at ASC LIMIT " +
                "max(0, (SELECT COUNT(*) FROM cards) - ?))",
            arrayOf<Any>(max),
        )
    }

    override fun clear() {
        // A null where-clause deletes every row, but the table and index stay.
        db()?.delete("cards", null, null)
    }
}
