/*
 * Keeps a capped JSON list of server origins in private preferences, tagging each with a hashed
 * account and a timestamp, so a later lookup can offer each account only the servers confirmed for
 * it. Every change reads all rows, filters or appends, and writes the whole list back while
 * holding one lock. Rows with an empty owner come from a blank account and count for any account
 * when recording or forgetting. Server identity goes through RoomRegistry.serverKey, so different
 * spellings of one server match.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale

/**
 * Device-local record of which servers were confirmed for which account.
 * Accounts are stored only as a short SHA-256 fingerprint; each row holds
 * the origin, that fingerprint and the time it was recorded.
 */
object OfferedServers {

    const val PREFS = "wik_offered"
    const val KEY_ROWS = "rows"

    // Most rows kept; beyond this the oldest are dropped on save.
    const val MAX = 16

    /**
     * Guards each read-modify-write pair of rows and save, so concurrent updates in this process
     * do not overwrite each other's rows.
     */
    private val lock = Any()

    /**
     * Returns the first 8 SHA-256 bytes as 16 lowercase hex characters, with the account trimmed
     * first, so "bob" and " bob " share a fingerprint.
     */
    fun fingerprint(account: String): String {
        // A blank account gives an empty owner, which is how ownerless rows arise.
        if (account.isBlank()) return ""
        return MessageDigest.getInstance("SHA-256")
            .digest(account.trim().toByteArray())
            .take(8)
            .joinToString("") { "%02x".format(Locale.ROOT, it) }
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Opens the preferences file ahead of first use. */
    fun warm(ctx: Context) {
        prefs(ctx)
    }

    data class Row(val origin: String, val owner: String, val at: Long)

    /**
     * Any parse failure yields an empty list rather than an error. A missing "t" reads as 0, and
     * entries without an origin are dropped.
     */
    internal fun rows(ctx: Context): List<Row> = try {
        val raw = prefs(ctx).getString(KEY_ROWS, "[]") ?: "[]"
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { Row(it.optString("o"), it.optString("a"), it.optLong("t")) }
            .filter { it.origin.isNotBlank() }
    } catch (_: Exception) {
        emptyList()
    }

    /**
     * With 18 rows, the two with the smallest timestamps are logged and dropped, and the other 16
     * are written.
     */
    private fun save(ctx: Context, list: List<Row>) {
        val arr = JSONArray()
        // Oldest first, so the cap keeps the newest rows.
        val kept = list.sortedBy { it.at }.takeLast(MAX)
        // Rows the cap drops are logged.
        for (dropped in list.sortedBy { it.at }.dropLast(MAX)) {
            Log.i("WikOrigin",
                "origin removed host=" + RoomRegistry.hostOf(dropped.origin) + " by=OfferedServers.cap")
        }
        for (r in kept) {
            arr.put(JSONObject().put("o", r.origin).put("a", r.owner).put("t", r.at))
        }
        // The whole list replaces the stored value. Rows left out of the list are deleted.
        prefs(ctx).edit().putString(KEY_ROWS, arr.toString()).apply()
    }

    private fun same(a: String, b: String): Boolean =
        RoomRegistry.serverKey(a) == RoomRegistry.serverKey(b)

    /** A matching room was just confirmed to exist on this origin. */
    fun noteConfirmed(
        ctx: Context,
        origin: String,
        account: String,
        now: Long = System.currentTimeMillis(),
    ) {
        // Blank origins and origins RoomRegistry does not allow are not recorded.
        if (origin.isBlank() || !RoomRegistry.cleartextAllowed(origin)) return
        val owner = fingerprint(account)
        synchronized(lock) {
            // Only this account's and ownerless rows for the server are replaced, so other
            // accounts keep their rows. Repeating the call moves the row's time forward.
            val kept = rows(ctx)
                .filterNot { same(it.origin, origin) && (it.owner == owner || it.owner.isEmpty()) }
            // The stored origin is normalised, so later reads return the normalised form.
            save(ctx, kept + Row(RoomRegistry.normaliseUrl(origin), owner, now))
        }
    }

    /** Records the origin only when the probe found a server room. */
    fun noteIfConfirmed(ctx: Context, origin: String, account: String, probed: RoomEntry?) {
        if (probed == null || probed.serverRoomId.isBlank()) return
        noteConfirmed(ctx, origin, account)
    }

    /** Records this account for a server that already has rows, unless it is
     *  recorded there already; ownerless rows for that server are replaced. */
    fun noteServerAccount(
        ctx: Context, server: String, account: String,
        now: Long = System.currentTimeMillis(),
    ) {
        val owner = fingerprint(account)
        if (owner.isEmpty()) return
        if (server.isBlank()) return
        synchronized(lock) {
            val all = rows(ctx)
            val srv = all.filter { same(it.origin, server) }
            // Servers never recorded are not added here, because this call only extends existing
            // servers to another account.
            if (srv.isEmpty()) return
            if (srv.any { it.owner == owner }) return
            val kept = all.filterNot { same(it.origin, server) && it.owner.isEmpty() }
            // Reuses the origin stored in the first row for this server, keeping one spelling.
            save(ctx, kept + Row(srv.first().origin, owner, now))
        }
    }

    /** Distinct origins recorded for this account that RoomRegistry still allows. */
    fun offered(ctx: Context, account: String): List<String> {
        val owner = fingerprint(account)
        if (owner.isEmpty()) return emptyList()
        // Checks cleartextAllowed again on read, so rows whose origins are no longer allowed are
        // hidden without being deleted.
        val cleared = rows(ctx).filter { it.owner == owner && RoomRegistry.cleartextAllowed(it.origin) }
        return cleared.map { it.origin }.distinct()
    }

    /** After a room is forgotten, drops this account's and ownerless rows for
     *  its servers, except servers still used by another non-nearby room.
     */
    fun afterForget(ctx: Context, room: RoomEntry, account: String) {
        val owner = fingerprint(account)
        // Nearby rooms are not counted. If the room used A and B and another non-nearby room uses
        // B, only A is forgotten.
        val elsewhere = RoomRegistry.load(ctx).filterNot { it.isNearby }
            .flatMap { it.serverUrls }
        val forgotten = room.serverUrls.filter { o -> elsewhere.none { same(it, o) } }
        if (forgotten.isEmpty()) return
        synchronized(lock) {
            val all = rows(ctx)
            // Rows of other accounts survive even on forgotten servers.
            val kept = all.filterNot { r ->
                (r.owner == owner || r.owner.isEmpty()) &&
                    forgotten.any { same(it, r.origin) }
            }
            // Skips the write and the logging when nothing matched.
            if (kept.size != all.size) {
                save(ctx, kept)
                // Log each removed row and whether KeptServers still keeps its origin.
                for (r in all.filterNot { it in kept }) {
                    Log.i("WikOrigin",
                        "origin removed host=" + RoomRegistry.hostOf(r.origin) +
                            " by=OfferedServers.afterForget (still kept: " +
                            KeptServers.isKept(ctx, r.origin) + ")")
                }
            }
        }
    }

    /** Drops every row for this origin, whatever its owner. */
    fun removeServer(ctx: Context, origin: String) {
        synchronized(lock) {
            val all = rows(ctx)
            // Ignores owner, so rows of every account for this server go.
            val kept = all.filterNot { same(it.origin, origin) }
            if (kept.size != all.size) {
                save(ctx, kept)
                Log.i("WikOrigin",
                    "origin removed host=" + RoomRegistry.hostOf(origin) +
                        " by=OfferedServers.removeServer rows=" + (all.size - kept.size))
            }
        }
    }
}
