/*
 * Caches link-preview cards as length-prefixed strings under caller-supplied keys in a lazily
 * opened Backend. write encodes a card and trims the store; read decodes a row and uses its age to
 * keep it as fresh, keep it as stale but drawable, or drop it. If the backend cannot be created,
 * the next call tries again. Every backend error is logged and turned into a miss, false or zero.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log

// Disk cache of unfurled link cards. Best-effort throughout: a store that cannot
// be opened, read or written behaves like an empty cache.
object CardStore {
    const val TAG = "WikCardStore"
    const val CODEC = "c1"
    const val MAX_ROWS = 2000
    const val MAX_ROW_CHARS = 16384

    /**
     * Volatile together with the synchronized block in store yields one shared backend; use
     * replaces it without taking that lock.
     */
    @Volatile private var backend: Backend? = null
    @Volatile private var saidClear: Boolean = false

    private fun store(context: Context?): Backend? {
        backend?.let { return it }
        // Without a context, only an already opened backend can be returned.
        if (context == null) return null
        return synchronized(this) {
            backend ?: try {
                SqlCardBackend(context.applicationContext).also { backend = it }
            } catch (exception: Exception) {
                say("store unavailable: $exception"); null
            }
        }
    }

    private fun say(msg: String) { try { Log.i(TAG, msg) } catch (_: RuntimeException) { } }

    // Swaps in another backend.
    fun use(b: Backend) { backend = b }

    /**
     * Rejected cards: kind wik, any card with post or look, kind none unless its reason is
     * no_metadata, and a blank kind.
     */
    fun storable(c: WikApi.Unfurled): Boolean {
        if (c.kind == "wik") return false
        if (c.post != null || c.look != null) return false
        if (c.kind == "none") return c.reason == "no_metadata"
        return c.kind.isNotBlank()
    }

    // Negatives expire after an hour, cards with video after a day, all others after a week.
    const val VIDEO_TTL_MS = 24L * 60 * 60 * 1000
    const val TTL_MS = 7L * 24 * 60 * 60 * 1000
    const val NEG_TTL_MS = 60L * 60 * 1000

    /**
     * Example: a video card with fetchedAt 0, stored at 0 and read at 30 h, is stale (over 24 h)
     * but still drawable (within 48 h), so read returns it with stale true. At 49 h read returns
     * null.
     */
    fun ttlOf(c: WikApi.Unfurled): Long =
        if (c.kind == "none") NEG_TTL_MS
        else if (c.video.isBlank() && c.media != "video") TTL_MS
        else VIDEO_TTL_MS

    // Age counts from the fetch time when known, else from the write time.
    fun isStale(c: WikApi.Unfurled, storedAt: Long, now: Long): Boolean =
        now - (if (c.fetchedAt > 0) c.fetchedAt else storedAt) > ttlOf(c)

    // Stale cards still draw, up to twice their TTL.
    fun drawable(c: WikApi.Unfurled, storedAt: Long, now: Long): Boolean =
        now - (if (c.fetchedAt > 0) c.fetchedAt else storedAt) <= 2 * ttlOf(c)

    /**
     * Fifteen named fields; decode reads one more, for text.
     */
    private val FIELDS = 15

    // Null when the card is not storable or the row would be too long.
    fun encode(c: WikApi.Unfurled): String? {
        if (!storable(c)) return null
        val s = listOf(
            c.url, c.kind, c.reason, c.site, c.title, c.description, c.author,
            c.name, c.handle, c.thumb, c.avatar, c.media, c.embed, c.roomIcon,
            c.video,
        ) + c.text
        // A null postedAt is written as -1, and decode turns any value not above zero back into
        // null.
        val out = StringBuilder(CODEC).append('|').append(c.fetchedAt)
            .append('|').append(c.postedAt ?: -1L).append('|')
        // Example: a title abc becomes 3:abc, and an empty field becomes 0:.
        for (v in s) out.append(v.length).append(':').append(v)
        // Length is checked after the row is built, so an oversized card costs one full build
        // before it is dropped.
        if (out.length > MAX_ROW_CHARS) return null
        return out.toString()
    }

    // Row format: c1|fetchedAt|postedAt| followed by length:value for each field.
    // Length-prefixed, so a title with a | in it cannot shift the fields after
    // it, and bounded so a corrupt row cannot turn into a huge read.
    fun decode(s: String?): WikApi.Unfurled? {
        if (s == null || s.length > MAX_ROW_CHARS || !s.startsWith("$CODEC|")) return null
        // i is the read cursor shared by num and the field loop; it starts just past c1|.
        var i = CODEC.length + 1
        fun num(): Long {
            val end = s.indexOf('|', i)
            if (end < 0) throw IllegalArgumentException("num")
            return s.substring(i, end).toLong().also { i = end + 1 }
        }
        return try {
            val fetchedAt = num()
            val postedAt = num()
            val fields = ArrayList<String>(FIELDS + 1)
            repeat(FIELDS + 1) {
                val colon = s.indexOf(':', i)
                // A length with more than six digits is refused before parsing.
                if (colon < 0 || colon - i > 6) throw IllegalArgumentException("len")
                val len = s.substring(i, colon).toInt()
                // A negative or overrunning length is refused. Parse errors from toLong, toInt and
                // substring are RuntimeExceptions, so they fall to the catch below and give null.
                if (len < 0 || colon + 1 + len > s.length) throw IllegalArgumentException("cut")
                val start = colon + 1
                fields.add(s.substring(start, start + len))
                i = start + len
            }
            // Trailing data makes the whole row invalid.
            if (i != s.length) return null
            // The two constructor slots that encode never writes get null. fields 13 to 15 fill
            // the slots after the timestamps.
            val u = WikApi.Unfurled(
                fields[0], fields[1], fields[2],
                fields[3], fields[4], fields[5],
                fields[6], fields[7], fields[8],
                fields[9], fields[10], fields[11],
                fields[12], null,
                fetchedAt,
                postedAt.takeIf { it > 0 },
                fields[13], fields[14], null, fields[15],
            )
            // A row that encode would refuse is refused here too.
            u.takeIf { storable(it) }
        } catch (_: RuntimeException) {
            null
        }
    }

    fun read(context: Context?, key: String, now: Long): Hit? {
        val b = store(context) ?: return null
        // A missing key and a backend exception both end as a miss, and only the exception is
        // logged.
        val stored = try { b.get(key) } catch (e: Exception) {
            say("read failed: $e"); return null
        } ?: return null
        val u = decode(stored.first) ?: return null
        // Rows past twice their TTL are treated as absent but are not removed from the backend
        // here.
        if (!drawable(u, stored.second, now)) return null
        return Hit(u, isStale(u, stored.second, now))
    }

    // A cached card and whether it is past its TTL.
    class Hit(val card: WikApi.Unfurled, val stale: Boolean)

    fun write(context: Context?, key: String, c: WikApi.Unfurled, now: Long): Boolean {
        val enc = encode(c) ?: return false
        val b = store(context) ?: return false
        return try {
            b.put(key, enc, now)
            // Row count is checked after every put, and trim is asked for MAX_ROWS only when the
            // count exceeds it.
            if (b.count() > MAX_ROWS) b.trim(MAX_ROWS)
            true
        } catch (e: Exception) {
            say("write failed: $e"); false
        }
    }

    // Logs the first clear even when empty, afterwards only when rows were removed.
    fun forgetAll(context: Context?) {
        val b = store(context) ?: return
        try {
            // Counted before clear, so the log reports how many rows went.
            val n = b.count()
            b.clear()
            if (n > 0 || !saidClear) { saidClear = true; say("cleared $n card(s)") }
        } catch (e: Exception) {
            say("clear failed: $e")
        }
    }

    /**
     * Errors and an unavailable store both report zero.
     */
    fun count(context: Context?): Int = try { store(context)?.count() ?: 0 } catch (_: Exception) { 0 }

    interface Backend {
        fun get(key: String): Pair<String, Long>?
        fun put(key: String, enc: String, storedAt: Long)
        fun count(): Int
        fun trim(max: Int)
        fun clear()
    }
}
