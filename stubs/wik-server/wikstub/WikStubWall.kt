/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): the wall and people routes
 * of the small in-memory server written from the app's calls, for running and testing the app on
 * this machine. The wall is the posts of one's rooms, newest first, narrowed by whom one follows,
 * the kind of room and whether one's own posts are in; a profile is a person's bio, follows and
 * friend state with their posts in the rooms one may read. Reactions from the wall and replies
 * posted to it land on the room's stored posts and go to its sockets as the room socket sends them.
 * The people are the accounts that signed in here (the default room's members). Follows, blocks
 * (with the reports that come with them), bios, friend requests and usernames (checked, looked up,
 * taken through POST /me/identity, which also keeps the look one publishes) live here, guarded by
 * WikStub.lock.
 */
package wikstub

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import wikstub.WikStub.Companion.before
import wikstub.WikStub.Companion.body
import wikstub.WikStub.Companion.error
import wikstub.WikStub.Companion.limit
import wikstub.WikStub.Companion.frame
import wikstub.WikStub.Companion.ok
import wikstub.WikStub.Companion.userOf

/** The routes WikStub falls through to after WikStubSocial; [route] answers null for any other. */
internal class WikStubWall(private val stub: WikStub) {

    /** Account to the accounts it follows, and to those it blocked. */
    internal val follows = LinkedHashMap<String, LinkedHashSet<String>>()
    private val blocks = HashMap<String, HashSet<String>>()
    private val bios = HashMap<String, String>()

    /** Account to the look fields it published through POST /me/identity (color, decor_header, font_family, ...). */
    internal val published = HashMap<String, JSONObject>()

    /** Usernames taken, lowercased, to their account. */
    internal val names = HashMap<String, String>()
    /** Pending friend requests as (from, to), and the pairs that are friends. */
    private val asks = HashSet<Pair<String, String>>()
    internal val friends = HashSet<Set<String>>()
    /** The reports sent with a block: reporter, account, text, room_id and when. */
    private val userReports = ArrayList<JSONObject>()

    /** The answer to [r] when it is one of these routes, each under a live session. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? {
        val s = u.pathSegments
        val n = s.size
        val path = u.encodedPath
        val get = r.method == "GET"
        val post = r.method == "POST"
        val delete = r.method == "DELETE"
        val answer: (String) -> MockResponse = when {
            get && path == "/wall" -> { a -> wall(a, u) }
            (post || delete) && n == 3 && s[0] == "wall" && s[1] == "react" -> { a -> react(a, s[2], body(r), post) }
            get && path == "/bookmarks" -> { a -> bookmarks(a) }
            get && path == "/messages" -> { _ -> ok(JSONObject().put("reply", true)) }
            post && path == "/messages" -> { a -> send(a, body(r), now) }
            get && path == "/wall/following" -> { a -> graph(a) }
            get && n == 3 && s[0] == "wall" && s[1] == "user" -> { a -> userPage(a, s[2], limit(u, PAGE), before(u)) }
            get && n == 4 && s[0] == "wall" && s[1] == "user" && (s[3] == "followers" || s[3] == "following") ->
                { a -> people(a, s[2], s[3]) }
            (post || delete) && n == 3 && s[0] == "wall" && s[1] == "follow" -> { a -> follow(a, s[2], post) }
            (post || delete) && n == 3 && s[0] == "wall" && s[1] == "block" -> { a -> block(a, s[2], post, body(r), now) }
            post && path == "/wall/bio" -> { a -> bio(a, body(r).optString("bio", "")) }
            get && n == 3 && s[0] == "score" && s[1] == "users" -> { a -> score(a, s[2]) }
            post && n == 3 && s[0] == "friends" && s[1] in FRIEND_VERBS -> { a -> friend(a, s[2], s[1]) }
            delete && n == 2 && s[0] == "friends" -> { a -> friend(a, s[1], "remove") }
            get && path == "/usernames/check" -> { a -> nameState(a, u.queryParameter("u").orEmpty()) }
            get && path == "/usernames/domains" -> { _ -> ok(JSONObject().put("domains", JSONArray())) }
            get && n == 2 && s[0] == "usernames" -> { _ -> nameOwner(s[1]) }
            post && path == "/me/identity" -> { a -> claimName(a, body(r)) }
            else -> return null
        }
        return stub.withSession(r, now) { answer(it.account) }
    }

    // -- usernames --------------------------------------------------------------------------------

    /** Whether [name] is free, the caller's, taken or not a name (letters, digits, '_', 3 to 40). */
    private fun nameState(account: String, name: String): MockResponse = synchronized(stub.lock) {
        val owner = names[name.lowercase()]
        ok(JSONObject().put("state", when {
            !NAME.matches(name) -> "invalid"
            owner == null -> "available"
            owner == account -> "mine"
            else -> "taken"
        }))
    }

    /** The account that holds username [name]. */
    private fun nameOwner(name: String): MockResponse = synchronized(stub.lock) {
        names[name.lowercase()]?.let { ok(JSONObject().put("account", it)) } ?: error(404, "username_unknown")
    }

    /** POST /me/identity: a "name" takes that username for the caller (and lets the old one go); the other fields are its look. */
    private fun claimName(account: String, b: JSONObject): MockResponse = synchronized(stub.lock) {
        for (k in b.keys()) if (k != "name") published.getOrPut(account) { JSONObject() }.put(k, b.get(k))
        val name = b.optString("name", "").takeIf { b.has("name") } ?: return ok(JSONObject().put("ok", true))
        if (name.isNotEmpty() && !NAME.matches(name)) return error(400, "invalid")
        if (name.isNotEmpty() && names[name.lowercase()].let { it != null && it != account }) return error(409, "taken")
        names.values.removeAll { it == account }
        if (name.isNotEmpty()) names[name.lowercase()] = account
        ok(JSONObject().put("ok", true).put("name", name))
    }

    // -- the wall ---------------------------------------------------------------------------------

    /**
     * A page of the posts of [account]'s rooms: scope all, all_but_me, following, followers or
     * mutual says whose, rooms all, public or private which rooms, and mine=0 leaves one's own out.
     * A scope or rooms word not known here is read as "all", and the answer says which were applied.
     */
    private fun wall(account: String, u: HttpUrl): MockResponse = synchronized(stub.lock) {
        val scope = u.queryParameter("scope").takeIf { it in SCOPES } ?: "all"
        val rooms = u.queryParameter("rooms").takeIf { it in ROOM_KINDS } ?: "all"
        val mine = u.queryParameter("mine") != "0" && scope != "all_but_me"
        val followed = follows[account].orEmpty()
        val blocked = blocks[account].orEmpty()
        val found = stub.roomsOf(account).filter { rooms == "all" || (rooms == "private") == it.closed }
            .flatMap { r -> r.posts.map { r to it } }
            .filter { (_, p) ->
                val by = p.optString("sender_account")
                val followsMe = account in follows[by].orEmpty()
                if (by == account) mine else by !in blocked && when (scope) {
                    "following" -> by in followed
                    "followers" -> followsMe
                    "mutual" -> by in followed && followsMe
                    else -> true
                }
            }
        ok(page(found, account, limit(u, PAGE), before(u)).put("scope", scope).put("rooms", rooms).put("mine", mine))
    }

    /** A person's profile and their posts in the rooms [viewer] may read, as WikApi.userPage reads them. */
    private fun userPage(viewer: String, account: String, limit: Int, before: Long): MockResponse = synchronized(stub.lock) {
        if (!known(account)) return error(404, "not_found")
        val found = stub.rooms.values.filter { readable(it, viewer) }
            .flatMap { r -> r.posts.filter { it.optString("sender_account") == account }.map { r to it } }
        ok(
            page(found, viewer, limit, before)
                .put("account", account).put("name", userOf(account)).put("avatar", "").put("bio", bios[account].orEmpty())
                .put("me", account == viewer).put("following", account in follows[viewer].orEmpty())
                .put("follows_me", viewer in follows[account].orEmpty()).put("blocked", account in blocks[viewer].orEmpty())
                .put("followers", follows.values.count { account in it }).put("following_count", follows[account].orEmpty().size)
                .put("friend", friendState(viewer, account)),
        )
    }

    /** Newest first, older than [before] when set: {items, more, next}, next the last item's ts. Call under the lock. */
    private fun page(found: List<Pair<WikStub.Room, JSONObject>>, account: String, limit: Int, before: Long): JSONObject {
        val all = found.filter { before <= 0 || it.second.getLong("ts") < before }.sortedByDescending { it.second.getLong("ts") }
        val page = all.take(limit)
        val more = all.size > limit
        return JSONObject().put("items", JSONArray(page.map { (r, p) -> item(r, p, account) })).put("more", more)
            .put("next", if (more) page.last().second.getLong("ts") else 0L)
    }

    /** A copy of a post as a wall row: "starred" for [account], its kind and room, and open to reactions. Call under the lock. */
    private fun item(room: WikStub.Room, p: JSONObject, account: String): JSONObject =
        JSONObject(p.toString()).put("starred", if (p.getString("id") in stub.stars[account].orEmpty()) 1 else 0)
            .put("kind", if (p.has("items")) "file" else "text").put("room", stub.roomJson(room, account))
            .put("wall_react", true)

    /**
     * POST toggles [account]'s emoji on a post of a room it may read, DELETE only takes it off; the
     * room's sockets get REACTION_UPDATE and the answer is the same {id, reactions, reaction_accounts}.
     */
    private fun react(account: String, id: String, b: JSONObject, toggle: Boolean): MockResponse = synchronized(stub.lock) {
        val emoji = b.optString("emoji", "")
        if (emoji.isBlank()) return error(400, "missing_emoji")
        val (room, post) = find(id) ?: return error(404, "not_found")
        if (!readable(room, account)) return error(403, "private_room")
        react(post, account, b.optString("label", "").ifBlank { stub.devices[account]?.first.orEmpty() }, emoji, toggle)
        val out = JSONObject().put("id", id).put("reactions", post.getJSONObject("reactions"))
            .put("reaction_accounts", post.getJSONObject("reaction_accounts"))
        room.sockets.keys.forEach { it.send(frame("REACTION_UPDATE", out)) }
        ok(out)
    }

    /**
     * Toggles [account]'s [emoji] on [post] (with [toggle] false only takes it off), kept on the post
     * as {emoji: [labels]} under "reactions" and {emoji: [accounts]} under "reaction_accounts",
     * index by index; a blank [label] is the account's name. MSG_REACT uses it too. Call under the lock.
     */
    fun react(post: JSONObject, account: String, label: String, emoji: String, toggle: Boolean = true) {
        val labels = post.optJSONObject("reactions") ?: JSONObject().also { post.put("reactions", it) }
        val accounts = post.optJSONObject("reaction_accounts") ?: JSONObject().also { post.put("reaction_accounts", it) }
        val byLabel = labels.optJSONArray(emoji) ?: JSONArray()
        val byAccount = accounts.optJSONArray(emoji) ?: JSONArray()
        val at = (0 until byAccount.length()).firstOrNull { byAccount.optString(it) == account }
        if (at != null) {
            byLabel.remove(at)
            byAccount.remove(at)
        } else if (toggle) {
            byLabel.put(label.ifBlank { userOf(account) })
            byAccount.put(account)
        }
        if (byAccount.length() == 0) {
            labels.remove(emoji)
            accounts.remove(emoji)
        } else {
            labels.put(emoji, byLabel)
            accounts.put(emoji, byAccount)
        }
    }

    /**
     * A text post from the wall (a reply, as WallReply sends it) to the room room_id names, the
     * default room without one, stored and sent to the room as MSG_BROADCAST; answers the post with
     * its room_id.
     */
    private fun send(account: String, b: JSONObject, now: Long): MockResponse = synchronized(stub.lock) {
        val text = b.optString("text", "")
        if (text.isBlank()) return error(400, "missing_text")
        val key = b.optString("room_id", "")
        val room = (if (key.isBlank()) stub.defaultRoom() else stub.roomByKey(key)) ?: return error(404, "room_not_found")
        if (room.closed && account !in room.members) return error(403, "not_member")
        val (label, walletType) = stub.devices[account] ?: (userOf(account) to "")
        val post = stub.newPost(room, account, label, walletType, b, now).put("text", text)
        stub.publish(room, "MSG_BROADCAST", post)
        ok(JSONObject(post.toString()).put("room_id", room.id))
    }

    /** [account]'s bookmarks on posts still held in rooms it may read, newest bookmarked first. */
    private fun bookmarks(account: String): MockResponse = synchronized(stub.lock) {
        val out = JSONArray()
        for ((id, at) in stub.bookmarks[account].orEmpty().entries.sortedByDescending { it.value }) {
            val (room, p) = find(id)?.takeIf { readable(it.first, account) } ?: continue
            out.put(
                JSONObject().put("post_id", id).put("room", room.id).put("room_name", room.name)
                    .put("file_name", p.optString("filename", ""))
                    .put("text", p.optString("text", "").ifEmpty { p.optString("caption", "") })
                    .put("created_at", p.getLong("ts")).put("num", p.optLong("num"))
                    .put("sender_account", p.optString("sender_account")).put("sender_name", p.optString("sender_user"))
                    .put("bookmarked_at", at).put("post", item(room, p, account)),
            )
        }
        ok(JSONObject().put("bookmarks", out))
    }

    // -- people -----------------------------------------------------------------------------------

    /** Whom [account] follows and who follows it. */
    private fun graph(account: String): MockResponse = synchronized(stub.lock) {
        ok(
            JSONObject().put("following", JSONArray(follows[account].orEmpty().toList()))
                .put("followers", JSONArray(follows.filterValues { account in it }.keys.toList())),
        )
    }

    /** Whom [account] follows, or its followers, each as [viewer] sees them. */
    private fun people(viewer: String, account: String, which: String): MockResponse = synchronized(stub.lock) {
        if (!known(account)) return error(404, "not_found")
        val list = if (which == "following") follows[account].orEmpty().toList() else follows.filterValues { account in it }.keys.toList()
        ok(JSONObject().put("people", JSONArray(list.map { person(viewer, it) })).put("total", list.size).put("more", false))
    }

    private fun follow(account: String, target: String, on: Boolean): MockResponse = synchronized(stub.lock) {
        refusal(account, target)?.let { return it }
        if (on) follows.getOrPut(account) { LinkedHashSet() }.add(target) else follows[account]?.remove(target)
        ok(JSONObject().put("ok", true).put("following", on))
    }

    /** Blocks or unblocks [target]; a block may carry {"report": {text, room_id}}, which is kept. */
    private fun block(account: String, target: String, on: Boolean, b: JSONObject, now: Long): MockResponse = synchronized(stub.lock) {
        refusal(account, target)?.let { return it }
        if (on) blocks.getOrPut(account) { HashSet() }.add(target) else blocks[account]?.remove(target)
        val report = b.optJSONObject("report")?.takeIf { on }
        report?.let {
            userReports.add(
                JSONObject().put("reporter", account).put("account", target).put("text", it.optString("text", ""))
                    .put("room_id", it.optString("room_id", "")).put("at", now),
            )
        }
        ok(JSONObject().put("ok", true).put("blocked", on).put("reported", report != null))
    }

    private fun bio(account: String, bio: String): MockResponse = synchronized(stub.lock) {
        bios[account] = bio
        ok(JSONObject().put("bio", bio))
    }

    /** A person's score here ("me" is oneself, with the badges given it that it has not seen). */
    private fun score(account: String, key: String): MockResponse = synchronized(stub.lock) {
        val who = if (key == "me") account else key
        if (!known(who)) return error(404, "not_found")
        ok(JSONObject().put("account", who).put("unseen", if (key == "me") stub.looks.unseen(who) else JSONArray()))
    }

    /**
     * request asks [peer] (or accepts its request to [account]), accept and decline answer its
     * request, remove ends the friendship and any request either way; answers the state after.
     */
    private fun friend(account: String, peer: String, verb: String): MockResponse = synchronized(stub.lock) {
        refusal(account, peer)?.let { return it }
        val incoming = peer to account
        when (verb) {
            "request" -> if (asks.remove(incoming)) friends.add(setOf(account, peer))
                else if (setOf(account, peer) !in friends) asks.add(account to peer)
            "accept", "decline" -> {
                if (!asks.remove(incoming)) return error(409, "not_pending")
                if (verb == "accept") friends.add(setOf(account, peer))
            }
            else -> {
                friends.remove(setOf(account, peer))
                asks.remove(incoming)
                asks.remove(account to peer)
            }
        }
        ok(JSONObject().put("ok", true).put("friend", friendState(account, peer)))
    }

    /** [peer] as [account] stands with it: friends, outgoing, incoming or none. Call under the lock. */
    fun friendState(account: String, peer: String): String = when {
        setOf(account, peer) in friends -> "friends"
        (account to peer) in asks -> "outgoing"
        (peer to account) in asks -> "incoming"
        else -> "none"
    }

    /** Those [account] is friends with or has a pending request with. Call under the lock. */
    fun friendPeers(account: String): List<String> =
        (friends.filter { account in it }.flatten() + asks.flatMap { listOf(it.first, it.second) }).filter { it != account }.distinct()

    // -- shared -----------------------------------------------------------------------------------

    /** 400 for oneself, 404 for an account that never signed in here, else null. Call under the lock. */
    private fun refusal(account: String, target: String): MockResponse? = when {
        target == account -> error(400, "self")
        !known(target) -> error(404, "not_found")
        else -> null
    }

    /** An account that signed in here. Call under the lock. */
    private fun known(account: String): Boolean = account in stub.defaultRoom().members

    /** A room [account] may read: an open one, or one it is in. */
    private fun readable(room: WikStub.Room, account: String): Boolean = !room.closed || account in room.members

    /** The post with [id] and its room. Call under the lock. */
    private fun find(id: String): Pair<WikStub.Room, JSONObject>? =
        stub.rooms.values.firstNotNullOfOrNull { r -> r.posts.firstOrNull { it.optString("id") == id }?.let { r to it } }

    /** A person as PeopleSheet lists one for [viewer]. Call under the lock. */
    private fun person(viewer: String, account: String): JSONObject =
        JSONObject().put("account", account).put("name", userOf(account)).put("avatar", "").put("me", account == viewer)
            .put("following", account in follows[viewer].orEmpty()).put("follows_me", viewer in follows[account].orEmpty())

    private companion object {
        /** Posts on one wall page without a limit. */
        const val PAGE = 30

        /** A username: letters, digits and '_', 3 to 40 of them. */
        val NAME = Regex("^[A-Za-z0-9_]{3,40}$")

        /** The wall's scope and rooms words this server knows. */
        val SCOPES = setOf("all", "all_but_me", "following", "followers", "mutual")
        val ROOM_KINDS = setOf("all", "public", "private")

        /** The friend verbs sent as POST /friends/<verb>/<account>. */
        val FRIEND_VERBS = setOf("request", "accept", "decline")
    }
}
