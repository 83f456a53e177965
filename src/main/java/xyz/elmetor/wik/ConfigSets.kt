/*
 * Keeps the configuration sets the hub serves and answers the typed views of them the app reads:
 * Limits, Looks, Slugs, Accounts, Languages, AppCategories, the served `strings` overrides and the
 * word pack of the current language. The hub's AUTH_OK names each set with its version under
 * `config_sets`; a set the app reads whose version moved is fetched from the hub at
 * GET /config/sets/<name>, which answers {"version": ..., "values": {...}}. Sets are kept on disk
 * (one file each, plus the announced versions and the hub origin) and read back at start, so a
 * fresh process has its last sets before the hub answers. Only the hub's sets count: another
 * server's config_sets is ignored. The hub's AUTH_OK may also carry the account's own limits
 * (`account_upload`), read over the served limits until the account changes. Each typed view is
 * parsed once per held set, so a view keeps its identity until its set changes. Fetches run on a
 * background scope; readers never block.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The hub's configuration sets and their typed views. */
object ConfigSets {
    private const val TAG = "WikConfig"

    /** The set folder under filesDir, and the file of announced versions in it. */
    private const val DIR = "config_sets"
    private const val ANNOUNCED = "_announced.json"

    /** A set body or a picture over this many bytes is refused whole. */
    private const val MAX_BYTES = 4 shl 20

    private const val LIMITS = "limits"
    private const val LOOKS = "looks"
    private const val SLUGS = "slugs"
    private const val ACCOUNTS = "accounts"
    private const val APP_CATEGORIES = "app_categories"
    private const val STRINGS = "strings"

    /** The sets the app reads, besides the current language's word pack. */
    private val READ = listOf(LIMITS, LOOKS, SLUGS, ACCOUNTS, APP_CATEGORIES, STRINGS)

    /** One held set; [view] caches its parsed form, built under the set's own lock. */
    private class Held(val version: String, val values: JSONObject) {
        var viewed = false
        var view: Any? = null
    }

    private val held = ConcurrentHashMap<String, Held>()
    private val inflight: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val loadLock = Any()

    /** Guards the wanted pack set and the installed pack together. */
    private val packLock = Any()

    @Volatile private var loaded = false

    /** The application context, once [load] has run. */
    @Volatile private var mApp: Context? = null

    /** Set name to version, as the hub last announced them. */
    @Volatile private var mAnnounced: Map<String, String> = emptyMap()

    /** The hub the sets come from. */
    @Volatile private var mOrigin = ""

    /** The account's own limits from AUTH_OK, read over the served limits. */
    @Volatile private var mAccountUpload: JSONObject? = null

    /** The word pack set the current language needs ("" for none), the pack installed and the set it was built from. */
    @Volatile private var mWanted = ""
    @Volatile private var mPack: L10nPack? = null
    @Volatile private var mPackFrom: Held? = null

    // ---- typed views ----------------------------------------------------------------------

    /** Served limits; each falls back to the baked value when the set or the key is absent. */
    object Limits {
        val topicNameMax: Int get() = int("topic_name_max", 40)
        val roomIconSidePx: Int get() = int("room_icon_side_px", 512)
        val reactionsMax: Int get() = int("reactions_max", 20)
        val ringMinMs: Int get() = int("ring_min_ms", 4000)
        val ringMaxMs: Int get() = int("ring_max_ms", 30000)

        /** The account's own value first, then the served one, then [baked]. */
        private fun int(key: String, baked: Int): Int {
            mAccountUpload?.let { if (it.has(key)) return it.optInt(key, baked) }
            return held[LIMITS]?.values?.optInt(key, baked) ?: baked
        }
    }

    /**
     * The looks catalogue: which decor, fonts and ornaments are offered, kept to those this build
     * can draw, and the tier each needs. Without a served catalogue every built one is kept and
     * none has a tier.
     */
    object Looks {
        private class Catalogue(
            val decor: List<String>?,
            val fonts: List<String>?,
            val ornaments: JSONObject?,
            val tiers: Map<String, String>,
        )

        private fun catalogue(): Catalogue? = view(LOOKS) { v ->
            Catalogue(
                textsOf(v.optJSONArray("decor")),
                textsOf(v.optJSONArray("fonts")),
                v.optJSONObject("ornaments"),
                v.optJSONObject("tiers")?.let { t ->
                    t.keys().asSequence().associateWith { t.optString(it, "") }.filterValues { it.isNotEmpty() }
                }.orEmpty(),
            )
        }

        /** Decor kinds offered: the base decor, which every build draws, then the catalogue's in its order. */
        fun decor(): List<String> = (DisplayPrefs.DECOR_BASE + kept(DisplayPrefs.DECOR_KINDS, catalogue()?.decor)).distinct()

        /** Font family keys offered. */
        fun fonts(): List<String> = kept(WikFonts.FAMILIES.map { it.key }, catalogue()?.fonts)

        /** Ornament ids offered for [slot] ("frame", "avatar_ring", "name_ink"). */
        fun ornament(slot: String): List<String> =
            kept(OrnamentSpecs.idsOfSlot(slot), textsOf(catalogue()?.ornaments?.optJSONArray(slot)))

        /** The lowest tier that may wear [id], or null when the catalogue sells it to no tier. */
        fun minTier(id: String): String? = catalogue()?.tiers?.get(id)

        private fun kept(built: List<String>, served: List<String>?): List<String> =
            served?.filter { it in built } ?: built
    }

    /** Served route names that are never room slugs. */
    object Slugs {
        /** [baked] routes, plus the hub's served ones when the link is on the [hub]. */
        fun routes(baked: Set<String>, hub: Boolean): Set<String> {
            if (!hub) return baked
            val served = view(SLUGS) { v -> textsOf(v.optJSONArray("routes")).orEmpty().toSet() } ?: return baked
            return baked + served
        }
    }

    /** The system accounts the hub names: each one's kind and the actions its rows may offer. */
    object Accounts {
        class Account(val kind: String, val actions: Set<String>)
        class Served(val byAccount: Map<String, Account>)

        /** The served table, or null when none is served. */
        fun served(): Served? = view(ACCOUNTS) { v ->
            val o = v.optJSONObject("accounts") ?: JSONObject()
            Served(o.keys().asSequence().mapNotNull { k ->
                o.optJSONObject(k)?.let { e ->
                    k to Account(e.optString("kind", ""), textsOf(e.optJSONArray("actions")).orEmpty().toSet())
                }
            }.toMap())
        }
    }

    /** The languages whose word packs the hub serves. */
    object Languages {
        /** The rows of the language table whose pack set the hub announces. */
        fun served(): List<LanguageManager.Language> {
            val announced = mAnnounced
            return LanguageManager.TABLE.filter { it.set in announced }
        }
    }

    /** The hub's app categories. */
    object AppCategories {
        /** (id, label) pairs in the served order; empty when none are served. */
        fun list(): List<Pair<String, String>> = view(APP_CATEGORIES) { v ->
            val a = v.optJSONArray("categories") ?: JSONArray()
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                .map { it.optString("id", "") to it.optString("label", "") }
                .filter { it.first.isNotEmpty() }
        }.orEmpty()
    }

    /** A served picture: its [url], whose `v=` parameter is the [hash] its bytes must have, and its [version]. */
    class Art(val url: String, val version: Long?) {
        val hash: String get() = Uri.parse(url).getQueryParameter("v").orEmpty()
    }

    /** The served `strings` overrides, checked by [StringOverrides.parse]; null when none are served. */
    internal fun strings(): StringOverrides.Table? = view(STRINGS) { StringOverrides.parse(it) }

    /** The word pack of the current language, or null when it needs none or it has not arrived. */
    fun l10nPack(): L10nPack? = mPack

    /** Whether [tag] may be sent to the hub as the app's language: English or a served language. */
    fun isWireLang(tag: String): Boolean =
        tag.substringBefore('-').equals("en", ignoreCase = true) || Languages.served().any { it.tag.equals(tag, ignoreCase = true) }

    /** A token that changes whenever the served texts do: the strings set or the installed pack. */
    fun textsToken(): String =
        "${held[STRINGS]?.version.orEmpty()}|${mPack?.set.orEmpty()}@${mPackFrom?.version.orEmpty()}"

    // ---- adoption -------------------------------------------------------------------------

    /**
     * The hub's `config_sets` from AUTH_OK at [url]: keeps the announced versions, drops held
     * sets the hub no longer announces and fetches each set the app reads whose version moved.
     * Another server's sets, or none, change nothing.
     */
    fun adopt(context: Context, url: String, sets: JSONObject?) {
        try {
            val origin = WikPrefs.serverOrigin(url)
            if (sets == null || !RoomRegistry.isHubOrigin(origin)) return
            val app = context.applicationContext
            load(app)
            mOrigin = origin
            mAnnounced = sets.keys().asSequence().associateWith { sets.optString(it, "") }
            saveAnnounced(app)
            for (name in held.keys.toList()) if (name !in mAnnounced) drop(app, name, "no longer announced")
            val due = (READ + mWanted).filter { it.isNotEmpty() && it in mAnnounced && held[it]?.version != mAnnounced[it] }
            Log.i(TAG, "sets announced=${mAnnounced.size} held=${held.size} due=$due")
            due.forEach { fetch(app, origin, it) }
        } catch (e: Exception) {
            Log.w(TAG, "sets adopt failed: $e")
        }
    }

    /** The account's own limits from an AUTH_OK [payload] at [url] (`account_upload`); only the hub's count. */
    fun adoptAccountUpload(url: String, payload: JSONObject) {
        if (!RoomRegistry.isHubOrigin(WikPrefs.serverOrigin(url))) return
        mAccountUpload = payload.optJSONObject("account_upload")
        Log.i(TAG, "account upload limits ${if (mAccountUpload == null) "none" else "kept"}")
    }

    /** Forgets the account's own limits, as when the account changes. */
    fun clearAccountUpload() {
        mAccountUpload = null
    }

    /** Fetches set [name] from [origin] again now, whatever the versions say, as after an admin changed it. */
    fun refetch(context: Context, origin: String, name: String) {
        val o = WikPrefs.serverOrigin(origin)
        if (!RoomRegistry.isHubOrigin(o)) return
        val app = context.applicationContext
        load(app)
        fetch(app, o, name)
    }

    /** Drops held set [name] until the hub serves it again, such as a `strings` set that did not format. */
    fun dropServed(name: String, why: String) {
        drop(mApp, name, why)
    }

    // ---- word packs -----------------------------------------------------------------------

    /** Reads the held sets and announced versions back from disk; the word packs need them first of all, at app start. */
    fun loadL10n(app: Context) {
        load(app.applicationContext)
    }

    /**
     * Installs the word pack of language [tag]: at once when its set is held, otherwise once it
     * is fetched from the hub. A language without a pack set uninstalls the pack.
     */
    fun ensurePack(app: Context, tag: String) {
        val ctx = app.applicationContext
        load(ctx)
        val lang = LanguageManager.TABLE.firstOrNull { it.tag == tag }
        synchronized(packLock) {
            mWanted = lang?.set.orEmpty()
            if (lang == null || !install(lang.set)) {
                mPack = null
                mPackFrom = null
            }
        }
        // A pack that is missing, or held at a version the hub has moved past, is fetched.
        if (lang != null && mOrigin.isNotEmpty() && lang.set in mAnnounced && held[lang.set]?.version != mAnnounced[lang.set])
            fetch(ctx, mOrigin, lang.set)
    }

    /** Builds the pack from the held set [name] when it is the wanted one; true when it is installed. */
    private fun install(name: String): Boolean {
        synchronized(packLock) {
            if (name != mWanted) return false
            val h = held[name] ?: return false
            if (mPackFrom === h) return true
            val lang = LanguageManager.TABLE.firstOrNull { it.set == name } ?: return false
            val strings = h.values.optJSONObject("strings") ?: JSONObject()
            val plurals = h.values.optJSONObject("plurals") ?: JSONObject()
            mPack = L10nPack(name, lang.tag, strings, plurals, strings.length() + plurals.length())
            mPackFrom = h
            Log.i(TAG, "pack ${lang.tag} installed v=${h.version} keys=${mPack?.keys}")
            return true
        }
    }

    // ---- fetching and storage -------------------------------------------------------------

    /**
     * The bytes at [url], or null when it does not answer 200 or sends more than the cap.
     * Blocks on the network.
     */
    fun fetchBytes(url: String): ByteArray? {
        val conn = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            Log.w(TAG, "fetch ${RoomRegistry.hostOf(url)} not opened: $e")
            return null
        }
        return try {
            conn.connectTimeout = 4000
            conn.readTimeout = 8000
            if (conn.responseCode != 200) {
                Log.i(TAG, "fetch ${RoomRegistry.hostOf(url)} answered HTTP ${conn.responseCode}")
                return null
            }
            conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    if (out.size() + n > MAX_BYTES) {
                        Log.w(TAG, "fetch ${RoomRegistry.hostOf(url)} over $MAX_BYTES bytes -- refused")
                        return null
                    }
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
        } catch (e: Exception) {
            Log.w(TAG, "fetch ${RoomRegistry.hostOf(url)} failed: $e")
            null
        } finally {
            conn.disconnect()
        }
    }

    /** Fetches set [name] from [origin] in the background, one fetch per set at a time. */
    private fun fetch(app: Context, origin: String, name: String) {
        if (!inflight.add(name)) return
        work.launch {
            try {
                val doc = WikApi.call(app, origin, "GET", "/config/sets/" + Uri.encode(name))
                val values = doc.optJSONObject("values")
                if (values == null) {
                    Log.w(TAG, "set $name answered without values -- the held one stays")
                    return@launch
                }
                val version = doc.optString("version", "").ifEmpty { mAnnounced[name].orEmpty() }
                store(app, name, Held(version, values))
                Log.i(TAG, "set $name v=$version fetched")
                if (install(name) || name == STRINGS) LanguageManager.textsMoved("set $name")
            } catch (e: Exception) {
                Log.w(TAG, "set $name not fetched: $e -- the held one stays")
            } finally {
                inflight.remove(name)
            }
        }
    }

    /** The parsed view of set [name], built once per held set; null when the set is not held. */
    private fun <T> view(name: String, parse: (JSONObject) -> T): T? {
        val h = held[name] ?: return null
        synchronized(h) {
            if (!h.viewed) {
                h.view = parse(h.values)
                h.viewed = true
            }
            @Suppress("UNCHECKED_CAST")
            return h.view as T?
        }
    }

    /** The non-blank strings of [a], or null when there is no array. */
    private fun textsOf(a: JSONArray?): List<String>? =
        a?.let { (0 until it.length()).map { i -> it.optString(i, "") }.filter { s -> s.isNotBlank() } }

    /** Reads the held sets, the announced versions and the hub origin from disk, once per process. */
    private fun load(app: Context) {
        if (loaded) return
        synchronized(loadLock) {
            if (loaded) return
            mApp = app
            val dir = File(app.filesDir, DIR)
            dir.listFiles()?.forEach { f ->
                if (!f.isFile || !f.name.endsWith(".json")) return@forEach
                try {
                    val o = JSONObject(f.readText())
                    if (f.name == ANNOUNCED) {
                        mOrigin = o.optString("origin", "")
                        val sets = o.optJSONObject("sets") ?: JSONObject()
                        mAnnounced = sets.keys().asSequence().associateWith { sets.optString(it, "") }
                    } else {
                        val values = o.optJSONObject("values") ?: return@forEach
                        held.putIfAbsent(f.name.removeSuffix(".json"), Held(o.optString("version", ""), values))
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "held ${f.name} unreadable: $e -- left out")
                }
            }
            loaded = true
            Log.i(TAG, "sets loaded held=${held.keys.sorted()} announced=${mAnnounced.size}")
        }
    }

    private fun store(app: Context, name: String, h: Held) {
        held[name] = h
        write(app, "$name.json", JSONObject().put("version", h.version).put("values", h.values))
    }

    private fun drop(app: Context?, name: String, why: String) {
        held.remove(name) ?: return
        if (app != null) File(File(app.filesDir, DIR), "$name.json").delete()
        if (mPack?.set == name) {
            mPack = null
            mPackFrom = null
        }
        Log.w(TAG, "set $name dropped: $why")
    }

    private fun saveAnnounced(app: Context) {
        write(app, ANNOUNCED, JSONObject().put("origin", mOrigin).put("sets", JSONObject(mAnnounced)))
    }

    /** Write-then-rename, so a reader never sees half a file. */
    private fun write(app: Context, file: String, o: JSONObject) {
        try {
            val dir = File(app.filesDir, DIR).apply { mkdirs() }
            val tmp = File(dir, "$file.tmp")
            tmp.writeText(o.toString())
            if (!tmp.renameTo(File(dir, file))) Log.w(TAG, "held $file not renamed into place")
        } catch (e: Exception) {
            Log.w(TAG, "held $file not written: $e")
        }
    }
}
