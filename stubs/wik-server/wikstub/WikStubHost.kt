/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): the host's own routes of
 * the small in-memory server written from the app's calls. For the server's admins (WikStub.admins,
 * its owners here): reserved room names (/me/reserved, a name taken when a room has it), the host's
 * topics (/me/topics; "admin" of /me lists them with the rooms using each and the orphans, ids
 * rooms still carry after their topic went, and /rooms lists them as "themes"), the hub's app
 * categories (/me/app-types), granting a tier to a wallet (/me/dev/tier), the whitelist of people
 * (/me/whitelist), the users grid with its counts (/me/users; no purchases, so /txs is empty) and
 * the call log (/me/calls: the call reports the app posts to /calls/report, newest first).
 * For every account: a room's treasury (/rooms/<key>/treasury: no Hype is sold here, so no coins,
 * and its members with no payouts), the public app listing (/apps, of the entries [app] adds),
 * the activity card's rooms (/me/active_rooms: public rooms with posts, for an account in no room
 * but the default one), the activity rank (/me/activity/rank, by posts) and the legacy shop's
 * tier rows (/shop/api/mine: no prices yet, the held tier marked). All state is guarded by
 * WikStub.lock.
 */
package wikstub

import java.util.Locale
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import wikstub.WikStub.Companion.body
import wikstub.WikStub.Companion.error
import wikstub.WikStub.Companion.limit
import wikstub.WikStub.Companion.ok

/** Routes WikStub falls through to; [route] answers null for any other. */
internal class WikStubHost(private val stub: WikStub) {

    /** Reserved slug to its note; topic id to its name; app category id to its label. */
    private val reserved = LinkedHashMap<String, String>()
    private val topics = LinkedHashMap<String, String>()
    private val appTypes = linkedMapOf("misc" to "Misc")
    /** Wallet to the tier granted to it; whitelisted wallet to its person's label. */
    private val tiers = HashMap<String, String>()
    private val whitelist = LinkedHashMap<String, String>()
    /** The public app listing, as [app] adds entries. */
    private val apps = ArrayList<JSONObject>()
    /** The call log: each call report kept with its number ("id") and its sender ("caller"), oldest first. */
    private val calls = ArrayList<JSONObject>()

    /** The answer to [r] when it is one of these routes, each under a live session. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? {
        val s = u.pathSegments
        val n = s.size
        val m = r.method
        val me = n >= 2 && s[0] == "me"
        val owned: ((String) -> MockResponse)? = when {
            me && n == 2 && s[1] == "reserved" && m == "GET" -> { _ -> reservedList() }
            me && n == 2 && s[1] == "reserved" && m == "POST" -> { _ -> reserve(body(r)) }
            me && n == 3 && s[1] == "reserved" && m == "DELETE" -> { _ -> release(s[2]) }
            me && n == 2 && s[1] == "topics" && m == "POST" -> { _ -> addTopic(body(r)) }
            me && n == 3 && s[1] == "topics" && m == "PATCH" -> { _ -> renameTopic(s[2], body(r).optString("name", "")) }
            me && n == 3 && s[1] == "topics" && m == "DELETE" -> { _ -> synchronized(stub.lock) { topics.remove(s[2]); ok(JSONObject().put("ok", true)) } }
            me && n == 2 && s[1] == "app-types" && m == "GET" -> { _ -> appTypeList() }
            me && n == 2 && s[1] == "app-types" && m == "POST" -> { _ -> addAppType(body(r).optString("label", "")) }
            me && n == 3 && s[1] == "app-types" && m == "PATCH" -> { _ -> renameAppType(s[2], body(r).optString("label", "")) }
            me && n == 3 && s[1] == "app-types" && m == "DELETE" -> { _ -> synchronized(stub.lock) { appTypes.remove(s[2]); ok(JSONObject().put("ok", true)) } }
            me && n == 3 && s[1] == "dev" && s[2] == "tier" && m == "GET" -> { _ -> ok(JSONObject().put("tiers", JSONArray(TIERS))) }
            me && n == 3 && s[1] == "dev" && s[2] == "tier" && m == "POST" -> { _ -> grant(body(r)) }
            me && n == 2 && s[1] == "whitelist" && m == "GET" -> { a -> people(a) }
            me && n == 2 && s[1] == "whitelist" && m == "POST" -> { _ -> admit(body(r)) }
            me && n == 3 && s[1] == "whitelist" && m == "DELETE" -> { _ -> synchronized(stub.lock) { whitelist.remove(s[2]); ok(JSONObject().put("ok", true)) } }
            me && n == 2 && s[1] == "users" && m == "GET" -> { a -> users(a, u, now) }
            me && n == 4 && s[1] == "users" && s[3] == "txs" && m == "GET" -> { _ -> ok(JSONObject().put("txs", JSONArray())) }
            me && n == 2 && s[1] == "calls" && m == "GET" -> { _ -> callLog(u) }
            else -> null
        }
        if (owned != null) return stub.withSession(r, now) { ss -> if (ss.account in stub.admins) owned(ss.account) else error(403, "not_owner") }
        return when {
            m == "GET" && n == 3 && s[0] == "rooms" && s[2] == "treasury" -> stub.withSession(r, now) { ss -> treasury(ss.account, s[1]) }
            m == "GET" && u.encodedPath == "/apps" -> stub.withSession(r, now) { _ -> appList(u) }
            m == "GET" && u.encodedPath == "/me/active_rooms" -> stub.withSession(r, now) { ss -> activeRooms(ss.account) }
            m == "GET" && u.encodedPath == "/me/activity/rank" -> stub.withSession(r, now) { ss -> rank(ss.account) }
            m == "GET" && u.encodedPath == "/shop/api/mine" -> stub.withSession(r, now) { ss -> shop(ss.wallet) }
            m == "POST" && u.encodedPath == "/calls/report" -> stub.withSession(r, now) { ss -> report(ss.account, body(r)) }
            else -> null
        }
    }

    /** What /me says of [account] as an admin: the topics with their use, and the orphans; null for others. */
    fun adminOf(account: String): JSONObject? = synchronized(stub.lock) {
        if (account !in stub.admins) return null
        val carried = stub.rooms.values.flatMap { it.themes }
        fun use(id: String) = JSONObject().put("id", id).put("name", topics[id] ?: id).put("used", carried.count { it == id })
        JSONObject().put("topics", JSONArray(topics.keys.map(::use)))
            .put("topic_orphans", JSONArray(carried.distinct().filter { it !in topics }.map(::use)))
    }

    /** The host's topics as /rooms lists them under "themes". */
    fun themes(): JSONArray = synchronized(stub.lock) {
        JSONArray(topics.map { (id, name) -> JSONObject().put("id", id).put("name", name) })
    }

    /** The tier of [wallet]: the one granted to it, else free. */
    fun tierOf(wallet: String): String = synchronized(stub.lock) { tiers[wallet] ?: "free" }

    /** Lists app [name] of [category], hosted by room [room], in /apps; returns its entry. */
    fun app(room: WikStub.Room, name: String, category: String): JSONObject = synchronized(stub.lock) {
        JSONObject().put("app_room_id", room.id).put("id", UUID.randomUUID().toString()).put("name", name)
            .put("kind", "link").put("category", category).put("host", JSONObject().put("name", room.name))
            .also { apps.add(it) }
    }

    private fun reservedList(): MockResponse = synchronized(stub.lock) {
        val taken = reserved.keys.filter { stub.roomByKey(it) != null }
        ok(JSONObject().put("reserved", JSONArray(reserved.map { (slug, note) -> JSONObject().put("slug", slug).put("note", note) }))
            .put("taken", JSONArray(taken)))
    }

    private fun reserve(b: JSONObject): MockResponse {
        val slug = b.optString("slug", "").trim().lowercase(Locale.ROOT)
        if (!SLUG.matches(slug)) return error(400, "invalid_slug")
        synchronized(stub.lock) {
            if (slug in reserved) return error(409, "exists")
            reserved[slug] = b.optString("note", "")
        }
        return reservedList()
    }

    private fun release(slug: String): MockResponse = synchronized(stub.lock) {
        if (reserved.remove(slug) == null) return error(404, "not_found")
        ok(JSONObject().put("ok", true))
    }

    /** A new topic, or an orphan's id given its name back; the answer carries its id and the topics. */
    private fun addTopic(b: JSONObject): MockResponse = synchronized(stub.lock) {
        val name = b.optString("name", "").trim()
        if (name.isBlank()) return error(400, "invalid_name")
        if (topics.values.any { it.equals(name, true) }) return error(409, "exists")
        val id = b.optString("id", "").ifBlank { name.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { UUID.randomUUID().toString() } }
        if (id in topics) return error(409, "exists")
        topics[id] = name
        ok(JSONObject().put("id", id).put("topics", themes()))
    }

    private fun renameTopic(id: String, name: String): MockResponse = synchronized(stub.lock) {
        if (id !in topics) return error(404, "not_found")
        if (name.isBlank()) return error(400, "invalid_name")
        topics[id] = name.trim()
        ok(JSONObject().put("id", id).put("topics", themes()))
    }

    /** The app categories with the number of listed apps in each; misc is built in. */
    private fun appTypeList(): MockResponse = synchronized(stub.lock) {
        ok(JSONObject().put("app_types", JSONArray(appTypes.map { (id, label) ->
            JSONObject().put("id", id).put("label", label).put("builtin", id == "misc")
                .put("used", apps.count { it.optString("category") == id })
        })))
    }

    /** The app categories as the hub's `app_categories` set serves them. */
    fun categorySet(): JSONObject = JSONObject().put("categories", JSONArray(appTypes.map { (id, label) ->
        JSONObject().put("id", id).put("label", label)
    }))

    private fun addAppType(label: String): MockResponse = synchronized(stub.lock) {
        if (label.isBlank()) return error(400, "invalid_label")
        if (appTypes.values.any { it.equals(label.trim(), true) }) return error(409, "duplicate_label")
        val id = label.trim().lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "_").trim('_').ifBlank { UUID.randomUUID().toString() }
        appTypes[id] = label.trim()
        ok(JSONObject().put("id", id))
    }

    private fun renameAppType(id: String, label: String): MockResponse = synchronized(stub.lock) {
        if (id !in appTypes) return error(404, "not_found")
        if (appTypes.any { it.key != id && it.value.equals(label.trim(), true) }) return error(409, "duplicate_label")
        appTypes[id] = label.trim()
        ok(JSONObject().put("id", id))
    }

    private fun grant(b: JSONObject): MockResponse = synchronized(stub.lock) {
        val wallet = b.optString("wallet", "").trim()
        val tier = b.optString("tier", "")
        if (Base58.decode(wallet)?.size != 32) return error(400, "invalid_wallet")
        if (tier !in TIERS) return error(400, "invalid_tier")
        tiers[wallet] = tier
        ok(JSONObject().put("wallet", wallet).put("tier", tier))
    }

    /** The whitelist: the owner (the asking admin) first, then each whitelisted person. */
    private fun people(account: String): MockResponse = synchronized(stub.lock) {
        val out = JSONArray().put(JSONObject().put("label", "").put("main", account).put("wallets", JSONArray().put(account)).put("owner", true))
        whitelist.entries.groupBy({ it.value }, { it.key }).forEach { (label, wallets) ->
            out.put(JSONObject().put("label", label).put("main", wallets.first()).put("wallets", JSONArray(wallets)))
        }
        ok(JSONObject().put("users", out))
    }

    /** Adds a person by label, or a wallet to the person whose main wallet is "main". */
    private fun admit(b: JSONObject): MockResponse = synchronized(stub.lock) {
        val wallet = b.optString("wallet", "").trim()
        if (Base58.decode(wallet)?.size != 32) return error(400, "invalid_wallet")
        if (wallet in whitelist) return error(409, "exists")
        val label = whitelist[b.optString("main", "")] ?: b.optString("label", "").trim()
        if (label.isBlank()) return error(400, "invalid_label")
        whitelist[wallet] = label
        ok(JSONObject().put("ok", true))
    }

    /** One page of the accounts in any room, the most recently active first, with the counts. */
    private fun users(me: String, u: HttpUrl, now: Long): MockResponse = synchronized(stub.lock) {
        val posts = stub.rooms.values.flatMap { it.posts }
        val online = stub.rooms.values.flatMap { it.sockets.values }.toSet()
        fun last(a: String) = posts.filter { it.optString("sender_account") == a }.maxOfOrNull { it.optLong("ts") } ?: 0L
        fun since(a: String, days: Int) = posts.count { it.optString("sender_account") == a && now - it.optLong("ts") < days * DAY }
        val all = stub.rooms.values.flatMap { it.members.keys }.distinct().sortedByDescending(::last)
        val offset = u.queryParameter("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val page = all.drop(offset).take(limit(u, 25))
        val rows = JSONArray(page.map { a ->
            val device = stub.devices[a]
            JSONObject().put("account", a).put("wallets", JSONArray().put(a)).put("tier", tiers[a] ?: "free")
                .put("purchases", 0).put("online", a in online).put("you", a == me)
                .put("last_active_at", last(a).takeIf { it > 0 } ?: JSONObject.NULL).put("last_active_kind", "post")
                .put("posts_d7", since(a, 7)).put("posts_d30", since(a, 30))
                .put("devices", JSONArray(listOfNotNull(device?.let { JSONObject().put("label", it.first).put("platform", "android") })))
        })
        val active = { d: Int -> all.count { last(it) > now - d * DAY } }
        val counts = JSONObject().put("online", online.size).put("d1", active(1)).put("d7", active(7)).put("total", all.size)
            .put("a1", active(1)).put("a7", active(7)).put("a30", active(30))
        ok(JSONObject().put("users", rows).put("hasMore", offset + page.size < all.size).put("counts", counts))
    }

    /** Keeps each report of the batch (CallLog's) in the call log, its sender as the caller and its detail's device label lifted out. */
    private fun report(account: String, b: JSONObject): MockResponse = synchronized(stub.lock) {
        val reports = b.optJSONArray("reports") ?: return error(400, "bad_request")
        val kept = (0 until reports.length()).mapNotNull { reports.optJSONObject(it) }
        kept.forEach { o ->
            calls.add(JSONObject(o.toString()).put("id", calls.size + 1L).put("caller", account)
                .put("device_label", o.optJSONObject("detail")?.optString("device_label", "").orEmpty()))
        }
        ok(JSONObject().put("ok", true).put("stored", kept.size))
    }

    /** One page of the call log, newest first, before the "before" id; only the calls of "account" when it names one. */
    private fun callLog(u: HttpUrl): MockResponse = synchronized(stub.lock) {
        val account = u.queryParameter("account").orEmpty()
        val before = WikStub.before(u)
        val hits = calls.asReversed().filter {
            (account.isEmpty() || it.optString("caller") == account) && (before == 0L || it.getLong("id") < before)
        }
        val page = hits.take(limit(u, 50))
        ok(JSONObject().put("events", JSONArray(page)).put("hasMore", hits.size > page.size))
    }

    /** A room's treasury: no Hype is sold here, so it holds no coins; its members have no payouts. */
    private fun treasury(account: String, key: String): MockResponse = synchronized(stub.lock) {
        val room = stub.roomByKey(key) ?: return error(404, "room_not_found")
        if (room.members[account] != WikStub.ROLE_FOUNDER && account !in stub.admins) return error(403, "not_allowed")
        val people = room.members.keys.filter { it != room.founder }
            .map { JSONObject().put("name", WikStub.userOf(it)).put("account", it).put("payouts", JSONArray()) }
        ok(JSONObject().put("coins", JSONArray()).put("history", JSONArray()).put("history_count", 0)
            .put("founder", JSONObject().put("payouts", JSONArray())).put("people", JSONArray(people)))
    }

    /** The listed apps whose name holds q, of the category when one is asked, one page at a time. */
    private fun appList(u: HttpUrl): MockResponse = synchronized(stub.lock) {
        val q = u.queryParameter("q").orEmpty().trim().lowercase(Locale.ROOT)
        val cat = u.queryParameter("category").orEmpty()
        val hits = apps.filter { q in it.getString("name").lowercase(Locale.ROOT) && (cat.isEmpty() || it.optString("category") == cat) }
        val offset = u.queryParameter("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val page = hits.drop(offset).take(limit(u, 50))
        ok(JSONObject().put("apps", JSONArray(page)).put("more", offset + page.size < hits.size).put("next_offset", offset + page.size))
    }

    /** For an account in no room but the default one, the public rooms it is not in, the most recently posted in first. */
    private fun activeRooms(account: String): MockResponse = synchronized(stub.lock) {
        val newcomer = stub.roomsOf(account).all { it.isDefault }
        val rooms = stub.rooms.values.filter { it.kind == "public" && account !in it.members && it.posts.isNotEmpty() }
            .sortedByDescending { it.updatedAt }
            .map { JSONObject().put("id", it.id).put("slug", it.slug).put("name", it.name).put("member_count", it.members.size) }
        ok(JSONObject().put("newcomer", newcomer).put("rooms", JSONArray(rooms)))
    }

    /** The account's band by posts among every account in a room: top10, top25, top50 of those ahead of it; none without posts. */
    private fun rank(account: String): MockResponse = synchronized(stub.lock) {
        val counts = stub.rooms.values.flatMap { it.posts }.groupingBy { it.optString("sender_account") }.eachCount()
        val mine = counts[account] ?: 0
        val all = stub.rooms.values.flatMap { it.members.keys }.toSet() + counts.keys
        val ahead = all.count { (counts[it] ?: 0) > mine }.toDouble() / all.size
        val band = when {
            mine == 0 -> ""
            ahead < 0.10 -> "top10"
            ahead < 0.25 -> "top25"
            ahead < 0.50 -> "top50"
            else -> ""
        }
        ok(JSONObject().put("shown", band.isNotEmpty()).put("band", band.ifEmpty { JSONObject.NULL }))
    }

    /** The legacy shop's rows: one per paid tier, the wallet's own marked held; none is priced yet. */
    private fun shop(wallet: String): MockResponse {
        val held = tierOf(wallet)
        val items = TIERS.filter { it != "free" && it != "admin" }.map {
            JSONObject().put("key", "tier:$it").put("title", it.replaceFirstChar { c -> c.titlecase(Locale.ROOT) })
                .put("kind", "tier").put("reason", if (it == held) "already_held" else "no_price")
        }
        return ok(JSONObject().put("items", JSONArray(items)).put("servers", JSONArray()).put("pending", JSONArray()))
    }

    companion object {
        /** The tiers, lowest first; admin is uncapped. */
        private val TIERS = listOf("free", "premium", "golden", "diamond", "admin")
        private const val DAY = 86_400_000L
        /** A room address as the app writes one (WikRoomLinks). */
        private val SLUG = Regex("^[a-z0-9](?:[a-z0-9-]{0,38}[a-z0-9])?$")
    }
}
