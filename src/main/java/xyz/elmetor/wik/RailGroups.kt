/*
 * Keeps the user's room folders for the rooms rail as a small JSON document in private shared
 * preferences, keyed by cross-device room keys rather than local room ids. load turns the stored
 * document and the room registry into a State keyed by local ids. Model edits that State without
 * side effects, and save projects it back onto keys, stamping a new document only when the
 * canonical group text changes. wireValue and arrived exchange the document with other devices by
 * latest stamp, gated by the owner rule in mine and by size caps, while the expanded-group set
 * stays local. A legacy document is migrated in at most once, before the first read that needs it.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * User-made folders on the rooms rail: your rooms, grouped into sets that
 * collapse. Nothing is deleted and nothing is auto-moved.
 *
 * The stored relation is `G -> [K, ...]`, where K is a cross-device room key
 * ([keyOf]) and G a group id the app mints once ([newId]). It rides the
 * settings protocol under [WIRE_KEY], latest stamp wins. Which groups are
 * expanded is machine-local and never syncs.
 *
 * A membership row for a key K with no matching room on this device is an
 * orphan: it keeps riding the document untouched, is simply not displayed,
 * and reattaches by itself once a matching room is present.
 *
 * The document: `{"v":1,"t":ts,"g":{gid:[K,...]}}`, canonical (sorted, no
 * whitespace).
 *
 * Legacy v1: older builds stored `{"of":{roomId:G},"open":[G,...]}`. A v1
 * document may seed a fresh v2 document once; after that it is never read.
 */
object RailGroups {

    private const val TAG = "WikRooms"
    private const val PREFS = "wik_rail_groups"

    // v2: the JSON document, the local display-only open-set, and its owner.
    private const val KEY_DOC = "groups_v2"
    private const val KEY_OPEN = "open_v2"
    /**
     * Read in mine; ownerEdit rewrites or removes it on every document write.
     */
    private const val KEY_OWNER = "owner_v2" // wallet address that last wrote KEY_DOC on this phone
    const val WIRE_KEY = "rail_groups"
    /**
     * Compared with the character length of wireOf output, both before sending and against the
     * local document when a value arrives.
     */
    const val WIRE_MAX = 2000 // largest wire value that is sent or accepted from this phone's set

    // legacy v1: read once to seed the v2 document
    private const val KEY_V1 = "groups_v1"

    /**
     * Accepts the 8-4-4-4-12 hex form in either case; keyOf lowercases before hashing, so case
     * variants of one uuid share a key.
     */
    private val UUID_RE = Regex("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$")
    /**
     * newId produces g plus 16 lowercase hex, inside the 12 to 32 range accepted here; uppercase
     * hex is refused.
     */
    internal val GROUP_RE = Regex("^g[0-9a-f]{12,32}$") // our uuid-class values
    /**
     * Both shapes need no escaping, which matters because canon writes members verbatim between
     * quotes.
     */
    internal val KEY_RE = Regex("^(hub/[A-Za-z0-9_-]{1,64}|x/[0-9a-f]{16})$")
    private val HUB_ID_RE = Regex("^[A-Za-z0-9_-]{1,64}$")
    private const val MAX_KEYS = 256 // membership rows per arriving document
    private const val MAX_GROUPS = 64 // group cap per arriving document

    /** Forward clock-skew allowance for stamps arriving from other devices. */
    private const val FUTURE_MS = 24L * 60L * 60L * 1000L

    /**
     * The empty relation: no memberships and nothing expanded.
     */
    val EMPTY = State(emptyMap(), emptySet())

    // ---- the cross-device room key -------------------------------------------

    /**
     * The cross-device room key: "hub/<id>" for a room on a hub host,
     * "x/<hash>" for a uuid room id. null = ungroupable: the room keeps its
     * own row rather than be stacked or hidden. hub/<id> is already
     * URL-independent, and the x/ basis is the lowercased uuid.
     */
    fun keyOf(e: RoomEntry): String? {
        // The hub form is tried first. A uuid id on a hub host also passes HUB_ID_RE (hyphens
        // allowed, 36 chars), so it becomes hub/<uuid> with its case kept rather than an x/ hash.
        if (HUB_ID_RE.matches(e.serverRoomId) && e.serverUrls.any { RoomRegistry.isHubHost(RoomRegistry.hostOf(it)) }) {
            return "hub/" + e.serverRoomId
        }
        if (UUID_RE.matches(e.serverRoomId)) {
            // Lowercasing first gives upper- and lowercase spellings of one uuid the same key; the
            // room: prefix is part of the hashed text.
            return "x/" + sha16("room:" + e.serverRoomId.lowercase(Locale.ROOT))
        }
        return null
    }

    /** First 16 lowercase hex chars of SHA-256 (64-bit x/ namespace). */
    private fun sha16(s: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(16)
        // Masking with 0xff turns a signed byte such as -1 into 255, so it prints as ff; eight
        // bytes give the 16 hex chars.
        for (i in 0 until 8) sb.append(String.format(Locale.ROOT, "%02x", bytes[i].toInt() and 0xff))
        return sb.toString()
    }

    // ---- the document: model + canonical JSON --------------------------------

    /** A parsed document: groups with at least two distinct keys, members sorted. */
    data class Doc(val t: Long, val g: Map<String, List<String>>)

    /**
     * Canonical JSON, one value per document (so this is also its comparison
     * basis): group ids sorted, members sorted, no whitespace.
     */
    private fun canon(g: Map<String, List<String>>): String =
        g.keys.sorted().joinToString(",", "{", "}") { gid ->
            "\"$gid\":" + (g[gid] ?: emptyList()).sorted().joinToString(",", "[", "]") { "\"$it\"" }
        }

    /**
     * The field order v, t, g is fixed, so each Doc has exactly one string, which lets parseDoc
     * compare raw input against it.
     */
    fun wireOf(d: Doc): String = "{\"v\":1,\"t\":${d.t},\"g\":${canon(d.g)}}"

    /** Strictly newer in total order (t, then emptiness, then canonical text). */
    fun newer(a: Doc, b: Doc): Boolean =
        newerText(a.t, a.g.isEmpty(), canon(a.g), b.t, b.g.isEmpty(), canon(b.g))

    /**
     * Example: with equal t=5, a empty and b not, the emptiness branch returns bEmpty=false, so a
     * is not newer and b wins. When both are non-empty, the larger canonical string wins, so two
     * devices comparing the same pair pick the same winner.
     */
    internal fun newerText(aT: Long, aEmpty: Boolean, aCanon: String, bT: Long, bEmpty: Boolean, bCanon: String): Boolean =
        when {
            aT != bT -> aT > bT
            aEmpty != bEmpty -> bEmpty // empty loses the tie
            else -> aCanon > bCanon // deterministic tie-break -> convergence
        }

    /**
     * Negative stamps always fail. A remote stamp more than FUTURE_MS past now also fails, so a
     * fast clock elsewhere cannot win for long. Local stamps skip the upper bound.
     */
    internal fun stampOk(t: Long, now: Long, local: Boolean): Boolean =
        t >= 0L && (local || t <= now + FUTURE_MS)

    /** The group ids of the stored document. */
    fun liveIds(context: Context): Set<String> = readDoc(context).g.keys

    /**
     * Parse defensively: exact shape, bounded, REJECT (return null) on any
     * malformation rather than repair. Local documents get larger caps and no
     * future-stamp limit.
     */
    fun parseDoc(raw: String?, now: Long = System.currentTimeMillis(), local: Boolean = false): Doc? {
        // Stored local documents may reach 65536 chars; arrivals are capped at 2048, just above
        // WIRE_MAX.
        if (raw.isNullOrBlank() || raw.length > (if (local) 65536 else 2048)) return null
        return try {
            val o = JSONObject(raw)
            // opt returns the parsed value, so only the integer 1 passes; the string "1" does not.
            if (o.opt("v") != 1) return null // exact branch, not a default
            val t = when (val tv = o.opt("t")) {
                is Int -> tv.toLong() // org.json parses small integers as Int
                is Long -> tv
                else -> return null
            }
            if (!stampOk(t, now, local)) return null
            val gObj = o.optJSONObject("g") ?: return null
            val gKeys = ArrayList<String>()
            val it = gObj.keys()
            while (it.hasNext()) gKeys.add(it.next())
            if (gKeys.size > (if (local) 512 else MAX_GROUPS)) return null // group cap
            // Sorting makes the first-group-wins rule below independent of the JSON object's key
            // order.
            gKeys.sort()
            val seenAnywhere = HashSet<String>()
            val canonical = LinkedHashMap<String, List<String>>()
            val groupable = LinkedHashMap<String, List<String>>()
            var refs = 0
            for (gid in gKeys) { // ascending: the first group wins every key
                if (!GROUP_RE.matches(gid)) return null
                val arr = gObj.optJSONArray(gid) ?: return null
                val members = ArrayList<String>()
                val fresh = ArrayList<String>()
                for (i in 0 until arr.length()) {
                    // A non-string element, such as a number or null, rejects the whole document.
                    val k = arr.opt(i) as? String ?: return null
                    if (!KEY_RE.matches(k)) return null
                    if (++refs > (if (local) 2048 else MAX_KEYS)) return null // reference cap
                    members.add(k) // every membership row is kept for the round-trip check
                    if (seenAnywhere.add(k)) fresh.add(k) // displayed once; dups are omitted, not rejected
                }
                canonical[gid] = members
                // Example: {gA:[k1,k2],gB:[k1,k3]} keeps both in canonical for the check, but only
                // gA is returned, because gB keeps just k3 as fresh.
                if (fresh.size >= 2) groupable[gid] = fresh.sorted()
            }
            // The round-trip check: anything the canonical form cannot reproduce
            // byte-for-byte is refused.
            if (raw != wireOf(Doc(t, canonical))) return null
            // The returned groups are the deduplicated display set, not the full canonical rows.
            Doc(t, groupable)
        } catch (_: Exception) {
            null
        }
    }

    // ---- reading ---------------------------------------------------------------

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Fail-soft read: corruption yields the empty doc so local UI keeps working. */
    private fun readDoc(ctx: Context): Doc = try {
        // A stored document gets the local caps. A missing value reads as blank and yields NONE.
        parseDoc(prefs(ctx).getString(KEY_DOC, ""), local = true) ?: NONE
    } catch (_: Exception) {
        NONE
    }

    /**
     * Stamp 0 with no groups: any parsed document with a higher t, or with t 0 and a group, is
     * newer than this.
     */
    private val NONE = Doc(0L, emptyMap())

    private fun readOpen(ctx: Context): Set<String> = try {
        // Any unreadable stored value yields an empty open set; nothing is repaired.
        val arr = JSONArray(prefs(ctx).getString(KEY_OPEN, "[]") ?: "[]")
        (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotBlank() }.toSet()
    } catch (_: Exception) {
        emptySet()
    }

    private fun writeOpen(ctx: Context, open: Set<String>) {
        val arr = JSONArray()
        // Sorted, so equal sets always store the same text.
        open.sorted().forEach { arr.put(it) }
        prefs(ctx).edit().putString(KEY_OPEN, arr.toString()).apply()
    }

    // ---- the owner rule ----------------------------------------------------------

    /**
     * May this phone publish the stored document? Only when the recorded owner
     * is the current wallet address. A stored document without a recorded
     * owner is claimed by the current wallet on first touch.
     */
    private fun mine(ctx: Context): Boolean {
        val me = WikPrefs.getWalletAddress(ctx)
        // Without a wallet address this phone never publishes and never claims.
        if (me.isBlank()) return false
        val p = prefs(ctx)
        val owner = p.getString(KEY_OWNER, null)
        // A recorded owner decides by equality. With no document stored there is nothing to claim,
        // so an absent owner answers false.
        if (!owner.isNullOrBlank() || !p.contains(KEY_DOC)) return owner == me
        // Reached only when a document exists but no owner is recorded. The current wallet claims
        // it, and the claim is stored at once.
        p.edit().putString(KEY_OWNER, me).apply()
        return true
    }

    private fun ownerEdit(ctx: Context, e: SharedPreferences.Editor): SharedPreferences.Editor {
        val me = WikPrefs.getWalletAddress(ctx)
        // Every document write passes through here, so the owner is the wallet current at the last
        // write, or is cleared if there was none.
        return if (me.isBlank()) e.remove(KEY_OWNER) else e.putString(KEY_OWNER, me)
    }

    // ---- legacy v1 seeding ---------------------------------------------------------

    /**
     * Seeds the v2 document once from the v1 document: only room ids that have
     * a key, only valid group ids, only groups with at least two distinct keys;
     * open entries of dropped groups are shed. The v1 document is kept.
     */
    private fun ensureMigrated(ctx: Context, stored: List<RoomEntry>) {
        val p = prefs(ctx)
        // Any v2 document, even an empty one, ends migration for good.
        if (p.contains(KEY_DOC)) return
        val v1Json = p.getString(KEY_V1, "") ?: ""
        // With an empty registry no room id would map to a key and an empty document would be
        // seeded. Migration therefore waits until rooms and a wallet are present.
        if (v1Json.isBlank() || stored.isEmpty() || WikPrefs.getWalletAddress(ctx).isBlank()) return
        try {
            val obj = JSONObject(v1Json)
            // Maps local room id to key. Rooms without a key are skipped, so their v1 membership
            // is not carried over.
            val byId = stored.mapNotNull { e -> keyOf(e)?.let { e.id to it } }.toMap()
            val of = HashMap<String, MutableList<String>>()
            obj.optJSONObject("of")?.let { o ->
                for (id in o.keys()) {
                    val gid = o.optString(id, "")
                    val k = byId[id] ?: continue
                    if (GROUP_RE.matches(gid)) of.getOrPut(gid) { ArrayList() }.add(k)
                }
            }
            // Duplicates collapse: two v1 room ids sharing one key count once, so a group needs
            // two distinct keys to survive.
            val kept = of.filterValues { it.toSet().size >= 2 }.mapValues { it.value.toSet().sorted() }
            val open = HashSet<String>()
            obj.optJSONArray("open")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val gid = arr.optString(i, "")
                    if (kept.containsKey(gid)) open.add(gid)
                }
            }
            // Stamp 0 lets any stamped document from another device win over the migrated one.
            val e = p.edit().putString(KEY_DOC, wireOf(Doc(0L, kept)))
            ownerEdit(ctx, e).apply()
            writeOpen(ctx, open)
            Log.i(TAG, "rail groups migrated v1 -> v2 groups=${kept.size} (v1 kept)")
        } catch (e: Exception) {
            Log.w(TAG, "rail groups v1 unreadable, not migrated: ${e.javaClass.simpleName}")
        }
    }

    // ---- the display relation ---------------------------------------------------

    /** The display-only relation: which groupable room is under which group,
     *  plus which groups are expanded. */
    data class State(val of: Map<String, String>, val open: Set<String>) {
        /**
         * Counts room rows per group, skipping "@" orphans, so only rooms on this phone count
         * toward display.
         */
        private val present: Map<String, Int> by lazy {
            of.filterKeys { !it.startsWith("@") }
                .values
                .groupingBy { it }
                .eachCount()
        }

        /** The group a room sits under, or "" (also "" for a group with fewer
         *  than two rooms present on this phone). */
        fun groupOf(roomId: String): String {
            val gid = of[roomId] ?: return ""
            // Example: a group with one local room and one orphan has a present count of 1, so
            // that room shows ungrouped while its membership is kept.
            return if ((present[gid] ?: 0) >= 2) gid else ""
        }

        /** Ids under a group, orphan "@" entries included. */
        fun members(groupId: String): Set<String> =
            of.filterValues { it == groupId }.keys
    }

    /** Pure edits of a [State]; every result is tidied. */
    object Model {

        /**
         * Puts both rooms under groupId, replacing any earlier group of either. The caller
         * supplies the id, for example from newId.
         */
        fun create(s: State, targetId: String, movedId: String, groupId: String): State {
            if (targetId == movedId) return s
            val of = HashMap(s.of)
            of[targetId] = groupId
            of[movedId] = groupId
            return tidy(State(of, s.open))
        }

        fun join(s: State, roomId: String, groupId: String): State {
            // An empty id means no group, so nothing changes.
            if (groupId.isEmpty()) return s
            val of = HashMap(s.of)
            of[roomId] = groupId
            return tidy(State(of, s.open))
        }

        fun leave(s: State, roomId: String): State {
            if (!s.of.containsKey(roomId)) return s
            val of = HashMap(s.of)
            of.remove(roomId)
            return tidy(State(of, s.open))
        }

        /**
         * Opening a group with fewer than two entries is undone by tidy.
         */
        fun setOpen(s: State, groupId: String, open: Boolean): State =
            tidy(State(s.of, if (open) s.open + groupId else s.open - groupId))

        /**
         * Drops every row whose id is not in groupable, including "@" orphan rows unless the
         * caller lists them.
         */
        fun pruned(s: State, groupable: Set<String>): State =
            tidy(State(s.of.filterKeys { groupable.contains(it) }, s.open))

        /** Drops groups with fewer than two entries and open flags of vanished groups. */
        private fun tidy(s: State): State {
            // Unlike State.present, orphan rows count here, so a group with one room and one
            // orphan survives.
            val counts = HashMap<String, Int>()
            for (gid in s.of.values) counts[gid] = (counts[gid] ?: 0) + 1
            val of = s.of.filterValues { (counts[it] ?: 0) >= 2 }
            val live = of.values.toSet()
            val open = s.open.filter { live.contains(it) }.toSet()
            return State(of, open)
        }
    }

    /**
     * Load the display relation for the current registry. Rooms without a key
     * never appear in it; keys with no matching room become "@" orphan entries.
     */
    fun load(context: Context, stored: List<RoomEntry>): State {
        ensureMigrated(context, stored)
        val doc = readDoc(context)
        // putIfAbsent: the first groupable room with a key owns it.
        val idFor = HashMap<String, String>()
        stored.forEach { e ->
            if (RoomOrder.groupable(stored, e)) {
                // Example: two groupable rooms with the same hub id share one key. The earlier
                // room in stored order gets the row, and the later one shows ungrouped.
                keyOf(e)?.let { k -> idFor.putIfAbsent(k, e.id) }
            }
        }
        val of = HashMap<String, String>()
        for ((gid, keys) in doc.g) {
            for (k in keys) {
                // A key with no local room is kept as "@"+key, so save can write it back
                // unchanged.
                val id = idFor[k] ?: ("@" + k) // orphan
                of[id] = gid
            }
        }
        // Open flags of groups that are no longer in the document are dropped on read; the stored
        // open set is rewritten only by save or migration.
        val open = readOpen(context).filterTo(HashSet()) { doc.g.containsKey(it) }
        return State(of, open)
    }

    /**
     * Persist a display relation: project it onto room keys, store a newly
     * stamped document when the groups changed, and store the open set.
     */
    fun save(context: Context, s: State) {
        val stored = RoomRegistry.load(context)
        if (stored.isEmpty()) return // guard: without the registry the relation would churn
        val idToKey = HashMap<String, String>()
        stored.forEach { e -> keyOf(e)?.let { idToKey[e.id] = it } }
        // Project the id-relation onto K; orphans keep riding untouched.
        val pre = HashMap<String, MutableSet<String>>()
        for ((id, gid) in s.of) {
            // Rows whose room has no key are skipped; orphans drop their "@" prefix and return to
            // the key.
            val k = if (id.startsWith("@")) id.substring(1) else (idToKey[id] ?: continue)
            pre.getOrPut(gid) { HashSet() }.add(k)
        }
        // A key is claimed by the first group in ascending order, so every key
        // sits in at most one group.
        val claimed = HashSet<String>()
        val raw = LinkedHashMap<String, List<String>>()
        for (gid in pre.keys.sorted()) {
            // The same claiming as in parseDoc: a key in two groups ends up in the lower id, and a
            // group reduced below two keys is dropped.
            val fresh = pre[gid]!!.sorted().filter { claimed.add(it) }
            if (fresh.size >= 2) raw[gid] = fresh
        }
        val base = readDoc(context)
        // Comparing canonical text avoids restamping when only the open set or local ids changed,
        // which would otherwise make an unchanged set look newer to other devices.
        if (canon(raw) != canon(base.g)) {
            // The stamp always moves forward: a base t of 1000 with a clock reading of 900 gives
            // 1001.
            val max = maxOf(System.currentTimeMillis(), base.t + 1)
            val e = prefs(context).edit().putString(KEY_DOC, wireOf(Doc(max, raw)))
            ownerEdit(context, e).apply()
            Log.i(TAG, "rail groups saved groups=${raw.size} t=$max")
        }
        // Open flags are kept only for groups that made it into the written set.
        writeOpen(context, s.open.filterTo(HashSet()) { raw.containsKey(it) })
    }

    // ---- the wire artifact -------------------------------------------------------

    /**
     * The wire value to broadcast, or null (stay silent): only the owner sends,
     * never an unauthored empty document, never one longer than [WIRE_MAX].
     */
    fun wireValue(context: Context): String? {
        // Migrates first, so a phone with only a v1 document can send its seeded set.
        if (!prefs(context).contains(KEY_DOC) && prefs(context).contains(KEY_V1)) {
            ensureMigrated(context, RoomRegistry.load(context))
        }
        if (!mine(context)) return null
        val doc = readDoc(context)
        // A migrated document has t 0 but does have groups, so it may still be sent.
        if (doc.t == 0L && doc.g.isEmpty()) return null // nothing authored here yet
        val json = wireOf(doc)
        if (json.length > WIRE_MAX) {
            Log.w(TAG, "rail groups too big to sync chars=${json.length} (kept on this phone)")
            return null
        }
        return json
    }

    /**
     * Apply an incoming value. Gate order: parse, then the size of this phone's
     * own set, then stamp comparison with push-back of a newer local set.
     * Returns true only when adopted.
     */
    fun arrived(context: Context, value: String?): Boolean {
        if (value.isNullOrEmpty()) return false
        // Arrivals get the remote caps and the future-stamp check.
        val incoming = parseDoc(value, local = false) ?: run {
            Log.w(TAG, "rail groups arrival refused: not a valid set (chars=${value.length})")
            return false
        }
        if (!prefs(context).contains(KEY_DOC)) ensureMigrated(context, RoomRegistry.load(context))
        val local = readDoc(context)
        // A phone that does not own its stored document adopts any valid arrival without comparing
        // stamps, and the write makes the current wallet its owner.
        val mine = mine(context)
        if (mine && wireOf(local).length > WIRE_MAX) {
            Log.w(TAG, "rail groups arrival refused: this phone's set is too big to sync (chars=${wireOf(local).length}), kept")
            return false
        }
        // Equal documents are not newer in either direction, so they end here without push-back.
        if (mine && !newer(incoming, local)) {
            if (newer(local, incoming)) {
                synchronized(this) { pushBack = true }
                Log.i(TAG, "rail groups arrival older (t=${incoming.t} < ${local.t}) -- this phone's set is sent back")
            }
            return false
        }
        // The stored value is the parsed display set, so rows that parseDoc omitted, such as a key
        // already claimed by an earlier group, are not kept; the incoming stamp is kept.
        val e = prefs(context).edit().putString(KEY_DOC, wireOf(incoming))
        ownerEdit(context, e).apply()
        Log.i(TAG, "rail groups adopted groups=${incoming.g.size} t=${incoming.t}")
        return true
    }

    /** Set when an older value arrived and this phone's set should be sent back; taken once. */
    @Volatile
    private var pushBack = false

    /**
     * Reads and clears the flag, so an older arrival triggers at most one send-back per take.
     */
    @Synchronized
    fun takePushBack(): Boolean {
        val v = pushBack
        pushBack = false
        return v
    }

    /** App-minted group id (uuid class): "g" + 16 lowercase hex. */
    fun newId(): String = "g" + UUID.randomUUID().toString().replace("-", "").take(16)
}
