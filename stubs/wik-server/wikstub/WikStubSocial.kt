/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): the social routes of the
 * small in-memory server written from the app's calls, for running and testing the app on this
 * machine. Hashtags are learned from the text of posts as they are broadcast, by the rule
 * WikHashtags finds them with; a hashtag's count, leaders and posts are read from the posts held
 * now, and no hashtag is a favourite. A direct-message request makes a pending thread that its
 * peer approves, making a "dm" room of the two, or declines; contacts are the peers one has a
 * thread with. A system account of the hub (named by a test) that offers "dm" has its DM with the
 * caller made on asking (/dm/system/<account>). Search finds posts by their text in one's rooms. Reports on posts are kept for
 * the server's admins to list, open, hold and close; each report, hold and close is chained into a
 * copy log by SHA-256, which /review/verify checks against the reports held. /terms is a short
 * page. An invite token lets a signed-in account see and join the room it was made for. All state
 * is guarded by WikStub.lock.
 */
package wikstub

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import wikstub.WikStub.Companion.before
import wikstub.WikStub.Companion.body
import wikstub.WikStub.Companion.error
import wikstub.WikStub.Companion.limit
import wikstub.WikStub.Companion.ok
import wikstub.WikStub.Companion.userOf

/** The routes WikStub falls through to; [route] answers null for a route that is not one of them. */
internal class WikStubSocial(private val stub: WikStub) {

    /** A learned hashtag: its [id], the form it was first written in and the account that wrote it. */
    private class Tag(val id: String, val display: String, val founder: String)

    /** A direct-message thread [from] the asker [to] its peer; [room] is made on approval. */
    class DmThread(val id: String, val from: String, val to: String, val note: String, val at: Long) {
        var status = "pending"
        var room: WikStub.Room? = null
    }

    /** A report by [reporter] on a copy of [post] as it was in [room]; closed with an outcome, its copy [held] on an admin's word. */
    private class Report(
        val id: String, val reporter: String, val reason: String, val post: JSONObject,
        val room: WikStub.Room, val at: Long,
    ) {
        var status = "open"
        var outcome = ""
        var held = false
    }

    /** One copy log entry: its [body], the [prev] entry's hash and its own, sha256(prev + body). */
    private class Entry(val body: String, val prev: String, val hash: String)

    /** Hashtags by key, in the order learned. */
    private val tags = LinkedHashMap<String, Tag>()
    private val threads = ArrayList<DmThread>()
    private val reports = ArrayList<Report>()
    /** The copy log, oldest first. */
    private val log = ArrayList<Entry>()
    /** Invite token to the id of its room (or the key it was made for, when no room had it). */
    private val invites = HashMap<String, String>()
    /** The hub's system accounts, each with the actions its rows offer; a test names them. */
    internal val systemAccounts = HashMap<String, List<String>>()

    /** The answer to [r] when it is one of these routes, each under a live session but /terms. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? {
        val s = u.pathSegments
        val n = s.size
        val path = u.encodedPath
        val get = r.method == "GET"
        val post = r.method == "POST"
        if (get && path == "/terms") return terms()
        val answer: (String) -> MockResponse = when {
            get && path == "/hashtags" -> { a -> hashtags(a, u.queryParameter("q").orEmpty(), limit(u, 20)) }
            get && n == 2 && s[0] == "hashtags" -> { a -> hashtag(a, s[1]) }
            get && n == 3 && s[0] == "hashtags" && s[2] == "posts" -> { a -> hashtagPosts(a, s[1], before(u), limit(u, 30)) }
            get && path == "/score/favourites" && u.queryParameter("hashtags") == "1" ->
                { _ -> ok(JSONObject().put("hashtags", JSONArray())) }
            get && path == "/dm" -> { a -> dmList(a) }
            post && n == 3 && s[0] == "dm" && s[1] == "request" -> { a -> dmAsk(a, s[2], body(r).optString("note", ""), now) }
            post && n == 3 && s[0] == "dm" && s[1] == "system" -> { a -> systemDm(a, s[2], now) }
            post && n == 3 && s[0] == "dm" -> { a -> dmAnswer(a, s[1], s[2], now) }
            get && path == "/friends/contacts" -> { a -> contacts(a) }
            get && path == "/search" -> { a -> search(a, u.queryParameter("q").orEmpty().trim(), u.queryParameter("room").orEmpty()) }
            get && path == "/review/caps" -> { a -> caps(a) }
            post && path == "/review/report" -> { a -> report(a, body(r), now) }
            get && path == "/review/reports" -> { a -> reviewList(a, u.queryParameter("status").orEmpty(), before(u)) }
            post && n == 4 && s[0] == "review" && s[1] == "reports" && (s[3] == "open" || s[3] == "close") ->
                { a -> review(a, s[2], if (s[3] == "close") body(r).optString("outcome", "") else null, now) }
            post && n == 4 && s[0] == "review" && s[1] == "reports" && s[3] == "hold" -> { a -> hold(a, s[2], now) }
            get && path == "/review/verify" -> { a -> verify(a) }
            n >= 3 && s[0] == "auth" && s[1] == "invite" && (get && n == 3 || post && (n == 3 || n == 4 && s[3] == "accept")) ->
                { a -> invited(a, s[2], post) }
            else -> return null
        }
        return stub.withSession(r, now) { answer(it.account) }
    }

    // -- hashtags ---------------------------------------------------------------------------------

    /** Learns the hashtags of a post being broadcast; the first to write one founds it. Call under the lock. */
    fun learn(post: JSONObject) {
        for (word in words(textOf(post))) {
            tags.getOrPut(keyOf(word)) { Tag(UUID.randomUUID().toString(), word, post.optString("sender_account")) }
        }
    }

    /** The hashtags whose key starts with, then those that contain, [q] ("#" and case aside). */
    private fun hashtags(account: String, q: String, limit: Int): MockResponse = synchronized(stub.lock) {
        val k = keyOf(q.trim())
        val hits = tags.keys.filter { k in it }.sortedBy { !it.startsWith(k) }.take(limit)
        ok(JSONObject().put("hashtags", JSONArray(hits.map { tagJson(it, account) })))
    }

    /** One hashtag with its leaders (accounts by the number of posts using it) and [account]'s standing. */
    private fun hashtag(account: String, key: String): MockResponse = synchronized(stub.lock) {
        val k = keyOf(key)
        if (k !in tags) return error(404, "not_found")
        val counts = carrying(k, stub.rooms.values).groupingBy { it.second.optString("sender_account") }.eachCount()
            .entries.sortedByDescending { it.value }
        val leaders = JSONArray()
        counts.forEachIndexed { i, (a, c) ->
            leaders.put(JSONObject().put("rank", i + 1).put("account", a).put("name", userOf(a)).put("icon", "").put("count", c))
        }
        val at = counts.indexOfFirst { it.key == account }
        val me = JSONObject().put("rank", if (at < 0) JSONObject.NULL else at + 1)
            .put("count", counts.getOrNull(at)?.value ?: 0).put("leader", at == 0)
        ok(JSONObject().put("hashtag", tagJson(k, account).put("leaders", leaders).put("me", me)))
    }

    /** A wall page of the posts carrying a hashtag in [account]'s rooms, newest first, older than [before] when set. */
    private fun hashtagPosts(account: String, key: String, before: Long, limit: Int): MockResponse = synchronized(stub.lock) {
        val k = keyOf(key)
        if (k !in tags) return error(404, "not_found")
        val all = carrying(k, stub.roomsOf(account)).filter { before <= 0 || it.second.getLong("ts") < before }
        val page = all.take(limit)
        val items = JSONArray()
        page.forEach { (room, p) ->
            items.put(readAs(p, account).put("kind", if (p.has("items")) "file" else "text").put("room", stub.roomJson(room, account)))
        }
        val more = all.size > limit
        ok(JSONObject().put("items", items).put("more", more).put("next", if (more) page.last().second.getLong("ts") else 0L))
    }

    /** A hashtag as WikApi's hashtag parser reads it, its count over every room. Call under the lock. */
    private fun tagJson(key: String, account: String): JSONObject {
        val t = tags.getValue(key)
        return JSONObject().put("id", t.id).put("tag", key).put("display", t.display).put("icon", "hashtag")
            .put("count", carrying(key, stub.rooms.values).size).put("founder", t.founder == account)
    }

    /** The posts of [rooms] carrying hashtag [key], with their rooms, newest first. Call under the lock. */
    private fun carrying(key: String, rooms: Collection<WikStub.Room>): List<Pair<WikStub.Room, JSONObject>> =
        rooms.flatMap { r -> r.posts.filter { p -> words(textOf(p)).any { keyOf(it) == key } }.map { r to it } }
            .sortedByDescending { it.second.getLong("ts") }

    // -- direct messages --------------------------------------------------------------------------

    /**
     * The thread [from] asked [to] for: the one they already have unless it was declined, else a new
     * pending one. Also the test hook behind WikStub.dmRequest.
     */
    fun dmRequest(from: String, to: String, note: String, now: Long): DmThread = synchronized(stub.lock) {
        threads.lastOrNull { it.status != "declined" && setOf(it.from, it.to) == setOf(from, to) }
            ?: DmThread(UUID.randomUUID().toString(), from, to, note, now).also { threads.add(it) }
    }

    /** POST /dm/request/<account>: asks an account that has signed in here, not oneself. */
    private fun dmAsk(account: String, to: String, note: String, now: Long): MockResponse {
        if (to == account) return error(400, "self")
        if (synchronized(stub.lock) { to !in stub.defaultRoom().members }) return error(404, "not_found")
        val t = dmRequest(account, to, note, now)
        return synchronized(stub.lock) { ok(JSONObject().put("thread", threadJson(t, account))) }
    }

    /** The threads [account] is in, newest first. */
    private fun dmList(account: String): MockResponse = synchronized(stub.lock) {
        val out = JSONArray()
        threads.asReversed().filter { account == it.from || account == it.to }.forEach { out.put(threadJson(it, account)) }
        ok(JSONObject().put("threads", out))
    }

    /** Its peer approves a pending thread, making their "dm" room, or declines it. */
    private fun dmAnswer(account: String, id: String, verb: String, now: Long): MockResponse = synchronized(stub.lock) {
        val t = threads.firstOrNull { it.id == id && (it.from == account || it.to == account) }
        if (t == null || (verb != "approve" && verb != "decline")) return error(404, "not_found")
        if (t.to != account) return error(403, "not_recipient")
        if (t.status != "pending") return error(409, "not_pending")
        if (verb == "decline") t.status = "declined" else approve(t, now)
        ok(JSONObject().put("thread", threadJson(t, account)))
    }

    /** Approves [t], making the "dm" room of its two. Call under the lock. */
    private fun approve(t: DmThread, now: Long) {
        // The room socket joins a room by its address, so the DM room gets one too.
        val roomId = UUID.randomUUID().toString()
        val room = WikStub.Room(
            roomId, "dm-" + roomId.take(8), "${userOf(t.from)} & ${userOf(t.to)}", "dm", "personal",
            "", "", emptyList(), "", false, now,
        )
        room.members[t.from] = WikStub.ROLE_MEMBER
        room.members[t.to] = WikStub.ROLE_MEMBER
        room.dmPair = "${t.from}:${t.to}"
        stub.rooms[room.id] = room
        t.room = room
        t.status = "approved"
    }

    /** [account]'s DM with system account [bot], one that offers "dm": made and approved the first time it is asked. */
    private fun systemDm(account: String, bot: String, now: Long): MockResponse = synchronized(stub.lock) {
        if (systemAccounts[bot]?.contains("dm") != true) return error(404, "not_found")
        val t = threads.firstOrNull { it.from == bot && it.to == account && it.room != null }
            ?: DmThread(UUID.randomUUID().toString(), bot, account, "", now).also { threads += it; approve(it, now) }
        ok(JSONObject().put("thread", threadJson(t, account)))
    }

    /** One row per peer [account] has a thread with (its latest), then each friend or asker without one. */
    private fun contacts(account: String): MockResponse = synchronized(stub.lock) {
        val latest = LinkedHashMap<String, DmThread>()
        threads.asReversed().filter { account == it.from || account == it.to }
            .forEach { latest.putIfAbsent(if (it.from == account) it.to else it.from, it) }
        val out = JSONArray()
        latest.forEach { (peer, t) ->
            out.put(
                JSONObject().put("peer", person(peer)).put("friend", stub.wall.friendState(account, peer)).put("dm", threadJson(t, account))
                    .put("last_at", t.room?.posts?.lastOrNull()?.getLong("ts") ?: t.at),
            )
        }
        (stub.wall.friendPeers(account) - latest.keys).forEach { peer ->
            out.put(JSONObject().put("peer", person(peer)).put("friend", stub.wall.friendState(account, peer)))
        }
        ok(JSONObject().put("contacts", out))
    }

    /** A thread as WikApi.parseThread reads it for [viewer]. Call under the lock. */
    private fun threadJson(t: DmThread, viewer: String): JSONObject =
        JSONObject().put("id", t.id).put("status", t.status).put("note", t.note).put("mine", t.from == viewer)
            .put("peer", person(if (t.from == viewer) t.to else t.from))
            .put("room", t.room?.let { stub.roomJson(it, viewer) })

    private fun person(account: String): JSONObject =
        JSONObject().put("account", account).put("name", userOf(account)).put("avatar", "")

    // -- search -----------------------------------------------------------------------------------

    /** The posts whose text holds [q] in [account]'s rooms, or the one [roomKey] names, newest first. */
    private fun search(account: String, q: String, roomKey: String): MockResponse = synchronized(stub.lock) {
        val rooms = if (roomKey.isBlank()) stub.roomsOf(account) else {
            val room = stub.roomByKey(roomKey) ?: return error(404, "room_not_found")
            if (account !in room.members) return error(403, "not_member")
            listOf(room)
        }
        val results = JSONArray()
        if (q.isNotEmpty()) {
            rooms.flatMap { r -> r.posts.filter { textOf(it).contains(q, ignoreCase = true) }.map { r to it } }
                .sortedByDescending { it.second.getLong("ts") }
                .forEach { (r, p) -> results.put(readAs(p, account).put("room_id", r.id).put("room_slug", r.slug)) }
        }
        ok(JSONObject().put("results", results))
    }

    // -- reports and their review -----------------------------------------------------------------

    /** What WikReview reads: reporting is open to a member, review to an admin. */
    private fun caps(account: String): MockResponse = synchronized(stub.lock) {
        ok(
            JSONObject().put("v", 1).put("terms_version", TERMS_VERSION).put("admin", account in stub.admins)
                .put("can_report", stub.roomsOf(account).isNotEmpty()),
        )
    }

    /** Keeps a report on a post of one of [account]'s rooms; the same open report again is a duplicate. */
    private fun report(account: String, b: JSONObject, now: Long): MockResponse = synchronized(stub.lock) {
        val id = b.optString("message_id", "")
        val reason = b.optString("reason", "")
        if (id.isBlank() || reason.isBlank()) return error(400, "missing_fields")
        val room = stub.roomsOf(account).firstOrNull { r -> r.posts.any { it.optString("id") == id } }
            ?: return error(404, "not_found")
        val rep = reports.firstOrNull { it.reporter == account && it.post.optString("id") == id && it.status == "open" }
            ?: Report(UUID.randomUUID().toString(), account, reason,
                JSONObject(room.posts.first { it.optString("id") == id }.toString()), room, now)
        val duplicate = rep in reports
        if (!duplicate) { reports.add(rep); append("report", rep, account, now) }
        ok(JSONObject().put("report_id", rep.id).put("duplicate", duplicate))
    }

    /** An admin's page of the reports with [status], newest first, made before [before] when set. */
    private fun reviewList(account: String, status: String, before: Long): MockResponse = synchronized(stub.lock) {
        if (account !in stub.admins) return error(403, "not_admin")
        val all = reports.filter { it.status == status && (before <= 0 || it.at < before) }.asReversed()
        val page = all.take(REVIEW_PAGE)
        ok(
            JSONObject().put("reports", JSONArray(page.map { row(it) }))
                .put("next_before", if (all.size > REVIEW_PAGE) page.last().at else 0L),
        )
    }

    /**
     * An admin opens a report (the post as reported, and whether it was edited or deleted since), or
     * closes an open one with [outcome] when that is not null.
     */
    private fun review(account: String, id: String, outcome: String?, now: Long): MockResponse = synchronized(stub.lock) {
        if (account !in stub.admins) return error(403, "not_admin")
        val rep = reports.firstOrNull { it.id == id } ?: return error(404, "not_found")
        if (outcome != null) {
            if (outcome.isBlank()) return error(400, "missing_fields")
            if (rep.status != "open") return error(409, "already")
            rep.status = "closed"
            rep.outcome = outcome
            append("close", rep, account, now)
            return ok(JSONObject().put("ok", true).put("report", row(rep)))
        }
        val held = rep.room.posts.firstOrNull { it.optString("id") == rep.post.optString("id") }
        val files = JSONArray()
        rep.post.optJSONArray("items")?.let { items ->
            for (i in 0 until items.length()) {
                val f = items.getJSONObject(i)
                files.put(JSONObject().put("name", f.optString("filename")).put("mime", f.optString("mime_type")).put("size", f.optLong("size")))
            }
        }
        val copy = JSONObject().put("reported", true).put("sender", person(rep.post.optString("sender_account")))
            .put("created_at", rep.post.optLong("ts"))
            .put("since", if (held == null) "deleted" else if (textOf(held) != textOf(rep.post)) "edited" else "")
            .put("text", textOf(rep.post)).put("files", files)
        ok(JSONObject().put("report", row(rep)).put("rows", JSONArray().put(copy)))
    }

    /** An admin holds a report's copy; "new" is false when it was held already. */
    private fun hold(account: String, id: String, now: Long): MockResponse = synchronized(stub.lock) {
        if (account !in stub.admins) return error(403, "not_admin")
        val rep = reports.firstOrNull { it.id == id } ?: return error(404, "not_found")
        val fresh = !rep.held
        if (fresh) { rep.held = true; append("hold", rep, account, now) }
        ok(JSONObject().put("ok", true).put("new", fresh).put("report", row(rep)))
    }

    /**
     * The copy log's check: ok while every entry links to the one before and hashes to its own hash
     * (else broken_at, from 1), and as anomalies the reports whose copy no longer has the digest
     * last logged for it.
     */
    private fun verify(account: String): MockResponse = synchronized(stub.lock) {
        if (account !in stub.admins) return error(403, "not_admin")
        var prev = ""
        var broken = 0
        for ((i, e) in log.withIndex()) {
            if (e.prev != prev || e.hash != sha256(e.prev + e.body)) { broken = i + 1; break }
            prev = e.hash
        }
        val digests = log.map { JSONObject(it.body) }.associate { it.getString("report_id") to it.getString("copy") }
        val anomalies = JSONArray(reports.filter { digests[it.id] != sha256(it.post.toString()) }.map { it.id })
        ok(
            JSONObject().put("ok", broken == 0).put("broken_at", broken).put("anomalies", anomalies)
                .put("head", log.lastOrNull()?.hash.orEmpty()),
        )
    }

    /** Chains a [kind] entry about [rep] by [account], with its copy's digest, onto the copy log. Call under the lock. */
    private fun append(kind: String, rep: Report, account: String, now: Long) {
        val body = JSONObject().put("kind", kind).put("report_id", rep.id).put("by", account).put("at", now)
            .put("copy", sha256(rep.post.toString())).toString()
        val prev = log.lastOrNull()?.hash.orEmpty()
        log.add(Entry(body, prev, sha256(prev + body)))
    }

    /** A report as ModReview lists it. */
    private fun row(rep: Report): JSONObject =
        JSONObject().put("id", rep.id).put("created_at", rep.at).put("status", rep.status).put("outcome", rep.outcome)
            .put("reason", rep.reason).put("message_id", rep.post.optString("id"))
            .put("room", JSONObject().put("name", rep.room.name).put("kind", rep.room.kind))
            .put("reporter", person(rep.reporter)).put("sender", person(rep.post.optString("sender_account")))

    /** This server's rules, the page WikReview.openTerms shows. */
    private fun terms(): MockResponse =
        MockResponse().setResponseCode(200).setHeader("Content-Type", "text/html; charset=utf-8").setBody(
            "<!doctype html><html><head><title>Rules</title></head><body><h1>Rules</h1>\n" +
                "<p>Version $TERMS_VERSION. Be kind; reported posts are read by this server's admins.</p>\n" +
                "</body></html>\n",
        )

    // -- invites ----------------------------------------------------------------------------------

    /** A fresh token for the room [roomKey] names (id or slug). Also the test hook behind WikStub.invite. */
    fun invite(roomKey: String): String = synchronized(stub.lock) {
        UUID.randomUUID().toString().replace("-", "").also { invites[it] = stub.roomByKey(roomKey)?.id ?: roomKey }
    }

    /** The room an invite leads to; with [join] the account becomes one of its members first. */
    private fun invited(account: String, token: String, join: Boolean): MockResponse = synchronized(stub.lock) {
        val key = invites[token] ?: return error(404, "invite_invalid")
        val room = stub.roomByKey(key) ?: return error(410, "room_unavailable")
        val o = JSONObject()
        if (join) o.put("joined", room.members.putIfAbsent(account, WikStub.ROLE_MEMBER) == null)
        ok(o.put("room", stub.roomJson(room, account)))
    }

    // -- shared -----------------------------------------------------------------------------------

    /** A copy of a post as [account] reads it, "starred" 1 for its stars, as WikStub.historyFor gives. Call under the lock. */
    private fun readAs(p: JSONObject, account: String): JSONObject =
        JSONObject(p.toString()).put("starred", if (p.getString("id") in stub.stars[account].orEmpty()) 1 else 0)

    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        /** The version of the rules at /terms, as /review/caps names it. */
        const val TERMS_VERSION = "1"

        /** Reports on one page of the review queue. */
        const val REVIEW_PAGE = 20

        /** A hashtag as WikHashtags finds one: '#' not after a letter, digit, '_', '&', '/' or '#'. */
        val TAG = Regex("(?<![\\p{L}\\p{N}_&/#])#([\\p{L}\\p{N}_]+)")

        /** The text of a post, or a file post's caption. */
        fun textOf(p: JSONObject): String = p.optString("text", "").ifEmpty { p.optString("caption", "") }

        /** The hashtag words of [text] the app links: 2 to 40 code points with a letter among them. */
        fun words(text: String): List<String> =
            TAG.findAll(text).map { it.groupValues[1] }
                .filter { w -> w.codePointCount(0, w.length) in 2..40 && w.codePoints().anyMatch(Character::isLetter) }
                .toList()

        /** A hashtag's key as WikHashtags.keyOf makes it: no '#', NFC, lowercased. */
        fun keyOf(word: String): String = Normalizer.normalize(word.removePrefix("#"), Normalizer.Form.NFC).lowercase(Locale.ROOT)
    }
}
