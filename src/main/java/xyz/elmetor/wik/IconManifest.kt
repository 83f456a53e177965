package xyz.elmetor.wik

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the custom icon folder in line with a hub's icon manifest. One GET per hub,
 * GET /icons/manifest?since=<held version>, lists every picture with the twelve-character hash
 * its bytes must have. Only listed pictures are stored, and only when their bytes hash to the
 * listed value. A hub without the route answers 404 and is left alone.
 *
 * At most one run per hub is in flight, and a failed or finished attempt holds the same served
 * version off for six hours. The fetches run on their own background thread, paced, one at a
 * time, staged in a separate folder and renamed into place. The index file and the `replaced`
 * set are only touched under `lock`. A failure keeps the cache and the old id map.
 */
object IconManifest {
    private const val TAG = "WikIcons"

    private const val CAP_BYTES = 32L shl 20                 // 32 MiB folder cap
    private const val CAP_LOW_SHARE = 0.9                    // evict down to 90% of the cap
    private const val MAX_MANIFEST_BYTES = 1 shl 20          // a manifest over this is refused whole
    private const val MAX_ICON_BYTES = 256 shl 10            // per-picture size ceiling
    private const val PACE_MS = 150L                         // between fetches of the one run
    private const val INTERVAL_MS = 6L * 60 * 60 * 1000      // 6 h between attempts
    private const val TOUCH_EVERY_MS = 60L * 60 * 1000       // mtime refreshed at most once an hour
    private const val MAX_EVICTED = 2000                     // names kept in the evicted list

    private const val DIR = "wik_icons"                      // icon folder under cacheDir
    private const val STAGE = "wik_icons_stage"              // unfinished downloads, swept first
    private const val INDEX = "_manifest.json"
    private val VERSION_RE = Regex("^[A-Za-z0-9._-]{1,64}$")
    private val HASH_RE = Regex("^[0-9a-f]{12}$")

    private val lock = Any()
    private val inflight: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val replaced = LinkedHashSet<String>()           // names rewritten; the next refresh reloads them
    @Volatile private var swept = false

    /**
     * The adoption point after AUTH_OK: [sets] carries the hub's icon version under "icons".
     * Decides whether a run is due and starts it on a background thread. Never throws: any
     * failure here is one "manifest adopt failed" line.
     */
    fun adopt(context: Context, url: String, sets: JSONObject?) {
        try {
            val o = WikPrefs.serverOrigin(url)
            if (o.isBlank()) return
            val ctx = context.applicationContext
            val served = sets?.optString("icons", "") ?: ""
            if (served.isNotEmpty() && !served.matches(VERSION_RE)) {
                Log.w(TAG, "manifest ${RoomRegistry.hostOf(o)}: AUTH_OK icons '$served' is not a version -- ignored")
                return
            }
            val (held, attemptAt, attemptedFor) = synchronized(lock) {
                val rec = readIndex(ctx).optJSONObject("origins")?.optJSONObject(o)
                Triple(rec?.optString("version", "") ?: "",
                    rec?.optLong("attempt_at", 0L) ?: 0L,
                    rec?.optString("attempted_for", "") ?: "")
            }
            val age = System.currentTimeMillis() - attemptAt
            if (served.isNotEmpty() && served == held) {
                Log.i(TAG, "manifest ${RoomRegistry.hostOf(o)} version=$served current -- nothing to fetch")
                return
            }
            // A recent attempt for the same served version (or none served) waits out the interval.
            if (age in 0 until INTERVAL_MS && (served.isEmpty() || served == attemptedFor)) {
                Log.i(TAG, "manifest ${RoomRegistry.hostOf(o)} served=${served.ifEmpty { "none" }} " +
                        "held=${held.ifEmpty { "none" }} -- tried ${age / 60_000} min ago, next after 6 h")
                return
            }
            // At most one run per hub at a time.
            if (!inflight.add(o)) {
                Log.i(TAG, "manifest ${RoomRegistry.hostOf(o)} already in flight")
                return
            }
            Thread({
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                try {
                    run(ctx, o, served, held)
                } catch (e: Exception) {
                    Log.w(TAG, "manifest ${RoomRegistry.hostOf(o)} failed: $e -- the cache is kept")
                } finally {
                    inflight.remove(o)
                }
            }, "WikIconManifest").start()
        } catch (e: Exception) {
            Log.w(TAG, "manifest adopt failed: $e")
        }
    }

    /**
     * Marks a read for the LRU order used by [evict]: the mtime is refreshed only when it is at
     * least an hour old, which caps the disk writes.
     */
    fun touched(file: File) {
        val now = System.currentTimeMillis()
        val threw = now - file.lastModified() >= TOUCH_EVERY_MS && !file.setLastModified(now)
        if (threw) Log.i(TAG, "touch refused for ${file.name}")
    }

    /**
     * Hands every name rewritten since the last call to the custom-glyph cache, so the
     * following refresh builds those glyphs anew from the new bytes.
     */
    fun onRefresh() {
        val names = synchronized(lock) {
            if (replaced.isEmpty()) return
            ArrayList(replaced).also { replaced.clear() }
        }
        IconPackManager.forgetCustom(names)
    }

    /** One run for one hub: fetch the manifest, bring the folder in line, record the result. */
    private fun run(ctx: Context, origin: String, served: String, held: String) {
        val host = RoomRegistry.hostOf(origin)
        val t0 = SystemClock.uptimeMillis()
        val dir = File(ctx.cacheDir, DIR).apply { mkdirs() }
        sweepStage(ctx)
        // The attempt is counted before anything else, so a failure at any later line still
        // spends this version its interval.
        synchronized(lock) {
            val idx = readIndex(ctx)
            originRec(idx, origin).put("attempt_at", System.currentTimeMillis()).put("attempted_for", served)
            writeIndex(ctx, idx)
        }
        val q = if (held.isNotEmpty()) "?since=$held" else ""
        val conn = (URL("${origin.trimEnd('/')}/icons/manifest$q").openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000
            readTimeout = 8000
            requestMethod = "GET"
        }
        val body = try {
            val code = conn.responseCode
            if (code != 200) {
                if (code == 404) Log.i(TAG, "manifest $host: no manifest route (an older hub) -- " +
                        "today's per-picture path") else Log.i(TAG, "manifest $host answered HTTP $code " +
                        "-- the cache is kept, next try after 6 h")
                return
            }
            val read = conn.inputStream.use { readCapped(it, MAX_MANIFEST_BYTES) }
            if (read == null) {
                Log.w(TAG, "manifest $host over $MAX_MANIFEST_BYTES bytes -- refused whole, cache kept")
                return
            }
            read
        } finally {
            conn.disconnect()
        }
        val doc = JSONObject(String(body, Charsets.UTF_8))
        val version = doc.optString("version", "")
        if (!version.matches(VERSION_RE)) {
            Log.w(TAG, "manifest $host: version '$version' refused whole -- cache kept")
            return
        }
        val full = doc.optBoolean("full", false)
        val listed = entriesOf(doc.optJSONArray("icons"), host)
        val removed = idsOf(doc.optJSONArray("removed"))

        // Locked snapshot: the id map held for this hub.
        val oldIds = synchronized(lock) {
            mapOfJson(readIndex(ctx).optJSONObject("origins")?.optJSONObject(origin)?.optJSONObject("ids"))
        }
        val evictedNames = synchronized(lock) { HashSet(idsOf(readIndex(ctx).optJSONArray("evicted"))) }
        val plan = if (full) LinkedHashMap() else LinkedHashMap(oldIds)
        listed.forEach { plan[it.id] = it.hash }
        removed.forEach { plan.remove(it) }
        val vanished = if (full) oldIds.keys - plan.keys                 // a full reply replaces the map
            else removed.filter { it in oldIds }.toSet()

        var fetched = 0; var failed = 0; var skippedEvicted = 0; var replaces = 0
        for (e in listed) {
            val file = File(dir, "${e.id}.png")
            val present = file.isFile
            if (!present && e.id in evictedNames) { skippedEvicted++; continue }   // evicted earlier: not fetched again
            if (present && sha12(file) == e.hash) continue               // already holds the listed bytes
            if (fetch(ctx, origin, e, file)) {
                fetched++
                if (present) replaces++
                // `replaced` is drained by onRefresh, so it is only touched under the lock.
                synchronized(lock) { replaced += e.id }
            } else failed++
            try {
                Thread.sleep(PACE_MS)
            } catch (_: InterruptedException) {
                break
            }
        }

        // What the hub no longer lists leaves the folder, unless a button still shows it.
        var dropped = 0
        for (id in vanished) {
            val file = File(dir, "$id.png")
            when {
                IconPackManager.customHeld(id) ->
                    Log.i(TAG, "manifest $host: $id no longer listed, held on screen -- kept")
                !file.delete() -> {}
                else -> dropped++
            }
        }

        // Locked write: the new version and id map; evicted names join the evicted list, and
        // listed pictures that are on disk leave it.
        val evicted = evict(ctx, dir)
        synchronized(lock) {
            val idx = readIndex(ctx)
            val rec = originRec(idx, origin)
            rec.put("version", version)
            rec.put("ids", JSONObject().apply { plan.forEach { (id, h) -> put(id, h) } })
            val ev = HashSet(idsOf(idx.optJSONArray("evicted"))).apply { addAll(evicted) }
            listed.forEach { e -> if (File(dir, "${e.id}.png").isFile) ev.remove(e.id) }
            idx.put("evicted", JSONArray(ev.take(MAX_EVICTED)))
            writeIndex(ctx, idx)
        }
        Log.i(TAG, "manifest $host version=$version (held ${held.ifEmpty { "none" }}) full=$full " +
                "listed=${listed.size} fetched=$fetched replaced=$replaces failed=$failed " +
                "skippedEvicted=$skippedEvicted dropped=$dropped evicted=${evicted.size}" +
                "${SystemClock.uptimeMillis() - t0}")
    }

    /**
     * One picture: read under its own ceiling and stored only if its bytes hash to the listed
     * value. The bytes go to a .part file in the STAGE folder first and are then renamed into
     * place, so the icon folder never shows a partial file.
     */
    private fun fetch(ctx: Context, origin: String, e: Entry, dest: File): Boolean {
        val host = RoomRegistry.hostOf(origin)
        val stage = File(ctx.cacheDir, STAGE).apply { mkdirs() }
        val part = File(stage, "${e.id}.${e.hash}.part")
        val conn = (URL("${origin.trimEnd('/')}/icons/custom/${e.id}.png").openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000
            readTimeout = 8000
            requestMethod = "GET"
        }
        try {
            val code = conn.responseCode
            if (code != 200) {
                Log.i(TAG, "manifest $host: ${e.id} answered HTTP $code")
                return false
            }
            val data = conn.inputStream.use { readCapped(it, MAX_ICON_BYTES) }
            if (data == null || data.isEmpty()) {
                Log.i(TAG, "manifest $host: ${e.id} empty or over the cap -- not stored")
                return false
            }
            val got = sha12(data)
            if (got != e.hash) {
                Log.w(TAG, "manifest $host: ${e.id} hash $got != listed ${e.hash} -- not stored")
                return false
            }
            part.writeBytes(data)
            if (part.renameTo(dest)) return true
            dest.delete()                                               // one replace attempt: the fresh bytes win
            if (part.renameTo(dest)) return true
            part.delete()
            Log.w(TAG, "manifest $host: ${e.id} rename failed")
            return false
        } catch (ex: Exception) {
            Log.i(TAG, "manifest $host: ${e.id} not fetched: $ex")
            return false
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Drops the least recently modified pictures until the folder sits at 90 percent of its
     * cap, skipping those still shown on screen. Returns the names that left.
     */
    private fun evict(ctx: Context, dir: File): List<String> {
        val files = dir.listFiles(FileFilter { f -> f.isFile && f.name.endsWith(".png") }) ?: return emptyList()
        var size = files.sumOf { it.length() }
        if (size <= CAP_BYTES) return emptyList()
        val out = ArrayList<String>()
        for (f in files.sortedBy { it.lastModified() }) {
            if (size <= (CAP_BYTES * CAP_LOW_SHARE).toLong()) break
            val id = f.name.removeSuffix(".png")
            if (IconPackManager.customHeld(id)) continue   // still shown on screen: kept
            val len = f.length()
            if (f.delete()) {
                size -= len
                out += id
            }
        }
        Log.i(TAG, "evict: ${out.size} picture(s) out, folder now ${size / 1024}")
        return out
    }

    /** Once per process: deletes what unfinished downloads left in the STAGE folder. */
    private fun sweepStage(ctx: Context) {
        synchronized(lock) {
            if (swept) return
            swept = true
            val n = File(ctx.cacheDir, STAGE).listFiles()?.count { it.delete() } ?: 0
            if (n > 0) Log.i(TAG, "stage: $n unfinished download(s) swept")
        }
    }

    // ---- manifest plumbing -----------------------------------------------------------

    private class Entry(val id: String, val hash: String)

    /** Rows with an invalid id or hash are skipped and counted in one log line. */
    private fun entriesOf(a: JSONArray?, host: String): List<Entry> {
        if (a == null) return emptyList()
        val out = ArrayList<Entry>(a.length())
        var bad = 0
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i)
            val id = o?.optString("id", "") ?: ""
            val hash = o?.optString("hash", "") ?: ""
            if (IconPackManager.customIconId("img:$id") == id && hash.matches(HASH_RE)) {
                out += Entry(id, hash)
            } else bad++
        }
        if (bad > 0) Log.w(TAG, "manifest $host: $bad row(s) with a bad id or hash skipped")
        return out
    }

    /** The ids of a name list that pass the same custom-icon id check. */
    private fun idsOf(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        val out = ArrayList<String>(a.length())
        for (i in 0 until a.length()) {
            val id = a.optString(i, "")
            if (IconPackManager.customIconId("img:$id") == id) out += id
        }
        return out
    }

    private fun mapOfJson(o: JSONObject?): Map<String, String> {
        if (o == null) return emptyMap()
        val m = LinkedHashMap<String, String>()
        for (k in o.keys()) m[k] = o.optString(k, "")
        return m
    }

    private fun originRec(idx: JSONObject, origin: String): JSONObject {
        val origins = idx.optJSONObject("origins") ?: JSONObject().also { idx.put("origins", it) }
        return origins.optJSONObject(origin) ?: JSONObject().also { origins.put(origin, it) }
    }

    /** Caller holds `lock`: the whole index, or empty -- an unreadable index reads as no record. */
    private fun readIndex(ctx: Context): JSONObject {
        val f = File(File(ctx.cacheDir, DIR), INDEX).takeIf { it.isFile } ?: return JSONObject()
        return try {
            JSONObject(f.readText())
        } catch (e: Exception) {
            Log.w(TAG, "manifest index unreadable (${e.javaClass.simpleName}) -- read as empty")
            JSONObject()
        }
    }

    /** Write-then-rename; on a failed rename the old index is deleted and the rename tried once more. Caller holds `lock`. */
    private fun writeIndex(ctx: Context, idx: JSONObject) {
        val dir = File(ctx.cacheDir, DIR).apply { mkdirs() }
        val tmp = File(dir, "$INDEX.tmp")
        val final = File(dir, INDEX)
        tmp.writeText(idx.toString())
        if (tmp.renameTo(final)) return
        final.delete()
        if (!tmp.renameTo(final)) Log.w(TAG, "manifest index rename failed")
    }

    /** The whole stream under [cap], or null over it. */
    private fun readCapped(input: InputStream, cap: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) return out.toByteArray()
            if (out.size() + n > cap) return null
            out.write(buf, 0, n)
        }
    }

    /** The first twelve characters of the formatted SHA-1 digest. */
    private fun sha12(f: File): String = try {
        sha12(f.readBytes())
    } catch (e: IOException) {
        Log.i(TAG, "hash of ${f.name} unreadable: $e")          // an unreadable file never matches, so it is fetched again
        ""
    }

    private fun sha12(b: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(b).joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }.substring(0, 12)
}
