package xyz.elmetor.wik

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * The local list of rooms, persisted as one JSON array in WikPrefs' room registry JSON.
 */
object RoomRegistry {

    const val DEFAULT_ICON_PERSONAL = ""
    const val DEFAULT_ICON_CLIPBOARD = ""

    /** Path segments that are routes, never room slugs. */
    val RESERVED_SLUGS = setOf(
        "config", "auth", "files", "messages", "rooms", "health",
        "icons", "", "emoji_lists.json", "index.html", "favicon.ico",
        "setup", "", "guides", "shop", "profile", "app", "lobby", "home", "",
        "wall", "", "score", "locate", "bookmarks", "unfurl", "calls", "quests", "vanity",
        "no_access", "credits", "push", "friends", "hashtags", "usernames",
        "apps", "xfer", "review", "terms", "web2", "fonts",
    )

    /** The old hub origin, rewritten by [migrateHubHost] and still recognised by [isHubHost]. */
    private val OLD_HUB get() = WikConstants.hubOrigin("https://hub.example")

    private val STRICT_ORIGIN = Regex("""(?i)(https?)://([a-z0-9._-]+)(?::(\d{1,5}))?(?:[/?#].*)?""")

    private val LAN_V4 = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""")

    /**
     * Parsed room entries keyed by the raw string they came from, so an unchanged blob
     * is not parsed again.
     */
    @Volatile private var mParsed: Parsed? = null

    private class Parsed(val raw: String, val entries: List<RoomEntry>)

    /** Total entry parse count (diagnostic only). */
    private val mParses = AtomicInteger()

    /**
     * Logging every parse floods the log. Therefore we log only the first [PARSE_LOG_FIRST]
     * parses and every [PARSE_LOG_EVERY]th after that.
     */
    private const val PARSE_LOG_FIRST = 20
    private const val PARSE_LOG_EVERY = 50

    /** The heal runs at most once per process, and only one at a time. */
    @Volatile private var mHealed = false
    private val mHealLock = Object()

    /**
     * Entry ids folded away by [healOnce] this process: they stay hidden even if the blob
     * is replaced under us.
     */
    @Volatile private var mRemoved: Set<String> = emptySet()

    /**
     * Read (and migrate) the stored room list, no heal. See [load] for the usual path.
     */
    private fun readStored(context: Context): MutableList<RoomEntry> {
        val app = WikPrefs.getRoomRegistryJson(context)
        if (app.isBlank()) {
            return ArrayList()
        }
        mParsed?.let { if (it.raw == app) return ArrayList(it.entries) }
        val mark = SystemClock.uptimeMillis()
        var changed = false
        val out = ArrayList<RoomEntry>()
        val arr = try {
            JSONArray(app)
        } catch (_: Exception) {
            null
        }
        if (arr != null) {
            for (index in 0 until arr.length()) {
                try {
                    val item = arr.optJSONObject(index) ?: continue
                    val urlsArr = item.optJSONArray("server_urls")
                    // Per-row slug; taken from the first url carrying one if absent.
                    var slug = item.optString("server_room_slug", "")
                    val urlSet = if (urlsArr != null) {
                        (0 until urlsArr.length())
                            .map { urlsArr.optString(it, "") }
                            .filter { it.isNotBlank() }
                            .map { u ->
                                // Slug-route urls ("https://host/slug") are split: the slug goes into the
                                // slug field and the bare origin is stored.
                                val (base, urlSlug) = splitRoomUrl(u)
                                if (urlSlug.isNotBlank() && slug.isBlank()) {
                                    slug = urlSlug
                                    changed = true
                                }
                                if (base != u) changed = true
                                base
                            }
                            .distinct()
                    } else {
                        emptyList()
                    }
                    val id = item.optString("id", "")
                    if (id.isBlank() || urlSet.isEmpty()) continue
                    out.add(RoomEntry(
                        id = id,
                        name = item.optString("name", ""),
                        icon = item.optString("icon", ""),
                        kind = item.optString("kind", "personal"),
                        serverUrls = urlSet,
                        serverRoomId = item.optString("server_room_id", ""),
                        serverRoomSlug = slug,
                        serverMode = item.optString("server_mode", ""),
                        customised = item.optBoolean("customised", false),
                        serverSeenAt = item.optLong("serverSeenAt", 0L),
                        addedAt = item.optLong("added_at", 0L),
                        transport = item.optString("transport", ""),
                        nearbyNet = item.optString("nearby_net", ""),
                        nearbyPass = item.optString("nearby_pass", ""),
                        dmPair = item.optString("dm_pair", ""),
                        mergedIds = item.optJSONArray("merged_ids")
                            ?.let { j -> (0 until j.length()).map { j.optString(it, "") }.filter { it.isNotBlank() } }
                            ?: emptyList(),
                        nameKey = item.optString("name_key", ""),
                    ))
                } catch (_: Exception) {
                    break
                }
            }
        }
        // One entry per (server, room); migrated rows persist on this save.
        val split = splitByServer(out)
        if (split.size != out.size) changed = true
        if (changed) save(context, split) else mParsed = Parsed(app, ArrayList(split))
        val n = mParses.incrementAndGet()
        if (n <= PARSE_LOG_FIRST || n % PARSE_LOG_EVERY == 0) {
            Log.i("WikRooms", "registry parse ms=${SystemClock.uptimeMillis() - mark}${split.size}" +
                " bytes=${app.length} parses=$n main=${Looper.myLooper() == Looper.getMainLooper()}" +
                if (changed) " migrated" else "")
        }
        return split
    }

    /**
     * One entry per (server, room): an entry with several server urls becomes one entry per url.
     * The first keeps the id (and its name when hand-set); the others get new ids and no name.
     * Server room id and mode are cleared so the server describes each again.
     */
    private fun splitByServer(entries: MutableList<RoomEntry>): MutableList<RoomEntry> {
        if (entries.none { it.serverUrls.size > 1 }) return entries
        val out = ArrayList<RoomEntry>()
        entries.forEach { e ->
            if (e.serverUrls.size <= 1) out.add(e) else e.serverUrls.forEachIndexed { index, url ->
                val original = index == 0
                val keepName = original && e.customised
                out.add(e.copy(
                    id = if (original) e.id else newId(),
                    name = if (keepName) e.name else "",
                    serverUrls = listOf(url),
                    serverRoomId = "",
                    serverMode = "",
                    customised = keepName,
                ))
            }
        }
        return out
    }

    /**
     * The stored room list, self-healed once per process (see [healOnce]).
     */
    fun load(context: Context): MutableList<RoomEntry> {
        return healOnce(context, readStored(context))
    }

    /**
     * Loads the registry once on a background thread, so the first caller finds it parsed.
     */
    fun warm(context: Context) {
        // App-context instead of activity context, an activity must not be held by a background thread.
        val app = context.applicationContext
        try {
            Thread({
                try {
                    load(app)
                } catch (t: Throwable) {
                    Log.w("WikRooms", "registry warm failed: ${t.javaClass.simpleName}")
                }
            }, "wik-registry-warm").start()
        } catch (t: Throwable) {
            Log.w("WikRooms", "registry warm not started: ${t.javaClass.simpleName}")
        }
    }

    /**
     * Self-heal, at most once per process: entries already folded into another are dropped, and
     * entries on the same origin with the same server room id are folded into the first ([fold]),
     * with `mergedIds` recording who moved in.
     */
    private fun healOnce(context: Context, out: MutableList<RoomEntry>): MutableList<RoomEntry> {
        if (mHealed) return withoutRemoved(context, out)
        synchronized(mHealLock) {
            if (mHealed) return withoutRemoved(context, out)

            // Any id folded into an entry maps to that entry.
            val alias = HashMap<String, String>()
            out.forEach { e -> e.mergedIds.forEach { m -> alias[m] = e.id } }

            val survivors = HashMap<String, Int>() // (url + room id) -> index in `deduped`
            val remap = LinkedHashMap<String, String>() // old id -> surviving id
            val deduped = ArrayList<RoomEntry>()
            out.forEach { e ->
                // An entry an earlier heal already folded is represented by its alias, unless that
                // alias is its own id.
                val alreadyFolded = alias[e.id]
                if (alreadyFolded != null && alreadyFolded != e.id) {
                    remap[e.id] = alreadyFolded
                    return@forEach
                }
                // Nearby rooms aren't on any server: serverRoomId denotes nothing there.
                if (e.isNearby || e.serverRoomId.isBlank()) {
                    deduped.add(e)
                    return@forEach
                }
                val key = normaliseUrl(e.primaryUrl) + " " + e.serverRoomId
                val hit = survivors[key]
                if (hit == null) {
                    survivors[key] = deduped.size
                    deduped.add(e)
                } else {
                    remap[e.id] = deduped[hit].id
                    deduped[hit] = fold(deduped[hit], e)
                }
            }

            if (remap.isNotEmpty()) save(context, deduped)
            // Point the last selected room at its survivor.
            val sel = WikPrefs.getLastRoomId(context)
            val newSel = remap[sel] ?: deduped.firstOrNull { it.mergedIds.contains(sel) }?.id
            if (sel.isNotBlank() && newSel != null) WikPrefs.setLastRoomId(context, newSel)
            val n = out.size
            // Counts and short ids only.
            val m = remap.size
            val kept = remap.values.distinct().joinToString(",") { it.take(8) }.ifBlank { "-" }
            Log.i("WikRooms", "registry n=$n merged=$m kept=$kept" +
                if (remap.isEmpty()) "" else " removed=" + remap.keys.joinToString(",") { it.take(8) })
            mRemoved = remap.keys.toHashSet()
            mHealed = true
            return if (remap.isNotEmpty()) deduped else out
        }
    }

    /**
     * Drop entries an earlier heal folded away, in case the stored blob brought them back.
     */
    private fun withoutRemoved(context: Context, out: MutableList<RoomEntry>): MutableList<RoomEntry> {
        val removed = mRemoved
        if (removed.isEmpty() || out.isEmpty()) return out
        // The common case: nothing folded is present, no store read.
        if (out.none { it.id in removed }) return out
        return readStored(context).filterNotTo(ArrayList()) { it.id in removed }
    }

    /**
     * Merges [dup] into [keep]. A customised [dup] wins over an uncustomised [keep] for name,
     * name key and icon.
     */
    private fun fold(keep: RoomEntry, dup: RoomEntry): RoomEntry {
        val absorb = dup.customised && !keep.customised
        return keep.copy(
            name = if (absorb) dup.name else keep.name,
            // name_key travels with name.
            nameKey = if (absorb) dup.nameKey else keep.nameKey,
            icon = if (absorb) dup.icon else keep.icon,
            customised = keep.customised || dup.customised,
            serverSeenAt = if (absorb) maxOf(keep.serverSeenAt, dup.serverSeenAt) else keep.serverSeenAt,
            dmPair = keep.dmPair.ifBlank { dup.dmPair },
            mergedIds = (keep.mergedIds + dup.id + dup.mergedIds).distinct(),
        )
    }

    fun save(context: Context, rooms: List<RoomEntry>) {
        val arr = JSONArray()
        rooms.forEach { r ->
            arr.put(JSONObject().apply {
                put("id", r.id)
                put("name", r.name)
                put("icon", r.icon)
                put("kind", r.kind)
                // Always the array, single-url entries included.
                put("server_urls", JSONArray().apply { r.serverUrls.forEach { put(it) } })
                put("server_room_id", r.serverRoomId)
                put("server_room_slug", r.serverRoomSlug)
                put("server_mode", r.serverMode)
                put("customised", r.customised)
                put("serverSeenAt", r.serverSeenAt)
                put("added_at", r.addedAt)
                put("transport", r.transport)
                put("nearby_net", r.nearbyNet)
                put("nearby_pass", r.nearbyPass)
                put("dm_pair", r.dmPair)
                // Only persisted when a fold actually happened.
                if (r.mergedIds.isNotEmpty()) put("merged_ids", JSONArray().apply { r.mergedIds.forEach { put(it) } })
                if (r.nameKey.isNotEmpty()) put("name_key", r.nameKey)
            })
        }
        val blob = arr.toString()
        WikPrefs.setRoomRegistryJson(context, blob)
    }

    fun get(context: Context, id: String): RoomEntry? =
        load(context).let { it.firstOrNull { r -> r.id == id } ?: it.firstOrNull { r -> id in r.mergedIds } }

    /**
     * The room-matching rule, on the given origin:
     *
     *  1. `server_room_id`;
     *  2. the served slug, where one side has no server room id;
     *  3. an entry without a slug, when the descriptor carries no identity at all or is the default room.
     */
    fun findServerRoom(context: Context, origin: String, serverRoomId: String, serverRoomSlug: String,
        isDefault: Boolean = false): RoomEntry? {
        return findServerRoomIn(load(context), origin, serverRoomId, serverRoomSlug, isDefault)
    }

    fun serverRoomFor(entry: RoomEntry, rooms: List<ServerRoom>?): ServerRoom? {
        if (entry.isNearby || rooms == null) return null
        return rooms.firstOrNull { s ->
            (entry.serverRoomId.isNotBlank() && s.id == entry.serverRoomId) ||
                (entry.serverRoomSlug.isNotBlank() && s.slug == entry.serverRoomSlug) ||
                (entry.serverRoomId.isBlank() && entry.serverRoomSlug.isBlank() && s.isDefault)
        }
    }

    /** [findServerRoom] over an already-loaded registry. */
    fun findServerRoomIn(
        entries: List<RoomEntry>,
        origin: String,
        serverRoomId: String,
        serverRoomSlug: String,
        isDefault: Boolean = false,
    ): RoomEntry? {
        val az = normaliseUrl(origin)
        if (az.isBlank()) {
            return null
        }
        val candidates = originBucket(entries, az)
        if (serverRoomId.isNotBlank()) {
            candidates.firstOrNull { s -> s.serverRoomId == serverRoomId }?.let { return it }
        }
        // Without any identity, or when marked default, a slug-less entry is the default room.
        val mayBeDefault = isDefault || (serverRoomId.isBlank() && serverRoomSlug.isBlank())
        return candidates.firstOrNull { s ->
            (serverRoomId.isBlank() || s.serverRoomId.isBlank()) && ((serverRoomSlug.isNotBlank() && s.serverRoomSlug == serverRoomSlug)
                || (mayBeDefault && s.serverRoomSlug.isBlank()))
        }
    }

    /**
     * Entries per normalised origin, rebuilt when the entry list changes (compared by identity).
     */
    private class OriginIndex(
        val keys: Array<RoomEntry>,
        val byOrigin: Map<String, List<RoomEntry>>,
    )

    @Volatile private var mOriginIndex: OriginIndex? = null

    private fun originBucket(entries: List<RoomEntry>, az: String): List<RoomEntry> {
        var index = mOriginIndex
        if (index == null || !sameEntries(index.keys, entries)) {
            index = indexByOrigin(entries)
            mOriginIndex = index
        }
        return index.byOrigin[az].orEmpty()
    }

    private fun sameEntries(keys: Array<RoomEntry>, entries: List<RoomEntry>): Boolean {
        return keys.size == entries.size && keys.indices.all { index -> keys[index] === entries[index] }
    }

    private fun indexByOrigin(entries: List<RoomEntry>): OriginIndex {
        val keys = entries.toTypedArray()
        val byOrigin = HashMap<String, ArrayList<RoomEntry>>()
        keys.forEach { entry ->
            entry.serverUrls.forEach { url ->
                val az = normaliseUrl(url)
                val bucket = byOrigin.getOrPut(az) { ArrayList(2) }
                if (bucket.lastOrNull() !== entry) bucket.add(entry)
            }
        }
        return OriginIndex(keys, byOrigin)
    }

    /** The entry already pointing at [url], if known. Compared by origin and slug, see [splitRoomUrl]. */
    fun findByUrl(context: Context, url: String): RoomEntry? {
        val (file, slug) = splitRoomUrl(url)
        if (file.isBlank()) return null
        return load(context).firstOrNull { entry ->
            entry.serverUrls.any { normaliseUrl(it) == file } && entry.serverRoomSlug == slug
        }
    }

    /**
     * Rewrites stored urls on the old hub host, once per install.
     */
    fun migrateHubHost(context: Context) {
        if (WikPrefs.isHubMigrated(context)) return
        var changed = false
        val migrated = load(context).map { e ->
            val urls = e.serverUrls.map { u ->
                if (normaliseUrl(u).equals(OLD_HUB, true)) {
                    changed = true
                    WikConstants.hubOrigin("https://wik.example")
                } else {
                    u
                }
            }.distinct()
            if (urls == e.serverUrls) e else e.copy(serverUrls = urls)
        }
        if (changed) save(context, migrated)
        WikPrefs.setHubMigrated(context)
    }

    /** The normalised origins carried inside the local entries. */
    fun knownOrigins(context: Context): List<String> =
        load(context).flatMap { it.serverUrls }.map { normaliseUrl(it) }.filter { it.isNotBlank() }.distinct()

    /**
     * Builds a local entry for a server from its `/health` answer: from its `room` object, or a bare
     * entry when the body is an html page. Null otherwise.
     */
    fun entryFromHealth(origin: String, json: JSONObject?, body: String): RoomEntry? {
        val roomObj = json?.optJSONObject("room")
        return when {
            roomObj != null -> {
                val mode = roomObj.optString("mode", "")
                val icon = roomObj.optString("icon", "").let { if (it.isBlank()) defaultIconFor(mode) else it }
                RoomEntry(
                    id = newId(), name = roomObj.optString("name", ""), icon = icon,
                    kind = roomObj.optString("kind", "").let { if (it.isBlank()) "personal" else it },
                    serverUrls = listOf(origin), serverRoomId = roomObj.optString("id", ""),
                    serverMode = mode,
                )
            }
            body.contains("<html", true) -> RoomEntry(
                id = newId(), name = "", icon = DEFAULT_ICON_PERSONAL, kind = "personal",
                serverUrls = listOf(origin),
            )
            else -> null
        }
    }

    /**
     * Upserts (by id): replaces the entry with the same id, keeping its merged ids, or appends [entry].
     *
     * Refuses an id that was folded into another entry, so a folded-away row does not come back.
     */
    fun upsert(context: Context, entry: RoomEntry) {
        val out = load(context)
        if (entry.id in mRemoved || out.any { entry.id in it.mergedIds }) {
            Log.w("WikRooms", "upsert refused: ${entry.id.take(8)} was folded into another entry")
            return
        }
        val i = out.indexOfFirst { it.id == entry.id }
        if (i >= 0) out[i] = entry.copy(mergedIds = (out[i].mergedIds + entry.mergedIds).distinct()) else out.add(entry)
        save(context, out)
    }

    /** Moves a room by [delta] positions. True if it moved. */
    fun move(context: Context, id: String, delta: Int): Boolean {
        val out = load(context).toMutableList()
        val i = out.indexOfFirst { it.id == id }
        if (i < 0) {
            return false
        }
        val j = i + delta
        if (j < 0 || j >= out.size) {
            return false
        }
        out.add(j, out.removeAt(i))
        save(context, out)
        return true
    }

    /** Will not remove the last entry. */
    fun remove(context: Context, id: String): Boolean {
        val out = load(context)
        if (out.size <= 1) return false
        val hit = out.filter { it.id == id }
        val removed = out.removeAll { it.id == id }
        if (removed) save(context, out)
        // Purged whether or not the registry still held the row.
        hit.forEach { RoomStore.purgeEntry(context, it) }
        if (removed) hit.forEach { Log.i("WikOrigin", "room removed host=${it.serverUrls.joinToString(",") { u -> hostOf(u) }} by=RoomRegistry.remove") }
        return removed
    }

    /**
     * Removes every non-nearby registry entry served by [origin], and purges their local caches
     * ([RoomStore.purgeEntry]). Returns the number of entries removed, 0 when none pointed there.
     */
    fun removeServer(context: Context, origin: String): Int {
        val az = serverKey(origin)
        val all = load(context)
        val stale = all.filter { e -> !e.isNearby && e.serverUrls.any { serverKey(it) == az } }
        if (stale.isEmpty()) return 0
        save(context, all.filterNot { it in stale })
        stale.forEach { RoomStore.purgeEntry(context, it) }
        Log.i("WikOrigin", "origin removed host=${hostOf(origin)} by=RoomRegistry.removeServer entries=${stale.size}")
        return stale.size
    }

    /**
     * The forgotten-room list: "origin|roomId" keys that [reseed] will not add again.
     */
    private fun forgottenKey(origin: String, serverRoomId: String) =
        normaliseUrl(origin) + "|" + serverRoomId

    private fun forgotten(context: Context): MutableSet<String> {
        val raw = WikPrefs.getForgottenRoomsJson(context)
        if (raw.isBlank()) return LinkedHashSet()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.optString(it, "") }
                .filter { it.isNotBlank() }.toMutableSet()
        } catch (_: Exception) {
            LinkedHashSet()
        }
    }

    private fun saveForgotten(context: Context, keys: Set<String>) {
        WikPrefs.setForgottenRoomsJson(context, JSONArray(keys.toList()).toString())
    }

    /**
     * Marks a server room forgotten on each of the entry's urls and purges its local caches
     * ([RoomStore.purgeEntry]). Nearby entries and entries without a server room id are ignored.
     */
    fun forget(context: Context, entry: RoomEntry) {
        if (entry.serverRoomId.isBlank() || entry.isNearby) return
        val keys = forgotten(context)
        entry.serverUrls.forEach { keys.add(forgottenKey(it, entry.serverRoomId)) }
        saveForgotten(context, keys)
        RoomStore.purgeEntry(context, entry)
        Log.i("WikRooms", "forgot server_room=${entry.serverRoomId}" + entry.serverUrls.joinToString { u -> hostOf(u) })
    }

    fun isForgotten(context: Context, origin: String, serverRoomId: String): Boolean =
        serverRoomId.isNotBlank() && forgotten(context).contains(forgottenKey(origin, serverRoomId))

    /** Clears the forget mark of a room that is deliberately added again. */
    private fun unforget(context: Context, origin: String, serverRoomId: String) {
        if (serverRoomId.isBlank()) return
        val keys = forgotten(context)
        if (keys.remove(forgottenKey(origin, serverRoomId))) saveForgotten(context, keys)
    }

    /**
     * Adds local entries for this server's member rooms and favourites that are not known yet.
     * Direct-message rooms and rooms without an id are skipped, forgotten rooms too. A favourite
     * must be a member room or in [publicRooms]. Never deletes entries. Returns the number added.
     */
    fun reseed(
        context: Context,
        origin: String,
        memberRooms: List<ServerRoom>,
        favouriteIds: List<String>,
        publicRooms: List<ServerRoom>,
    ): Int {
        val az = normaliseUrl(origin)
        val known = HashSet<String>()
        var automatic = 0
        var forgottenSkips = 0
        for (mr in memberRooms) {
            if (mr.dmPair.isNotBlank() || mr.id.isBlank()) continue
            known.add(mr.id)
            if (findServerRoom(context, az, mr.id, mr.slug, mr.isDefault) != null) continue
            if (isForgotten(context, az, mr.id)) { forgottenSkips += 1; continue }
            entryForServerRoom(context, az, mr)
            automatic++
        }
        var favourites = 0
        var unresolved = 0
        for (id in favouriteIds) {
            if (id.isBlank() || id in known) continue
            val rec = memberRooms.firstOrNull { it.id == id } ?: publicRooms.firstOrNull { it.id == id }
            if (rec == null) {
                unresolved += 1
                Log.w("WikRooms", "reseed ${hostOf(az)}: favourite ${id.take(8)} is neither a member room nor public -- not added")
                continue
            }
            if (rec.dmPair.isNotBlank()) continue
            known.add(id)
            if (findServerRoom(context, az, rec.id, rec.slug, rec.isDefault) != null) continue
            if (isForgotten(context, az, rec.id)) { forgottenSkips += 1; continue }
            entryForServerRoom(context, az, rec)
            favourites++
        }
        Log.i("WikRooms", "reseed ${hostOf(az)}: +$automatic member +$favourites favourite " +
            "(skipped: $forgottenSkips forgotten, $unresolved unresolved; ${memberRooms.size} member rooms answered, " +
            "${favouriteIds.size} favourites)")
        return automatic + favourites
    }

    /** The server URLs configured in settings. */
    fun configuredOrigins(context: Context): List<String> {
        val s = SettingsModule(context.applicationContext, RoomRegistryConfiguredOriginsCallback())
        s.loadPrefs()
        return s.configuredServerUrls()
    }

    /**
     * On an empty registry, saves and returns one entry per configured server.
     */
    fun ensureSeeded(context: Context): List<RoomEntry> {
        val out = load(context)
        if (out.isNotEmpty()) return out
        val origins = configuredOrigins(context)
        if (origins.isEmpty()) return out
        val seeded = origins.map { az -> RoomEntry(id = newId(), name = "", icon = DEFAULT_ICON_PERSONAL, kind = "personal", serverUrls = listOf(az)) }
        save(context, seeded)
        return seeded
    }

    /** Merges server-described room properties into the local entry. */
    fun applyDescriptor(context: Context, entry: RoomEntry, d: WsMessage.RoomDescriptor): RoomEntry {
        // A newer server update overrides local customisation.
        val applies = d.updatedAt > 0L && d.updatedAt > entry.serverSeenAt
        val keepCustom = entry.customised && !applies
        val serverRoomId = d.id.ifBlank { entry.serverRoomId }
        // The default room carries no slug.
        val slug = if (d.isDefault) "" else d.slug.ifBlank { entry.serverRoomSlug }
        val mode = RoomOrder.modeAfter(d.mode, entry.serverMode)
        val kind = if (d.kind.isBlank()) entry.kind else d.kind
        val tookServerName = !keepCustom || entry.name.isBlank()
        val name = if (tookServerName) {
            d.name.ifBlank { entry.name }
        } else {
            entry.name
        }
        val nameKey = keyWith(entry, tookServerName && d.name.isNotBlank(), d.name, d.nameKey)
        val updated = entry.copy(
            name = name, nameKey = nameKey,
            icon = if (keepCustom) entry.icon else d.icon.ifBlank { entry.icon },
            kind = kind, serverRoomId = serverRoomId, serverRoomSlug = slug, serverMode = mode,
            customised = if (applies) false else entry.customised,
            serverSeenAt = if (d.updatedAt > entry.serverSeenAt) d.updatedAt else entry.serverSeenAt,
            dmPair = d.dmPair.ifBlank { entry.dmPair },
        )
        if (updated != entry) upsert(context, updated)
        return updated
    }

    /**
     * The name key after a name write: [servedKey] rides with the name it belongs to, [old]'s key
     * survives when the server name was not taken, and a served name equal to [old]'s name keeps
     * the stored key even when the wire carries none. Any other name drops the key.
     */
    private fun keyWith(old: RoomEntry, tookServerName: Boolean, served: String, servedKey: String): String =
        when {
            !tookServerName -> old.nameKey
            servedKey.isNotEmpty() -> servedKey
            served == old.name -> old.nameKey
            else -> ""
        }

    /** Returns the local entry for this server room, creating or updating it as needed. */
    fun entryForServerRoom(context: Context, origin: String, room: ServerRoom): RoomEntry {
        val az = normaliseUrl(origin)
        val existing = findServerRoom(context, az, room.id, room.slug, room.isDefault)
        val base = existing ?: RoomEntry(
            id = newId(), name = room.name,
            icon = room.icon.ifBlank { "" },
            kind = room.kind, serverUrls = listOf(az),
            nameKey = room.nameKey,
        )
        val applies = room.updatedAt > 0L && room.updatedAt > base.serverSeenAt
        val keepCustom = base.customised && !applies
        val serverRoomId = room.id.ifBlank { base.serverRoomId }
        // The default room carries no slug; an entry already known by this id without a slug keeps none.
        val slug = when {
            room.isDefault -> ""
            room.id.isNotBlank() && base.serverRoomId == room.id && base.serverRoomSlug.isBlank() -> ""
            else -> room.slug
        }
        val mode = RoomOrder.modeAfter(room.mode, base.serverMode)
        val kind = if (room.kind.isBlank()) base.kind else room.kind
        val tookServerName = !keepCustom || base.name.isBlank()
        val name = if (tookServerName) {
            room.name.ifBlank { base.name }
        } else {
            base.name
        }
        val nameKey = keyWith(base, tookServerName && room.name.isNotBlank(), room.name, room.nameKey)
        val updated = base.copy(
            name = name, nameKey = nameKey,
            icon = if (keepCustom) base.icon else room.icon.ifBlank { base.icon },
            kind = kind, serverRoomId = serverRoomId, serverRoomSlug = slug, serverMode = mode,
            customised = if (applies) false else base.customised,
            serverSeenAt = if (room.updatedAt > base.serverSeenAt) room.updatedAt else base.serverSeenAt,
            dmPair = room.dmPair.ifBlank { base.dmPair },
        )
        if (updated != existing) upsert(context, updated)
        // A newly added room is no longer forgotten.
        if (existing == null) unforget(context, az, room.id)
        if (existing == null) {
            val msg = "entry new id=${updated.id.take(8)} origin=${hostOf(az)} server_room=${room.id.ifBlank { "-" }}" + " slug=${room.slug.ifBlank { "-" }} default=${room.isDefault}"
            if (room.id.isBlank()) Log.w("WikRooms", "$msg -- no server id") else Log.i("WikRooms", msg)
        }
        return updated
    }

    fun newId(): String = UUID.randomUUID().toString()

    fun isHubHost(host: String): Boolean {
        val h = host.trim().lowercase()
        return h.isNotBlank() && (h == hostOf(WikConstants.hubOrigin("https://wik.example")) || h == hostOf(OLD_HUB))
    }

    /** `scheme://host[:port]` of an http(s) URL without user info, default ports dropped; null otherwise. */
    fun originKey(url: String): String? {
        try {
            val u = URI(url.trim())
            val scheme = u.scheme?.lowercase()
            val host = u.host?.lowercase()
            if (host == null && u.rawUserInfo == null) {
                return strictOriginKey(url)
            }
            if (!scheme.isNullOrBlank() && !host.isNullOrBlank() && u.rawUserInfo == null &&
                (scheme == "http" || scheme == "https")) {
                val port = u.port
                val defaultPort = (scheme == "https" && port == 443) || (scheme == "http" && port == 80)
                return if (port > 0 && !defaultPort) "$scheme://$host:$port" else "$scheme://$host"
            }
        } catch (_: Exception) {
        }
        return null
    }

    /** [originKey] for hosts [URI] does not parse, by pattern. */
    private fun strictOriginKey(url: String): String? {
        val m = STRICT_ORIGIN.matchEntire(url.trim()) ?: return null
        val scheme = m.groupValues[1].lowercase()
        val host = m.groupValues[2].lowercase()
        val port = m.groupValues[3].toIntOrNull() ?: -1
        if (host.first() == '.' || host.last() == '.' || port > 65535) return null
        val defaultPort = (scheme == "https" && port == 443) || (scheme == "http" && port == 80)
        return if (port > 0 && !defaultPort) "$scheme://$host:$port" else "$scheme://$host"
    }

    /** An https hub origin on the default port, without user info. */
    fun isHubOrigin(origin: String): Boolean {
        try {
            val u = URI(origin.trim())
            if (u.scheme.equals("https", true) && u.rawUserInfo == null && (u.port == -1 || u.port == 443) &&
                isHubHost(u.host ?: "")) {
                return true
            }
        } catch (_: Exception) {
        }
        return false
    }

    /** One of the servers configured in settings, reachable without plain http on the internet. */
    fun isConfiguredOwnOrigin(context: Context, origin: String): Boolean {
        val key = originKey(origin) ?: return false
        if (!cleartextAllowed(key)) {
            Log.i("WikRooms", "own server ${hostOf(key)} is plain http on the internet -- no app session is carried there")
            return false
        }
        return configuredOrigins(context.applicationContext).any { originKey(it) == key }
    }

    fun isTrustedOrigin(context: Context, origin: String): Boolean =
        isHubOrigin(origin) || isConfiguredOwnOrigin(context, origin) || isAccountHubOrigin(origin)

    /** [accountHubMatches] for the build's account hub, or exactly the origin "wik.hub" names ([WikConstants.hubOrigin]). */
    fun isAccountHubOrigin(origin: String): Boolean = accountHubMatches(origin, WikConstants.ACCOUNT_HUB_ORIGIN) ||
        WikConstants.hubOrigin("").let { it.isNotBlank() && originKey(origin) == originKey(it) }

    /** Both https, same host and port (443 when none), [origin] without user info. */
    fun accountHubMatches(origin: String, hub: String): Boolean {
        fun port(u: URI): Int = if (u.port == -1) 443 else u.port
        try {
            val o = URI(origin.trim())
            val h = URI(hub.trim())
            if (o.scheme.equals("https", true) && h.scheme.equals("https", true) && o.rawUserInfo == null &&
                !o.host.isNullOrBlank() && o.host.equals(h.host, true) && port(o) == port(h)) {
                return true
            }
        } catch (_: Exception) {
        }
        return false
    }

    /** Whether the app session [appToken] may be sent to [origin] (see [carryRule]). */
    fun mayCarryAppSession(context: Context, origin: String, appToken: String): Boolean {
        val accountHubIsHub = isHubOrigin(WikConstants.ACCOUNT_HUB_ORIGIN)
        val mintedAtAccountHub = !accountHubIsHub && appToken.isNotBlank() &&
            (appToken == WikPrefs.getServerToken(context, WikConstants.ACCOUNT_HUB_ORIGIN) ||
                WikAccountApi.viaOf(appToken).isNotEmpty())
        val toAccountHubOnly = !accountHubIsHub && isAccountHubOrigin(origin) && !isHubOrigin(origin)
        return carryRule(isHubOrigin(origin) || isConfiguredOwnOrigin(context, origin), mintedAtAccountHub, toAccountHubOnly)
    }

    // ------------------------------------------------------------------
    // Server room topics, per origin, learned this process (not persisted).

    /** The id and display name of a server room topic. */
    data class Topic(val id: String, val name: String, val nameKey: String? = null)

    /**
     * A server room as the server's room catalogue reports it.
     *
     * `abScore`/`abRank` are the contest ranking; `abEndsElapsed` is the pin end on the
     * [SystemClock.elapsedRealtime] base (0 = not pinned).
     */
    data class ServerRoom(
        val id: String, val slug: String, val name: String, val icon: String, val kind: String,
        val role: String = "", val memberCount: Int = -1, val isDefault: Boolean = false,
        val language: String = "", val country: String = "", val themes: List<String> = emptyList(),
        val tagsLocked: Boolean = false, val lastActivityAt: Long = 0L, val updatedAt: Long = 0L,
        val dmPair: String = "", val unread: Int = 0, val trs: Double = 0.0, val hype: Double = 0.0,
        val fire: Int = 0, val level: Int = -1, val live: Boolean = false,
        val liveFolder: String = "",
        val grants: String? = null,
        val nameKey: String = "", val myLastPostAt: Long = 0L, val abScore: Double = 0.0, val abRank: Int = 0,
        val abEndsElapsed: Long = 0L,
        val generic: Boolean = false,
        val locked: Boolean = false,
        // Distinct room languages; an empty served list falls back to [language].
        val languages: List<String> = emptyList(), val mode: String = "") {
        /** Pinned while it has a score and the pin has not ended at [t]. */
        fun pinnedAt(t: Long): Boolean = abScore > 0.0 && abEndsElapsed > t

        /** Remaining pin time in whole hours, rounded up, at least 1. */
        fun abHoursAt(t: Long): Int = maxOf(1, ((abEndsElapsed - t + 3_599_999L) / 3_600_000L).toInt())

        companion object {
            private val LANGUAGE_ALIAS_RE = Regex("", RegexOption.IGNORE_CASE)

            private fun abEndsOf(ab: JSONObject?): Long {
                if (ab == null) return 0L
                val endsAtMax = ab.optLong("ends_at_max", 0L)
                val now = ab.optLong("now", 0L)
                if (endsAtMax <= 0L || now <= 0L || endsAtMax <= now) return 0L
                val raw = SystemClock.elapsedRealtime() + (endsAtMax - now)
                return raw - (raw % 60_000L) // rounded down to the minute
            }

            fun languagesOf(served: List<String>, language: String): List<String> {
                val fromSet = served
                    .map { languageAlias(it.trim().lowercase()) }
                    .filter { it.isNotEmpty() }.distinct()
                // An empty served set falls back to the single language.
                return fromSet.ifEmpty { listOf(languageAlias(language.trim().lowercase())).filter { it.isNotEmpty() } }
            }

            fun languageAlias(code: String): String = LANGUAGE_ALIAS_RE.replace(code, "")

            fun languagesMatch(langs: List<String>, chosen: Set<String>): Boolean =
                chosen.isEmpty() || langs.any { it in chosen }

            fun from(o: JSONObject?): ServerRoom? {
                if (o == null) return null
                val id = if (o.isNull("id")) "" else o.optString("id", "")
                val slug = if (o.isNull("slug")) "" else o.optString("slug", "")
                if (id.isBlank() && slug.isBlank()) return null
                val tlArr = o.optJSONArray("themes")
                val ab = o.optJSONObject("afterburner")
                return ServerRoom(
                    id = id, slug = slug,
                    name = if (o.isNull("name")) "" else o.optString("name", ""),
                    icon = if (o.isNull("icon")) "" else o.optString("icon", ""),
                    kind = if (o.has("kind") && o.isNull("kind")) ""
                           else o.optString("kind", "personal"),
                    role = if (o.isNull("role")) "" else o.optString("role", ""),
                    memberCount = o.optInt("member_count", -1),
                    isDefault = o.optBoolean("is_default", false),
                    language = if (o.isNull("language")) "" else o.optString("language", ""),
                    country = if (o.isNull("country")) "" else o.optString("country", ""),
                    themes = if (tlArr == null) emptyList()
                             else (0 until tlArr.length()).map { if (tlArr.isNull(it)) "" else tlArr.optString(it, "") }.filter { it.isNotBlank() },
                    tagsLocked = o.optBoolean("tags_locked", false),
                    lastActivityAt = o.optLong("last_activity_at", 0),
                    updatedAt = o.optLong("updated_at", 0),
                    dmPair = if (o.isNull("dm_pair")) "" else o.optString("dm_pair", ""),
                    unread = o.optInt("unread", 0),
                    trs = o.optJSONObject("score")?.optDouble("trs", 0.0) ?: 0.0,
                    hype = o.optJSONObject("score")?.optDouble("hype", 0.0) ?: 0.0,
                    fire = o.optJSONObject("score")?.optInt("fire", 0) ?: 0,
                    level = o.optJSONObject("score")?.optInt("level", 0) ?: -1,
                    live = o.optBoolean("live", false),
                    liveFolder = if (o.isNull("live_folder")) "" else o.optString("live_folder", ""),
                    grants = if (!o.has("grants")) null else if (o.isNull("grants")) "" else o.optString("grants", ""),
                    nameKey = if (o.isNull("name_key")) "" else o.optString("name_key", ""),
                    myLastPostAt = o.optLong("my_last_post_at", 0),
                    // A non-numeric score reads as 0.0.
                    abScore = ab?.optDouble("score", 0.0)?.takeUnless { it.isNaN() } ?: 0.0,
                    abRank = ab?.optInt("rank", 0) ?: 0,
                    abEndsElapsed = abEndsOf(ab),
                    generic = RoomGeneric.isGeneric(o),
                    locked = RoomGeneric.isLocked(o),
                    languages = languagesOf(
                        o.optJSONArray("languages")?.let { a -> (0 until a.length()).map { if (a.isNull(it)) "" else a.optString(it, "") } }
                            ?: emptyList(),
                        if (o.isNull("language")) "" else o.optString("language", "")),
                    mode = if (o.isNull("mode")) "" else o.optString("mode", ""),
                )
            }
        }
    }

    private val mTopics = LinkedHashMap<String, List<Topic>>()

    /** Topics from a served array; entries without an id are skipped. Null -> empty. */
    fun parseTopics(arr: JSONArray?): List<Topic> = arr?.let { a ->
        (0 until a.length()).mapNotNull { i ->
            a.optJSONObject(i)?.let { t ->
                val id = t.servedString("id")
                if (id.isEmpty()) null else Topic(id, t.servedString("name").ifEmpty { id }, t.servedString("name_key").takeIf { it.isNotEmpty() })
            }
        }
    } ?: emptyList()

    /** A served string field: "" when absent, null, not a string or blank. */
    private fun JSONObject.servedString(key: String): String =
        if (!has(key) || isNull(key)) "" else (opt(key) as? String)?.takeIf { it.isNotBlank() } ?: ""

    /**
     * How a topic is labelled: the localised form of its name key, falling back to its name.
     */
    fun topicLabel(t: Topic): String = L10n.server(t.nameKey, t.name)

    @Synchronized fun learnTopics(origin: String, topics: List<Topic>) {
        mTopics[normaliseUrl(origin)] = topics
    }

    /** A topic id -> label, hub topics first, then any origin learned this process; else the id itself. */
    @Synchronized fun topicName(id: String): String =
        mTopics.entries.firstOrNull { isHubHost(hostOf(it.key)) }?.value?.find { it.id == id }?.let(::topicLabel)
            ?: mTopics.values.firstNotNullOfOrNull { l -> l.find { it.id == id }?.let(::topicLabel) }
            ?: id

    /**
     * The distinct topics learned for the given origins, paired with their labels, hub topics first.
     */
    @Synchronized fun topicsOf(origins: Collection<String>): List<Pair<String, String>> {
        val az = origins.map { normaliseUrl(it) }.toSet()
        val out = LinkedHashMap<String, String>()
        mTopics.entries.filter { it.key in az }
            .sortedBy { !isHubHost(hostOf(it.key)) }
            .forEach { e -> e.value.forEach { t -> if (t.id !in out) out[t.id] = topicName(t.id) } }
        return out.toList()
    }

    /** Loopback names and loopback or private IPv4 literals. */
    fun isLanHost(host: String): Boolean {
        val h = host.trim().lowercase()
        if (h == "localhost" || h == "::1" || h == "[::1]") {
            return true
        }
        val v4 = LAN_V4.matchEntire(h) ?: return false
        val o = v4.groupValues.drop(1).map { it.toInt() }
        if (o.any { it > 255 }) {
            return false
        }
        return o[0] == 127 || o[0] == 10 || (o[0] == 172 && o[1] in 16..31) || (o[0] == 192 && o[1] == 168)
    }

    /** True for an http(s) URL without user info whose host is a LAN host ([isLanHost]). */
    fun isLanUrl(url: String): Boolean {
        return try {
            val u = URI(url.trim())
            val s = u.scheme?.lowercase()
            (s == "http" || s == "https") && u.rawUserInfo == null && isLanHost(u.host ?: "")
        } catch (_: Exception) { false }
    }

    /** Whether [url] may carry a secret: https anywhere, http only to a LAN host ([isLanUrl]). */
    fun cleartextAllowed(url: String): Boolean {
        return try {
            when (URI(url.trim()).scheme?.lowercase()) {
                "https" -> true
                "http" -> isLanUrl(url)
                else -> false
            }
        } catch (_: Exception) { false }
    }

    /**
     * The plain http origins on the public internet among the non-nearby entries' servers.
     */
    fun publicHttpOrigins(context: Context): List<String> =
        load(context).filterNot { it.isNearby }.flatMap { it.serverUrls }
            .map { normaliseUrl(it) }.filter { it.startsWith("http://", true) && !isLanUrl(it) }.distinct()

    /**
     * Whether an https [candidate] may replace the http [stored] origin: same host, no user info.
     * Unless [sameHostOnly], conflicting room ids refuse; on the same port (or 80 -> 443) an
     * https room id is needed, on other ports both room ids must be equal.
     */
    fun httpsAdoptable(stored: String, candidate: String,
                       httpRoomId: String?, httpsRoomId: String?,
                       sameHostOnly: Boolean = false): Boolean {
        val s: URI
        val c: URI
        try {
            s = URI(stored.trim())
            c = URI(candidate.trim())
        } catch (_: Exception) {
            return false
        }
        if (!s.scheme.equals("http", true) || !c.scheme.equals("https", true) ||
            s.rawUserInfo != null || c.rawUserInfo != null) {
            return false
        }
        val storedHost = s.host ?: return false
        val candidateHost = c.host ?: return false
        if (!storedHost.equals(candidateHost, true)) return false
        if (sameHostOnly) return true
        if (!httpRoomId.isNullOrBlank() && !httpsRoomId.isNullOrBlank() && httpRoomId != httpsRoomId) return false
        val storedPort = if (s.port > 0) s.port else 80
        val candidatePort = if (c.port > 0) c.port else 443
        if (storedPort != candidatePort && !(storedPort == 80 && candidatePort == 443)) {
            return !httpRoomId.isNullOrBlank() && httpRoomId == httpsRoomId
        }
        return httpsRoomId != null
    }

    /**
     * Rewrites every stored url on [httpOrigin] to [httpsOrigin] in non-nearby entries.
     * Returns the number of entries changed.
     */
    fun adoptHttps(context: Context, httpOrigin: String, httpsOrigin: String): Int {
        val from = normaliseUrl(httpOrigin)
        val to = normaliseUrl(httpsOrigin)
        if (from.isBlank() || !to.startsWith("https://", true)) return 0
        var jh = 0
        val updated = load(context).map { entry ->
            if (entry.isNearby) entry
            else {
                val x = entry.serverUrls.map { if (normaliseUrl(it).equals(from, true)) to else it }.distinct()
                if (x == entry.serverUrls) entry else { jh++; entry.copy(serverUrls = x) }
            }
        }
        if (jh > 0) save(context, updated)
        Log.i("WikRooms", "stored http ${hostPortOf(from)} -> ${hostPortOf(to)} (answered there) entries=$jh")
        return jh
    }

    /** Host label: empty for blank and LAN URLs, else the host. */
    fun hostLabel(url: String): String = when {
        url.isBlank() -> ""
        isLanUrl(url) -> ""
        else -> hostOf(url)
    }

    /**
     * The server origin as `scheme://host[:port]`. Without a scheme, LAN hosts get http and
     * the rest https. Path, query and fragment are dropped.
     */
    fun normaliseUrl(raw: String): String = splitRoomUrl(raw).first

    /**
     * Splits a URL into (origin, slug): the first path segment, lowercased, is the slug unless it is
     * a reserved route or not slug-shaped. Everything deeper is dropped.
     */
    fun splitRoomUrl(raw: String): Pair<String, String> {
        val s = raw.trim()
        if (s.isBlank()) {
            return "" to ""
        }
        val withScheme = if (s.startsWith("http://") || s.startsWith("https://")) {
            s
        } else {
            val host = try {
                Uri.parse("http://$s").host.orEmpty()
            } catch (_: Exception) {
                ""
            }
            val scheme = if (isLanHost(host)
            ) {
                "http://"
            } else {
                "https://"
            }
            scheme + s
        }
        return try {
            val u = Uri.parse(withScheme)
            val scheme = u.scheme ?: "http"
            val host = u.host ?: return withScheme.trimEnd('/') to ""
            val port = if (u.port > 0) ":${u.port}" else ""
            val first = u.pathSegments.firstOrNull()?.trim()?.lowercase().orEmpty()
            val slug = if (first.isBlank() || first in ConfigSets.Slugs.routes(RESERVED_SLUGS, isHubHost(host))) "" else if (Regex("^[a-z0-9](?:[a-z0-9-]{0,38}[a-z0-9])?$").matches(first)) first else ""
            "$scheme://$host$port" to slug
        } catch (_: Exception) {
            withScheme.trimEnd('/') to ""
        }
    }

    /** The host part of a URL, or the URL itself when it has none. */
    fun hostOf(url: String): String = try {
        Uri.parse(url).host ?: url
    } catch (_: Exception) {
        url
    }

    /** Host and explicit port of a URL, falling back to [hostOf]. */
    fun hostPortOf(url: String): String = try { Uri.parse(url).authority ?: hostOf(url) } catch (_: Exception) { hostOf(url) }

    /** Server label: host with port, empty for a blank URL. */
    fun serverName(url: String): String =
        if (url.isBlank()) "" else (if (isLanUrl(url)) "" else "") + hostPortOf(url)

    /** The grouping key of a server: its normalised origin, one shared key for hub hosts. */
    fun serverKey(url: String): String {
        val u = normaliseUrl(url)
        return if (isHubHost(hostOf(u))) normaliseUrl(WikConstants.hubOrigin("https://wik.example")) else u
    }

    /** An entry's server key, empty for nearby rooms. */
    fun serverOf(e: RoomEntry): String = if (e.isNearby) "" else serverKey(e.primaryUrl)

    /** True when [server] is blank or [origin] belongs to it. */
    fun isOnServer(origin: String, server: String): Boolean = server.isBlank() || (origin.isNotBlank() && serverKey(origin) == server)

    /** The distinct server keys of the given entries, nearby rooms excluded, first-appearance order. */
    fun serversOf(rooms: List<RoomEntry>): List<String> = serversOfOrigins(rooms.map { serverOf(it) })

    /** The distinct server keys of the given origins, blanks dropped, first-appearance order. */
    fun serversOfOrigins(origins: Collection<String>): List<String> = origins.filter { it.isNotBlank() }.map { serverKey(it) }.distinct()

    /** Server labels; a label shared by several servers is replaced by the server key itself. */
    fun serverLabels(servers: List<String>): List<String> {
        val labels = servers.map(::serverName)
        return servers.indices.map { i -> if (labels.count { it == labels[i] } > 1) servers[i] else labels[i] }
    }

    /** The entry's localised name, else its slug, else its host. */
    fun displayName(entry: RoomEntry): String =
        L10n.server(entry.nameKey, entry.name).ifBlank { entry.serverRoomSlug.ifBlank { hostOf(entry.primaryUrl) } }

    fun defaultIconFor(serverMode: String): String =
        if (serverMode == "clipboard") DEFAULT_ICON_CLIPBOARD else DEFAULT_ICON_PERSONAL

    /** A session is carried only to a trusted origin, and never when minted at or bound for the account hub alone. */
    fun carryRule(plainTrusted: Boolean, mintedAtAccountHub: Boolean, toAccountHubOnly: Boolean): Boolean =
        plainTrusted && !mintedAtAccountHub && !toAccountHubOnly
}
