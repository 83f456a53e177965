/*
 * Keeps a client-side view of the player's vanity collection (the mine), equipped slots, opened
 * packs and the shop, all fetched from a hub origin through WikApi. Some calls block the caller's
 * thread (open, catalogue, shop, fetchMine), while equip and refreshMine run on a background IO
 * scope. Results land in volatile fields and in shared preferences. Changes reach registered
 * listeners through announce, on the main thread. Reads such as mine and equipped call load first,
 * which fills the cache from preferences once. Answers for an account that changed mid-request are
 * discarded by comparing the AccountScope generation taken before the call with the one after it.
 */
package xyz.elmetor.wik

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vanity items: the player's collection, equipped slots, pack opening and the shop. The server
 * is the authority; this client fetches, caches and equips.
 */
object WikVanity {
    const val TAG = "WikVanity"

    /**
     * The SupervisorJob keeps one failed task from cancelling the others, and the handler logs
     * anything a launched task lets escape.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
        Log.e(TAG, "vanity task failed: $e")
    })
    /**
     * Bound to the main looper; both announce and the equip toast post through it.
     */
    private val main = Handler(Looper.getMainLooper())

    // How long a fetched mine counts as fresh for refreshMine().
    private const val FRESH_MS = 60_000L
    /**
     * Set only by load and fetchMine, and cleared by forgetAccount; null means no mine has been
     * parsed yet.
     */
    @Volatile private var lastMine: Mine? = null
    /**
     * Stamped only after a successful fetch, so after a failure the next refreshMine is not held
     * back by FRESH_MS.
     */
    @Volatile private var mineAt: Long = 0
    /**
     * Guards refreshMine against launching a second fetch; the launched task always resets it in
     * finally.
     */
    @Volatile internal var mineAsking = false

    // Weak refs so a dead listener can't pin an Activity; copy-on-write so the list can change
    // while listeners are being notified.
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<
        java.lang.ref.WeakReference<Listener>>()

    interface Listener { fun onVanityChanged(why: String) }

    // Replaces an earlier registration of the same listener and drops cleared ones.
    fun watch(l: Listener) {
        // Identity comparison, so an equal but distinct listener object is kept as a separate
        // entry.
        listeners.removeAll { it.get() == null || it.get() === l }
        listeners.add(java.lang.ref.WeakReference(l))
    }

    /**
     * Returns whether Handler.post queued the block; no caller in this object uses the result.
     */
    private fun announce(why: String): Boolean {
        // Posted so listeners always run on the main thread.
        return main.post {
            // A listener collected between posting and running is skipped because get() returns
            // null.
            for (ref in listeners) ref.get()?.onVanityChanged(why)
        }
    }

    // Equips in flight, slot to item; cleared when the server answers.
    internal val pending = java.util.concurrent.ConcurrentHashMap<String, String>()

    // What the last open of each asset returned, keyed by asset.
    private val opened = java.util.concurrent.ConcurrentHashMap<String, Opened>()
    /**
     * Holds only answers that parsed; a failed open leaves the previous entry in place.
     */
    fun lastOpen(asset: String): Opened? = opened[asset]

    /**
     * Once true, load does nothing, so the preference cache is read at most once unless
     * forgetAccount runs first.
     */
    @Volatile private var loaded = false
    // Cached in shared preferences so the state survives a restart.
    private const val PREFS = "wik_vanity"
    private const val KEY_MINE = "mine"
    private const val KEY_EQUIP = "equip"

    /** Whether the vanity feature is switched on. */
    fun enabled(): Boolean = WikFeatures.isOn("vanity")

    /** The hub origin among the known rooms, or the default hub origin. */
    fun origin(ctx: Context): String {
        // Each known origin is normalised through serverOrigin before its host is tested, so the
        // returned value is always in that normalised form.
        val known = RoomRegistry.knownOrigins(ctx).map { WikPrefs.serverOrigin(it) }
        return known.firstOrNull { RoomRegistry.isHubHost(RoomRegistry.hostOf(it)) }
            ?: WikPrefs.serverOrigin(WikConstants.hubOrigin("https://hub.example"))
    }

    // Clears everything this feature holds for the current account.
    @Synchronized
    fun forgetAccount(ctx: Context) {
        // Dropping pending makes pendingOf return null at once, even though an equip task may
        // still be running; that task still removes its slot when it finishes.
        pending.clear()
        opened.clear()
        lastMine = null
        equipMap = emptyMap()
        mineAt = 0
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_MINE).remove(KEY_EQUIP).apply()
        // Marking it loaded stops a later load from repopulating the cache from preferences.
        loaded = true    // cold and cleared is the same answer
        announce("account_changed")
    }

    @Synchronized
    private fun load(ctx: Context) {
        // Both load and forgetAccount are synchronized on this object, so a load cannot interleave
        // with a clear.
        if (loaded) return
        val sp = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A corrupt cached mine is skipped silently and lastMine stays null until the next fetch.
        sp.getString(KEY_MINE, null)?.let { raw ->
            try { lastMine = parseMine(JSONObject(raw)) } catch (_: Exception) {}
        }
        // Goes through parseEquip, so a missing or damaged entry yields an empty map instead of an
        // error.
        equipMap = parseEquip(sp.getString(KEY_EQUIP, null))
        loaded = true
    }

    /**
     * Built by parseMine; name falls back to the item id, and known defaults to false when the
     * field is absent.
     */
    class Item(val asset: String, val item: String, val known: Boolean, val slot: String,
               val rarity: String, val token: String, val name: String)

    /** A sealed pack in the mine. */
    class Pack(val asset: String, val kind: String, val season: String, val serial: Int)
    /**
     * Plain class without equals, so fetchMine compares two mines through sig instead.
     */
    class Mine(val items: List<Item>, val packs: List<Pack>,
               val equip: Map<String, String>, val stale: Boolean,
               val unknown: Boolean, val complete: Boolean, val checkedAt: Long,
               val version: String)
    /** The last mine the server showed us, or null. */
    fun mine(ctx: Context): Mine? { load(ctx); return lastMine }

    /**
     * Replaced as a whole map, never mutated, so readers on other threads always see a complete
     * map.
     */
    @Volatile private var equipMap: Map<String, String> = emptyMap()
    /** The item equipped in [slot], or "" when none. */
    fun equipped(ctx: Context, slot: String): String { load(ctx); return equipMap[slot].orEmpty() }
    /** The item an equip in flight is setting for [slot], or null. */
    fun pendingOf(slot: String): String? = pending[slot]

    /** Known items of the mine that fit [slot], one per item id. */
    fun held(ctx: Context, slot: String): List<Item> =
        (mine(ctx)?.items ?: emptyList()).filter { it.known && it.slot == slot }.distinctBy { it.item }

    /**
     * Name falls back to the item id when the server sends none.
     */
    class Drawn(val item: String, val rarity: String, val slot: String, val name: String,
                val mint: String)
    class Opened(val pack: String, val state: String, val kind: String, val serial: Int,
                 val items: List<Drawn>, val burnTx: String, val needSignature: Boolean)

    /** Opens the pack [asset] on the server and remembers the answer. */
    fun open(ctx: Context, asset: String): Opened {
        /**
         * Blocks on the network and does no catching, so ApiError and I/O failures reach the
         * caller; call it off the main thread.
         */
        val app = ctx.applicationContext
        val o = parseOpened(WikApi.vanityOpen(app, origin(app), asset))
        /**
         * Stored before logging, so lastOpen sees the answer even if the log line throws.
         */
        opened[asset] = o
        // "server" when the answer already carries a burn transaction, "client" otherwise.
        Log.i(TAG, "vanity open ${asset.take(8)} -> ${o.state}" +
            (if (o.state == "awaiting_burn") " burn=" + (if (o.burnTx.isNotBlank()) "server" else "client") else "") +
            (if (o.needSignature) " need=burn_signature" else "") +
            " items=${o.items.size}")
        return o
    }

    /**
     * A blank or missing state is the sign that the response came from a different route, reported
     * as ApiError with code 200.
     */
    fun parseOpened(o: JSONObject): Opened {
        val state = str(o, "state")
        if (state.isBlank()) throw ApiError(200, "not_the_vanity_route")
        return Opened(
            pack = str(o, "pack"), state = state,
            kind = str(o, "kind"), serial = o.optInt("serial", 0),
            items = objects(o.optJSONArray("items")).map {
                // Non-object entries in items are dropped by objects before this mapping runs.
                Drawn(str(it, "item"), str(it, "rarity"), str(it, "slot"),
                    str(it, "name").ifBlank { str(it, "item") }, str(it, "mint"))
            },
            burnTx = o.opt("burn").let { if (it is JSONObject) str(it, "tx") else "" },
            needSignature = str(o, "need") == "burn_signature")
    }

    /**
     * Throws for a missing items array, while missing packs or equip just give empty values.
     */
    fun parseMine(o: JSONObject): Mine {
        // A missing items array means the answer didn't come from the vanity route.
        if (o.optJSONArray("items") == null) throw ApiError(200, "not_the_vanity_route")
        return Mine(
            items = objects(o.optJSONArray("items")).map {
                Item(
                    asset = str(it, "asset"), item = str(it, "item"), known = it.optBoolean("known", false),
                    slot = str(it, "slot"), rarity = str(it, "rarity"), token = str(it, "token"),
                    name = str(it, "name").ifBlank { str(it, "item") }) },
            packs = objects(o.optJSONArray("packs")).map {
                // Serial defaults to 0 when absent or not a number.
                Pack(str(it, "asset"), str(it, "kind"), str(it, "season"), it.optInt("serial", 0)) },
            equip = parseEquip(o.optJSONObject("equip")?.toString()),
            stale = o.optBoolean("stale", false), unknown = o.optBoolean("unknown", false),
            complete = o.optBoolean("complete", false), checkedAt = o.optLong("checked_at", 0),
            version = str(o, "version"))
    }

    /** Sets [slot] to [item] on the server in the background; a blank [item] clears the slot.
     *  Failures are shown as a toast. */
    fun equip(ctx: Context, slot: String, item: String) {
        val app = ctx.applicationContext
        // Recorded before the task launches, so pendingOf reports the new item straight away.
        pending[slot] = item
        scope.launch {
            val reason = try {
                // Generation read before the request; if isStale reports a change afterwards, the
                // equip answer is logged as ok but not stored.
                val gen = AccountScope.gen(origin(app))
                // A blank item is sent as null, which is how the slot gets cleared.
                val r = WikApi.vanityEquip(app, origin(app), slot, item.ifBlank { null })
                // An answer for an account switched away from mid-flight is not stored.
                if (!AccountScope.isStale(origin(app), gen, "vanity equip")) {
                    // A response without an equip object leaves the stored map untouched.
                    r.optJSONObject("equip")?.let { storeEquip(app, parseEquip(it.toString())) }
                }
                Log.i(TAG, "vanity equip $slot=${item.ifBlank { "none" }} -> ok")
                ""
            } catch (e: ApiError) {
                Log.w(TAG, "vanity equip $slot=${item.ifBlank { "none" }} -> ${e.code} ${e.error}")
                // The empty string returned on success is what keeps the toast below from showing.
                tr(R.string.common_not_done_format, WikErrors.text(e.error))
            } catch (e: Exception) {
                Log.w(TAG, "vanity equip $slot=${item.ifBlank { "none" }} -> unreachable (${e.javaClass.simpleName})")
                HubOnly.unreachableText(e, origin(app))
            } finally {
                // Removed before announce, so listeners woken by equip-answer already see the slot
                // without a pending item.
                pending.remove(slot, item)
            }
            main.post {
                // Silent on success; a failure says why.
                if (reason.isNotBlank()) {
                    android.widget.Toast.makeText(app, reason, android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            // Sent on success and failure alike, so views can drop their pending state either way.
            announce("equip-answer")
        }
    }

    /**
     * Blocks on the network; a missing packs object is turned into ApiError, while other failures
     * propagate from WikApi.
     */
    fun catalogue(ctx: Context): Catalogue {
        val app = ctx.applicationContext
        val o = WikApi.vanityCatalogue(app, origin(app))
        val packs = o.optJSONObject("packs") ?: throw ApiError(200, "not_the_vanity_route")
        // An empty or missing rarities array falls back to VANITY_RARITIES, so odds always have a
        // rarity list to follow.
        val rarities = strings(o.optJSONArray("rarities")).ifEmpty { WikConstants.VANITY_RARITIES }
        // Pack kinds come from the keys of packs, and entries that are not objects are skipped.
        val kinds = packs.keys().asSequence().toList().mapNotNull { k ->
            val p = packs.optJSONObject(k) ?: return@mapNotNull null
            val odds = p.optJSONObject("odds")
            // Odds follow the order of rarities; for example, rarities [common, rare] with odds
            // {"rare":500} give [(common,0),(rare,500)].
            PackKind(kind = k, items = p.optInt("items", 0),
                // One entry per rarity; rarities missing from the odds count as zero.
                odds = rarities.map { r -> r to (odds?.optInt(r, 0) ?: 0) },
                oddsTotal = p.optInt("odds_total", 0),
                guarantee = str(p, "guarantee"),
                printRun = p.optInt("print_run", 0),
                onSale = p.optBoolean("on_sale", false),
                reason = str(p, "reason"))
        }
        // Slots and wearable lists drop blank strings through strings.
        return Catalogue(str(o, "version"), str(o, "season"), rarities,
            strings(o.optJSONArray("slots")), strings(o.optJSONArray("wearable")), kinds)
    }

    class PackKind(val kind: String, val items: Int, val odds: List<Pair<String, Int>>,
                   val oddsTotal: Int, val guarantee: String, val printRun: Int,
                   val onSale: Boolean, val reason: String)
    class Catalogue(val version: String, val season: String, val rarities: List<String>,
                    val slots: List<String>, val wearable: List<String>,
                    val packs: List<PackKind>)
    /**
     * Either catalogue is set with error null, or catalogue is null with an error text; at is
     * always the time the answer was built.
     */
    class Shop(val catalogue: Catalogue?, val remaining: Map<String, Int>,
               val error: String?, val at: Long)

    /** The catalogue with the remaining supply per kind, or an error text in its place. */
    fun shop(ctx: Context): Shop {
        /**
         * Never throws: catalogue and supply failures both become an error Shop.
         */
        val app = ctx.applicationContext
        return try {
            val cat = catalogue(app)
            // A missing supply object yields an empty remaining map without failing the shop.
            val sp = WikApi.vanitySupply(app, origin(app)).optJSONObject("supply")
            val remaining = HashMap<String, Int>()
            sp?.keys()?.forEach { k ->
                sp.optJSONObject(k)?.let { remaining[k] = it.optInt("remaining", 0) }
            }
            Log.i(TAG, "vanity shop on_sale=${cat.packs.filter { it.onSale }.map { it.kind }} version=${cat.version}")
            Shop(cat, remaining, null, System.currentTimeMillis())
        } catch (e: ApiError) {
            Log.w(TAG, "vanity shop refused ${e.code} ${e.error}")
            Shop(null, emptyMap(), tr(R.string.common_not_done_format, WikErrors.text(e.error)), System.currentTimeMillis())
        } catch (e: Exception) {
            Log.w(TAG, "vanity shop unreachable (${e.javaClass.simpleName})")
            Shop(null, emptyMap(), HubOnly.unreachableText(e, origin(app)), System.currentTimeMillis())
        }
    }

    // Display words for server names; unknown names are shown as they are.
    fun rarityWord(r: String): String = when (r) {
        "common" -> tr(R.string.vanity_rarity_common_label); "uncommon" -> tr(R.string.vanity_rarity_uncommon_label)
        "rare" -> tr(R.string.vanity_rarity_rare_label); "epic" -> tr(R.string.vanity_rarity_epic_label)
        "legendary" -> tr(R.string.vanity_rarity_legendary_label); "mythic" -> tr(R.string.vanity_rarity_mythic_label)
        else -> r
    }
    /**
     * Unknown kinds are returned unchanged, as with rarityWord.
     */
    fun kindWord(k: String): String = when (k) {
        "starter" -> tr(R.string.vanity_kind_starter_label); "premium" -> tr(R.string.vanity_kind_premium_label); "founders" -> tr(R.string.vanity_kind_founders_label)
        "collector" -> tr(R.string.vanity_kind_collector_label)
        "booster" -> tr(R.string.vanity_kind_booster_label)
        "event" -> tr(R.string.vanity_kind_event_label)
        else -> k
    }
    /**
     * Unknown slots are returned unchanged.
     */
    fun slotWord(s: String): String = when (s) {
        "body" -> tr(R.string.vanity_slot_body_label); "frame" -> tr(R.string.vanity_slot_frame_label); "avatar_ring" -> tr(R.string.vanity_slot_avatar_ring_label); "room_frame" -> tr(R.string.vanity_slot_room_frame_label)
        "name_ink" -> tr(R.string.vanity_slot_name_ink_label); "badge_art" -> tr(R.string.vanity_slot_badge_art_label); "onair_badge" -> tr(R.string.vanity_slot_onair_badge_label)
        "icon_set" -> tr(R.string.vanity_slot_icon_set_label)
        "reaction_pack" -> tr(R.string.vanity_slot_reaction_pack_label)
        "sound_pack" -> tr(R.string.vanity_slot_sound_pack_label)
        "banner" -> tr(R.string.vanity_slot_banner_label)
        "header" -> tr(R.string.vanity_slot_header_label)
        "footer" -> tr(R.string.vanity_slot_footer_label)
        else -> s
    }
    /** The non-zero odds as percentages of the total (10000 when unset), plus the guarantee,
     *  joined by " · ". */
    fun oddsText(k: PackKind): String {
        // Odds are in parts of total; bp*100/total gives the percent, for example 250 of 10000
        // gives 2.50, printed as 2.5%.
        val total = if (k.oddsTotal > 0) k.oddsTotal else 10000
        return k.odds.filter { it.second > 0 }.map { (r, bp) ->
            "${rarityWord(r)} ${java.math.BigDecimal(bp * 100L).divide(java.math.BigDecimal(total), 2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()}%"
        }.let { parts ->
            if (k.guarantee.isNotBlank()) parts + tr(R.string.vanity_shop_guarantee_format, rarityWord(k.guarantee)) else parts
        }.joinToString(" · ")
    }

    /**
     * Checks isNull first so a JSON null reads as "" rather than as the text form of null.
     */
    private fun str(o: JSONObject, k: String): String = if (o.isNull(k)) "" else o.optString(k, "")
    /**
     * Entries that are not objects are dropped rather than failing the whole list.
     */
    private fun objects(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    /**
     * Blank and null entries are removed, so an array of empties gives an empty list.
     */
    private fun strings(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.optString(it, "") }.filter { it.isNotBlank() }

    // Slot to item. Unknown slots and blank values are dropped; null, blank or unparsable
    // input yields an empty map.
    private fun parseEquip(raw: String?): Map<String, String> {
        // Blank input clears the map for callers such as adoptEquip, because storeEquip then saves
        // an empty map.
        if (raw.isNullOrBlank()) return emptyMap()
        val o = try { JSONObject(raw) } catch (e: Exception) { return emptyMap() }
        val out = mutableMapOf<String, String>()
        o.keys().forEach { slot ->
            if (slot !in WikConstants.VANITY_SLOTS) {
                Log.w(TAG, "vanity equip: unknown slot '$slot' ignored"); return@forEach }
            // A null value drops the slot, the same as a blank one.
            val v = if (o.isNull(slot)) "" else o.optString(slot, "")
            if (v.isNotBlank()) out[slot] = v
        }
        return out
    }
    // Persists the equip map; returns whether it changed.
    private fun storeEquip(ctx: Context, m: Map<String, String>): Boolean {
        // Map equality compares contents, so the same slots and items in a new map count as
        // unchanged.
        val changed = m != equipMap
        equipMap = m
        // Written even when unchanged, so preferences always match equipMap after this call.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_EQUIP, JSONObject(m as Map<*, *>).toString()).apply()
        return changed
    }

    /** Adopts an equip map received from the hub origin and announces it if it changed. */
    fun adoptEquip(ctx: Context, origin: String, raw: String?, why: String) {
        // Only an enabled feature and an origin whose host is the hub host may change equipped
        // state here; a null raw is ignored, but a blank one clears the map.
        if (!enabled() || raw == null || !RoomRegistry.isHubHost(RoomRegistry.hostOf(origin))) return
        // Loading first stops a later load from overwriting the adopted map with older cached
        // data.
        load(ctx.applicationContext)
        val m = parseEquip(raw)
        Log.i(TAG, "vanity equip heard why=$why slots=${m.size}")
        // Announces only on an actual change, so repeated identical maps stay silent.
        if (storeEquip(ctx.applicationContext, m)) announce("equip-heard")
    }

    /** Best-effort background refresh of the mine, at most once per [FRESH_MS] unless [force]
     *  is set. Never throws; failures are only logged. */
    fun refreshMine(ctx: Context, why: String, force: Boolean = false) {
        if (!enabled()) return
        val app = ctx.applicationContext
        load(app)
        // Checked after load so the cache is ready even when no fetch starts.
        if (mineAsking) return
        // For example, with mineAt 30 s ago a call returns here without force, and 70 s after it
        // goes ahead.
        if (!force && System.currentTimeMillis() - mineAt < FRESH_MS) return
        mineAsking = true
        scope.launch {
            // The force flag is passed on as refresh, the third argument of vanityMine.
            try { fetchMine(app, why, force) }
            catch (e: ApiError) { Log.w(TAG, "vanity mine refused ${e.code} ${e.error} why=$why") }
            catch (e: Exception) { Log.w(TAG, "vanity mine unreachable (${e.javaClass.simpleName}) why=$why") }
            finally { mineAsking = false }
        }
    }

    /** Fetches the mine, caches it with its equip map and announces a change. Throws when the
     *  server refuses or the account changed while the request was in flight. */
    fun fetchMine(ctx: Context, why: String, refresh: Boolean = false): Mine {
        // Blocks the caller; refreshMine runs it on the IO scope.
        val app = ctx.applicationContext
        // An answer for an account switched away from mid-flight is dropped.
        val gen = AccountScope.gen(origin(app))
        val o = WikApi.vanityMine(app, origin(app), refresh)
        // Thrown before anything is stored, so a stale answer never touches the cache or
        // listeners.
        if (AccountScope.isStale(origin(app), gen, "vanity /mine")) throw AccountScope.staleError()
        val m = parseMine(o)
        // Kept to compare with the new mine, so an unchanged refetch does not announce.
        val before = lastMine
        lastMine = m
        mineAt = System.currentTimeMillis()
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_MINE, o.toString()).apply()
        // The return value is ignored because sig already includes the equip map.
        storeEquip(app, m.equip)
        Log.i(TAG, "vanity mine items=${m.items.size} packs=${m.packs.size} stale=${m.stale} " +
            "unknown=${m.unknown} version=${m.version} why=$why")
        // Announce only when the collection or equip state actually changed.
        if (before != null && sig(before) == sig(m)) return m
        announce("mine")
        return m
    }
    /**
     * Leaves out complete, checkedAt and version, so changes to those alone are not announced.
     */
    private fun sig(m: Mine): String =
        m.items.joinToString(",") { "${it.asset}:${it.item}:${it.known}:${it.slot}:${it.rarity}" } + "|" +
        m.packs.joinToString(",") { it.asset } + "|" + m.equip + "|" + m.stale + "|" + m.unknown
}
