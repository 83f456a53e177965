/*
 * Keeps one device-wide list of server origins in SharedPreferences, with at most one row per
 * server key. The pure list rules live in Core, and the Context-bound functions wrap them. Reads
 * decode a JSON array and refresh a volatile cached key set. Writes take a lock, re-read the
 * stored rows, apply a Core operation and save, and saving also refreshes the cache. The public
 * entry points call seedOnce first, which on first use backfills from rooms, offered servers and
 * configured origins, leaving out nearby peer addresses.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * WiK — the FLAT SERVER LIST ("kept servers"). Every origin the user has added appears
 * here exactly once, aggregated by `serverKey`, so the same server reached via different
 * URL spellings is the same row. ONE list per device, NOT per room. Removal is ONLY via
 * [remove].
 *
 * Lazily seeded ONCE from every server the user already knows (rooms → offered →
 * configured origins), so the list does not start empty. Storage is a
 * `SharedPreferences` blob plus the pure [Core] object.
 */
object KeptServers {

    /**
     * Cap on stored rows. Core.add answers FULL once the list reaches this size, and Core.seed
     * counts each candidate it turns away for that reason.
     */
    const val MAX = 64

    object Core {
        /**
         * Compares by key, so two spellings of one server count as present, and a blank origin
         * never matches.
         */
        fun has(rows: List<Row>, origin: String, key: (String) -> String): Boolean {
            if (origin.isBlank()) return false
            val k = key(origin)
            return rows.any { key(it.origin) == k }
        }

        /** Pure add. Already present → no-op (NEVER refreshes `addedAt` — first sighting
         *  wins). Full store → [Add.FULL]. Blank origin or unknown `via` → [Add.REFUSED]. */
        fun add(
            rows: List<Row>,
            origin: String,
            via: String,
            now: Long,
            key: (String) -> String,
            norm: (String) -> String,
            max: Int = MAX,
        ): Pair<Add, List<Row>> {
            // The origin is normalised before the blank check, so one that normalises to blank is
            // REFUSED. ALREADY is checked before FULL, so re-adding a kept origin to a full list
            // still answers ALREADY. For example, with 64 rows and a new origin the result is
            // FULL. New rows are appended, which keeps the list oldest first.
            val o = norm(origin)
            if (o.isBlank() || via !in VIAS) return Add.REFUSED to rows
            if (has(rows, o, key)) return Add.ALREADY to rows
            if (rows.size >= max) return Add.FULL to rows
            return Add.ADDED to (rows + Row(o, now, via))
        }

        fun remove(rows: List<Row>, origin: String, key: (String) -> String): List<Row> {
            // Drops every row whose key matches, not only an exact string match.
            val k = key(origin)
            return rows.filterNot { key(it.origin) == k }
        }

        /** The one-time backfill: add each candidate once under [VIA_MIGRATED]. Returns
         *  the rows and the count dropped because [max] was reached (the cap note). */
        fun seed(
            rows: List<Row>,
            candidates: List<String>,
            now: Long,
            key: (String) -> String,
            norm: (String) -> String,
            max: Int = MAX,
        ): Pair<List<Row>, Int> {
            // Each add sees the rows produced by the previous one. A candidate repeated later in
            // the list gives ALREADY and is not counted as dropped. For example, 62 rows plus five
            // new distinct candidates add two rows and report three dropped.
            var r = rows
            var dropped = 0
            for (c in candidates) {
                val (added, next) = add(r, c, VIA_MIGRATED, now, key, norm, max)
                r = next
                if (added == Add.FULL) dropped++
            }
            return r to dropped
        }

        /**
         * Hands rows to the callback in list order, so the stored order matches the in-memory
         * order.
         */
        fun encode(rows: List<Row>, put: (origin: String, addedAt: Long, via: String) -> Unit) {
            rows.forEach { put(it.origin, it.addedAt, it.via) }
        }

        /**
         * Is [origin] a NEARBY peer's address rather than a real server? Compared by
         * server key against the server URLs of every CURRENT nearby entry.
         */
        fun isNearbyAddress(entries: List<RoomEntry>, origin: String, key: (String) -> String): Boolean {
            if (origin.isBlank()) return false
            val k = key(origin)
            // Only entries that are nearby are consulted; a match on any one of their server URLs
            // is enough.
            return entries.any { e -> e.isNearby && e.serverUrls.any { key(it) == k } }
        }

        /**
         * The shared LAN guard: [isNearbyAddress] over the live roster — or REFUSE when
         * the roster cannot be read.
         */
        fun nearbyRefused(
            registry: () -> List<RoomEntry>,
            origin: String,
            key: (String) -> String,
        ): Boolean = try {
            isNearbyAddress(registry(), origin, key)
        } catch (e: Exception) {
            // If the roster cannot be read, the origin is refused rather than kept.
            true
        }
    }

    /**
     * ADDED is the only result after which anything is saved.
     */
    enum class Add { ADDED, ALREADY, FULL, REFUSED }

    data class Row(val origin: String, val addedAt: Long, val via: String)

    /** Why an origin is on the list (diagnostic only). */
    const val VIA_TYPED = "typed"
    const val VIA_WIZARD = "wizard"
    const val VIA_MIGRATED = "migrated"
    const val VIA_SIGNIN = "signin"
    /**
     * Core.add refuses any via outside this set, and only seed uses VIA_MIGRATED.
     */
    val VIAS = setOf(VIA_TYPED, VIA_WIZARD, VIA_SIGNIN, VIA_MIGRATED)

    /** Whether a room entry keeps its place: only kept, non-nearby, non-DM entries, and
     *  while switching only those without a server room slug. */
    fun keepsEntry(e: RoomEntry, kept: Boolean, switching: Boolean): Boolean =
        kept && !e.isNearby && e.dmPair.isBlank() && (!switching || e.serverRoomSlug.isBlank())

    /** True when something was signed out and [print] is a different, non-blank identity. */
    fun isSwitchAfterSignOut(signedOut: List<String>, print: String): Boolean =
        signedOut.isNotEmpty() && print.isNotBlank() && print !in signedOut

    const val KEY_ROWS = "rows"
    /**
     * Holds the seeded version as an int. seedOnce runs while the stored value is below
     * SEED_VERSION, and because seeding only adds, existing rows survive a re-run.
     */
    const val KEY_SEEDED = "seeded_v"
    const val SEED_VERSION = 1

    /**
     * Null until the first rows() or save(). After that, isKept answers from it without touching
     * storage.
     */
    @Volatile private var keys: Set<String>? = null
    /**
     * Serialises read-modify-write of the stored blob across threads in this process.
     */
    private val lock = Any()

    const val PREFS = "wik_kept_servers"
    /** Diagnostic log tag. */
    const val TAG = "WikOrigin"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun key(url: String) = RoomRegistry.serverKey(url)
    private fun norm(url: String) = RoomRegistry.normaliseUrl(url)

    /** Decode the stored blob (also refreshes the in-memory key set). */
    fun rows(ctx: Context): List<Row> = synchronized(lock) {
        val rs = try {
            // A missing key decodes as an empty array, and corrupt JSON falls through to an empty
            // list.
            val arr = JSONArray(prefs(ctx).getString(KEY_ROWS, "[]") ?: "[]")
            List(arr.length()) { i ->
                val o = arr.optJSONObject(i) ?: return@List null
                Row(o.optString("origin"), o.optLong("added_at"), o.optString("via"))
            }.filterNotNull().filter { it.origin.isNotBlank() }
        } catch (e: Exception) {
            emptyList()
        }
        // Every decode resets the cache, so on a corrupt blob the cache becomes an empty set
        // rather than staying null.
        keys = rs.map { key(it.origin) }.toSet()
        rs
    }

    private fun save(ctx: Context, rows: List<Row>) {
        val arr = JSONArray()
        Core.encode(rows) { o, t, v ->
            arr.put(JSONObject().put("origin", o).put("added_at", t).put("via", v))
        }
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // the next rows() sees the new blob.
        prefs(ctx).edit().putString(KEY_ROWS, arr.toString()).apply()
        keys = rows.map { key(it.origin) }.toSet()
    }

    /** Every kept origin, oldest first. */
    fun origins(ctx: Context): List<String> {
        // Seeding first means even the very first call returns the backfilled origins.
        seedOnce(ctx)
        return rows(ctx).map { it.origin }
    }

    fun isKept(ctx: Context, origin: String): Boolean {
        if (origin.isBlank()) return false
        // On a cold cache this seeds and decodes, then reads the freshly set keys. It falls back
        // to false only if they are still null.
        val ks = keys ?: run { seedOnce(ctx); rows(ctx); keys } ?: return false
        return key(origin) in ks
    }

    /**
     * Is there an established session against this server? True when a token is stored
     * for [origin], or the origin is trusted and the stored JWT is still valid.
     */
    fun hasSession(ctx: Context, origin: String): Boolean {
        val app = ctx.applicationContext
        // Either a token stored for this exact origin, or a trusted origin together with a valid
        // stored JWT.
        return WikPrefs.tokenFor(app, origin).isNotBlank() ||
            (RoomRegistry.isTrustedOrigin(app, origin) && WikPrefs.isJwtValid(app))
    }

    /**
     * True only when the origin is on the list and hasSession finds no session for it.
     */
    fun keptWithoutSession(ctx: Context, origin: String): Boolean =
        isKept(ctx, origin) && !hasSession(ctx, origin)

    fun add(
        ctx: Context,
        origin: String,
        via: String,
        now: Long = System.currentTimeMillis(),
        registry: () -> List<RoomEntry> = { RoomRegistry.load(ctx.applicationContext) },
    ): Add {
        // A nearby phone's origin looks like a real server to the checks that follow,
        // so it is refused before anything is stored.
        if (origin.isBlank() || !RoomRegistry.cleartextAllowed(origin)) return Add.REFUSED
        // The nearby guard runs before seeding and before the lock. The registry parameter lets
        // callers supply the roster.
        if (Core.nearbyRefused(registry, origin, ::key)) {
            Log.i(TAG, "origin NOT kept host=${RoomRegistry.hostOf(origin)} via=$via: a nearby phone, not a server")
            return Add.REFUSED
        }
        // Runs outside the locked block; seedOnce takes the lock itself.
        seedOnce(ctx)
        val result = synchronized(lock) {
            // The rows are re-read inside the lock so that two concurrent adds cannot overwrite
            // each other's row.
            val (res, next) = Core.add(rows(ctx), origin, via, now, ::key, ::norm)
            if (res == Add.ADDED) save(ctx, next)
            res
        }
        // ALREADY and REFUSED are returned without logging.
        when (result) {
            Add.ADDED -> Log.i(TAG, "origin kept host=${RoomRegistry.hostOf(origin)} via=$via")
            Add.FULL -> Log.w(TAG, "origin NOT kept host=${RoomRegistry.hostOf(origin)} via=$via: the store is full ($MAX)")
            else -> Unit
        }
        return result
    }

    /** The cap note. */
    fun fullText(): String = tr(R.string.kept_servers_full_format, MAX)

    /** Remove one row — the only thing that removes from this list. */
    fun remove(ctx: Context, origin: String, by: String) {
        seedOnce(ctx)
        synchronized(lock) {
            val current = rows(ctx)
            val next = Core.remove(current, origin, ::key)
            // Saves only when a row was actually removed, but the removal is logged either way.
            if (next.size != current.size) save(ctx, next)
        }
        Log.i(TAG, "origin removed host=${RoomRegistry.hostOf(origin)} by=$by")
    }

    /**
     * One-time backfill (per install): union the servers the user already knows — every
     * origin in every saved non-nearby room, every offered server, and every configured
     * origin — minus anything on a nearby address (see [Core.isNearbyAddress]).
     */
    fun seedOnce(ctx: Context) {
        val p = prefs(ctx)
        // Once the stored version has reached SEED_VERSION, this is only a single preference read.
        if (p.getInt(KEY_SEEDED, 0) >= SEED_VERSION) return
        val app = ctx.applicationContext
        val registryOrigins = try {
            RoomRegistry.load(app)
        } catch (e: Exception) {
            emptyList()
        }
        // The keys of every nearby entry's URLs; any candidate on one of these keys is skipped.
        val nearby = registryOrigins.filter { it.isNearby }.flatMap { it.serverUrls }
            .map { RoomRegistry.serverKey(it) }.toSet()
        val configured = try {
            RoomRegistry.configuredOrigins(app)
        } catch (e: Exception) {
            emptyList()
        }
        // Room origins come first, then offered servers, then configured origins. When the cap is
        // reached, the earlier candidates are the ones kept.
        val candidates = (
            registryOrigins.filterNot { it.isNearby }.flatMap { it.serverUrls }
                + OfferedServers.rows(app).map { it.origin }
                + configured
            )
            .filter { it.isNotBlank() && RoomRegistry.serverKey(it) !in nearby && RoomRegistry.cleartextAllowed(it) }
        // Seeds on top of the current rows, so anything added before seeding is kept.
        val result = synchronized(lock) {
            val before = rows(ctx)
            val (next, dropped) = Core.seed(before, candidates, System.currentTimeMillis(), ::key, ::norm)
            save(ctx, next)
            // Marked AFTER the save: a crash mid-seed re-runs it next time (idempotent).
            p.edit().putInt(KEY_SEEDED, SEED_VERSION).apply()
            // The first value is the count dropped at the cap, the second the net number of rows
            // added.
            Pair(dropped, next.size - before.size)
        }
        Log.i(
            TAG,
            "kept servers seeded once: +${result.second} (${candidates.size} candidates" +
                (if (result.first > 0) ", ${result.first} over the cap of $MAX" else "") + ")"
        )
    }

    /**
     * Warm the in-memory key set; call off the main thread, since the one-time seed
     * reads the full room roster. Idempotent once seeded.
     */
    fun warm(ctx: Context) {
        // Errors are swallowed so that warm never throws. If it fails, keys may stay null, and
        // isKept then retries the load itself.
        try {
            seedOnce(ctx)
            rows(ctx) // populate the in-memory key set
        } catch (e: Exception) {
        }
    }
}
