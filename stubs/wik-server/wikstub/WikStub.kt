/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): a small in-memory server
 * written from the app's calls, for running and testing the app on this machine. It serves the
 * health probe, the wallet sign-in (nonce, then a checked Ed25519 signature for a session token),
 * the account of a session (is_admin for those in [admins]; caps allowing folder pictures on a
 * paid tier), the rooms list, one room, room
 * creation, marking a room read, file uploads (multipart, one post per upload) and their downloads
 * at /files/download/<id> (whole, or the bytes a Range asks), link cards at /unfurl (a page's title and og: tags, a post this
 * server holds, or a YouTube or Facebook video or a held X post through WikStubCards), bookmarks, deleting a post (one's own, or a bot's in one's room; one its room's
 * founder deletes is kept aside, to be listed and restored over the socket), locating a post for a
 * message link, one's avatar (POST and DELETE /me/avatar, "img:<id>", the picture at
 * /icons/custom/<id>.png), a small home page at / and the room socket at /ws, on MockWebServer bound to
 * localhost (over TLS after useHttps). WikStubSocial serves hashtags, direct messages, search, message reports and their
 * review, the terms page and room invites (/hashtags, /score/favourites, /dm, /friends/contacts,
 * /search, /review, /terms, /auth/invite). WikStubWall serves the wall, its reactions and replies,
 * the bookmark list, profiles, follows, blocks, bios, scores and friend requests (/wall, /messages,
 * /bookmarks, /score/users, /friends). WikStubRooms deletes a founder's room and keeps room
 * requests from accounts it lets create none (DELETE /rooms/{key}, /me/request-room), and starred
 * rooms (/score/rooms/{id}/favourite, listed by /score/favourites).
 * WikStubRoomAdmin serves a room's members, whitelist and founder's saves; WikStubHost the host's
 * admin routes, the app listing, the activity card and rank; WikStubWallets linked wallets;
 * WikStubAccounts desktop pairing; WikStubAccount the hub's Wik accounts (/auth/account, /me/delete-request);
 * WikStubPay the pay hub's v2 shop and orders (/shop/api/v2); WikStubHype its hype steps and the
 * Afterburner board (/shop/api/afterburner/quote); WikStubLooks the badges seen
 * (/score/seen); WikStubApps a room's apps, their ratings and reports (/rooms/{key}/apps, /apps/{appRoom});
 * WikStubMedia a room's anthem (/rooms/{key}/anthem); WikStubVanity the vanity collectibles
 * (/vanity/catalogue, /vanity/mine, /vanity/equip, /vanity/open). Every other
 * route answers 404 {"error":"not_found"}, the shape ApiError reads. State lives in this
 * instance's maps under one lock, so each start is a fresh server.
 */
package wikstub

import java.io.IOException
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** One stand-in server; [start] it, read [url], [stop] it. [name] names its default room. */
class WikStub(private val name: String = "Wik stand-in") {

    /**
     * One room; [members] maps an account to its role, [posts] are stored as they are broadcast
     * (reactions kept on each post), [sockets] maps each open socket to its account, and [readAt]
     * maps (account, folder id) to the time read up to, "" being the main chat. [deleted] holds the
     * posts its founder deleted, oldest first, out of the history until restored.
     */
    internal class Room(
        val id: String, val slug: String, var name: String, val kind: String, val mode: String,
        val language: String, val country: String, val themes: List<String>,
        val founder: String, val isDefault: Boolean, val createdAt: Long,
    ) {
        val members = LinkedHashMap<String, String>()
        val posts = ArrayList<JSONObject>()
        val sockets = LinkedHashMap<WebSocket, String>()
        val folders = ArrayList<JSONObject>()
        val readAt = HashMap<Pair<String, String>, Long>()
        val deleted = ArrayList<Deleted>()
        var updatedAt = createdAt
        var lastNum = 0L
        /** "a:b" for a direct-message room, the accounts of its two members. */
        var dmPair = ""

        /** A private or direct-message room: only its members read it. */
        val closed: Boolean
            get() = kind == "private" || kind == "dm"
    }

    /** A deleted post as it was stored, who deleted it, their role, when, and its files by id. */
    internal class Deleted(
        val post: JSONObject, val by: String, val role: String, val at: Long,
        val files: Map<String, Pair<String, ByteArray>>,
    )

    private val server = MockWebServer()
    internal val signIn = WikStubSignIn()
    internal val social = WikStubSocial(this)
    internal val wall = WikStubWall(this)
    internal val homeRooms = WikStubRooms(this)
    internal val roomAdmin = WikStubRoomAdmin(this)
    internal val host = WikStubHost(this)
    internal val wallets = WikStubWallets(this)
    internal val pairing = WikStubAccounts(this)
    internal val wikAccounts = WikStubAccount(this)
    internal val pay = WikStubPay(this)
    internal val hype = WikStubHype(this)
    internal val looks = WikStubLooks(this)
    internal val roomApps = WikStubApps(this)
    internal val media = WikStubMedia(this)
    internal val transfers = WikStubTransfers(this)
    internal val calls = WikStubCalls(this)
    internal val vanity = WikStubVanity(this)
    internal val air = WikStubAir(this)

    /** Guards every map here and in each Room. */
    internal val lock = Any()
    internal val rooms = LinkedHashMap<String, Room>()
    /** Wallet to account; the account of a wallet is that wallet, the first time it signs in. */
    internal val accounts = HashMap<String, String>()
    /** Uploaded files by id: their MIME type and bytes. */
    internal val files = HashMap<String, Pair<String, ByteArray>>()
    /** Account to the ids of the posts it starred, and of those it bookmarked with when. */
    internal val stars = HashMap<String, HashSet<String>>()
    internal val bookmarks = HashMap<String, HashMap<String, Long>>()
    /** Accounts /me calls admins, who review reports and move any post; a test fills it. */
    internal val admins: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** Account to the device label and wallet type its last socket signed in with, for its uploads. */
    internal val devices = HashMap<String, Pair<String, String>>()
    /** X posts this stand-in holds as the X host would, by status id, for /unfurl. */
    internal val xPosts = HashMap<String, WikStubCards.XPost>()

    /** Account to its avatar here, "img:<id>" with the picture among [files]. */
    internal val avatars = HashMap<String, String>()
    /** Account to the account prefs its sockets sent (PREF_UPDATE), key by key; AUTH_OK gives them back. */
    internal val accountPrefs = HashMap<String, JSONObject>()
    /** The hub's configuration sets by name, as (version, values), such as a language's word pack; a test fills it. */
    internal val configSets = HashMap<String, Pair<String, JSONObject>>()
    /** The release of Wik that /me names (version_code, app_room_id, ...); a test sets it. */
    internal var release: JSONObject? = null
    /** Fetches the pages /unfurl is asked about. */
    private val fetcher = OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS).callTimeout(8, TimeUnit.SECONDS).build()
    private val defaultRoom = Room(
        UUID.randomUUID().toString(), "", name, "personal", "personal",
        "", "", emptyList(), "", true, System.currentTimeMillis(),
    ).also { rooms[it.id] = it }

    /** Whether [useHttps] put the server on TLS. */
    private var tls = false

    /** "http://localhost:PORT" once started ("https" after [useHttps]). */
    val url: String
        get() = (if (tls) "https" else "http") + "://localhost:${server.port}"

    /**
     * Serves TLS with the certificate of [sockets], on HTTP/1.1 (for the Host header and the
     * socket's upgrade); call before [start].
     */
    fun useHttps(sockets: javax.net.ssl.SSLSocketFactory): WikStub {
        server.useHttps(sockets, false)
        server.protocols = listOf(okhttp3.Protocol.HTTP_1_1)
        tls = true
        return this
    }

    /** Listens on localhost at [port] (0 picks a free one) and returns this server. */
    fun start(port: Int = 0): WikStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                try {
                    route(request)
                } catch (e: JSONException) {
                    error(400, "bad_request")
                } catch (e: IOException) {
                    error(400, "bad_request")
                }
        }
        server.start(InetAddress.getLoopbackAddress(), port)
        return this
    }

    fun stop() = server.shutdown()

    /** Every set served: [configSets] and the host's app categories, each versioned by its content. */
    internal fun sets(): Map<String, Pair<String, JSONObject>> =
        configSets + ("app_categories" to host.categorySet().let { it.toString().hashCode().toString() to it })

    /** Blocks while serving, dropping MockWebServer's record of each request so memory stays flat. */
    fun serveForever() {
        while (true) server.takeRequest()
    }

    private fun route(r: RecordedRequest): MockResponse {
        val u = r.requestUrl ?: return error(404, "not_found")
        val path = u.encodedPath
        val now = System.currentTimeMillis()
        return when {
            r.method == "GET" && path == "/health" -> health(u.queryParameter("room").orEmpty())
            r.method == "POST" && path == "/auth/nonce" -> nonce(body(r), now)
            r.method == "POST" && path == "/auth/verify" -> verify(r, body(r), now)
            r.method == "GET" && path == "/ws" && r.getHeader("Upgrade").equals("websocket", true) ->
                MockResponse().withWebSocketUpgrade(WikStubSocket(this))
            r.method == "GET" && path == "/me" -> withSession(r, now) { s ->
                ok(JSONObject().put("account", s.account).put("wallet", s.wallet)
                    .put("wallets", wallets.of(s.account)).put("is_admin", s.account in admins)
                    .put("admin", host.adminOf(s.account)).put("tier", host.tierOf(s.wallet))
                    .put("caps", (host.tierOf(s.wallet) != "free").let { paid -> JSONObject().put("customFolderIcon", paid).put("customPrivateFolderIcon", paid) })
                    .put("avatar", synchronized(lock) { avatars[s.account].orEmpty() })
                    .put("release", synchronized(lock) { release }))
            }
            r.method == "POST" && path == "/me/avatar" -> withSession(r, now) { s -> avatar(r, s.account) }
            r.method == "DELETE" && path == "/me/avatar" -> withSession(r, now) { s -> avatar(null, s.account) }
            r.method == "GET" && u.pathSize == 3 && path.startsWith("/icons/custom/") && path.endsWith(".png") ->
                download(u.pathSegments[2].removeSuffix(".png"))
            r.method == "GET" && path == "/rooms" -> withSession(r, now) { s -> roomList(s.account) }
            r.method == "POST" && path == "/rooms" -> withSession(r, now) { s -> createRoom(s.account, body(r), now) }
            r.method == "GET" && path.startsWith("/rooms/") && u.pathSize == 2 -> withSession(r, now) { s ->
                oneRoom(s.account, u.pathSegments[1])
            }
            r.method == "POST" && u.pathSize == 3 && u.pathSegments[0] == "rooms" && u.pathSegments[2] == "read" ->
                withSession(r, now) { s -> markRead(s.account, u.pathSegments[1], now) }
            r.method == "POST" && path == "/files/upload" -> withSession(r, now) { s -> upload(r, s.account, now) }
            r.method == "GET" && path.startsWith("/files/download/") && u.pathSize == 3 -> download(u.pathSegments[2], r.getHeader("Range"))
            r.method == "GET" && path == "/unfurl" -> withSession(r, now) { s ->
                unfurl(s.account, u.queryParameter("url").orEmpty(), now)
            }
            (r.method == "PUT" || r.method == "DELETE") && u.pathSize == 2 && u.pathSegments[0] == "bookmarks" ->
                withSession(r, now) { s -> bookmark(s.account, u.pathSegments[1], r.method == "PUT", now) }
            r.method == "GET" && u.pathSize == 2 && u.pathSegments[0] == "locate" ->
                withSession(r, now) { s -> locate(s.account, u.pathSegments[1]) }
            r.method == "DELETE" && u.pathSize == 2 && u.pathSegments[0] == "messages" ->
                withSession(r, now) { s -> deletePost(s.account, u.pathSegments[1], now) }
            r.method == "GET" && u.pathSize == 3 && path.startsWith("/config/sets/") -> synchronized(lock) {
                val set = sets()[u.pathSegments[2]] ?: return error(404, "not_found")
                ok(JSONObject().put("version", set.first).put("values", set.second))
            }
            r.method == "GET" && path == "/" -> home()
            else -> media.route(r, u, now) ?: social.route(r, u, now) ?: wall.route(r, u, now) ?: homeRooms.route(r, u, now)
                ?: roomAdmin.route(r, u, now) ?: host.route(r, u, now) ?: wallets.route(r, u, now) ?: pairing.route(r, u, now)
                ?: wikAccounts.route(r, u, now) ?: pay.route(r, u, now) ?: hype.route(r, u, now) ?: looks.route(r, u, now)
                ?: roomApps.route(r, u, now)
                ?: transfers.route(r, u, now)
                ?: calls.route(r, u, now)
                ?: vanity.route(r, u, now)
                ?: air.route(r, u, now)
                ?: error(404, "not_found")
        }
    }

    /**
     * The probe the app uses to tell a Wik server: its default room under "room", under
     * "target_room" the room a slug names when one is asked for, and "social" on, as it serves
     * walls and people.
     */
    private fun health(slug: String): MockResponse = synchronized(lock) {
        val o = JSONObject().put("room", roomJson(defaultRoom, ""))
            .put("features", JSONObject().put("social", true))
        if (slug.isNotBlank()) roomByKey(slug)?.let { o.put("target_room", roomJson(it, "")) }
        ok(o)
    }

    private fun nonce(b: JSONObject, now: Long): MockResponse {
        val wallet = b.optString("wallet", "")
        if (wallet.isBlank()) return error(400, "missing_wallet")
        if (Base58.decode(wallet)?.size != 32) return error(400, "invalid_wallet")
        val isNew = synchronized(lock) { wallet !in accounts }
        return ok(JSONObject().put("nonce", signIn.nonceFor(wallet, isNew, now)).put("new_user", isNew))
    }

    /**
     * Checks the signed sign-in text for the server the request was sent to (the host of its Host
     * header) and, when it holds, makes the account on a first sign-in and opens a session. A
     * signature over text that names no server ("bound" false) is the old kind and is refused.
     */
    private fun verify(r: RecordedRequest, b: JSONObject, now: Long): MockResponse {
        val wallet = b.optString("wallet", "")
        val nonce = b.optString("nonce", "")
        val signature = b.optString("signature", "")
        if (wallet.isBlank() || nonce.isBlank() || signature.isBlank()) return error(400, "missing_fields")
        if (!b.optBoolean("bound", false)) return error(401, "legacy_signature_refused")
        val sig = Base58.decode(signature) ?: return error(400, "invalid_signature")
        signIn.verify(hostOf(r.getHeader("Host").orEmpty()), wallet, nonce, sig, now)
            ?.let { return error(it.status, it.error) }
        val account = synchronized(lock) {
            accounts.getOrPut(wallet) { wallet }.also { defaultRoom.members.putIfAbsent(it, ROLE_MEMBER) }
        }
        val (token, s) = signIn.open(account, wallet, now)
        return ok(
            JSONObject().put("token", token).put("token_expires_in", (s.expiresAt - now) / 1000)
                .put("account", account).put("pending_link", wallets.pendingOwner(wallet)),
        )
    }

    /** The rooms the account is in, the public ones it is not in, and whether it may create more. */
    private fun roomList(account: String): MockResponse = synchronized(lock) {
        val mine = JSONArray()
        val open = JSONArray()
        for (room in rooms.values) {
            if (account in room.members) mine.put(roomJson(room, account))
            else if (room.kind == "public") open.put(roomJson(room, account))
        }
        ok(
            JSONObject().put("rooms_enabled", true).put("rooms", mine).put("public", open)
                .put("can_create", account !in homeRooms.barred).put("themes", host.themes()),
        )
    }

    private fun oneRoom(account: String, key: String): MockResponse = synchronized(lock) {
        val room = roomByKey(key) ?: return error(404, "room_not_found")
        if (room.closed && account !in room.members) return error(403, "private_room")
        ok(JSONObject().put("room", roomJson(room, account)))
    }

    /** Makes a room from the app's form; its creator is its founder. */
    private fun createRoom(account: String, b: JSONObject, now: Long): MockResponse {
        val name = b.optString("name", "").trim()
        if (name.isBlank()) return error(400, "missing_name")
        if (account in homeRooms.barred) return error(403, "not_allowed")
        val kind = b.optString("kind", "").ifBlank { "private" }
        // Without an address the room's is made from its name, as the new-room form says.
        val asked = b.optString("slug", "")
        if (asked.isNotEmpty() && !SLUG.matches(asked)) return error(400, "invalid_slug")
        val made = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(40).trim('-')
        val slug = asked.ifEmpty { synchronized(lock) { generateSequence(1) { it + 1 }.map { if (it == 1) made else "$made-$it" }.first { roomByKey(it) == null } } }
        val themes = b.optJSONArray("themes")?.let { a -> (0 until a.length()).map { a.optString(it, "") } }
            .orEmpty().filter { it.isNotBlank() }
        val language = b.optString("language", "")
        if (kind == "public" && (themes.isEmpty() || language.isBlank())) return error(400, "missing_tags")
        return synchronized(lock) {
            if (slug.isNotEmpty() && roomByKey(slug) != null) return error(409, "slug_taken")
            val room = Room(
                UUID.randomUUID().toString(), slug, name, kind, "personal",
                language, b.optString("country", ""), themes, account, false, now,
            )
            room.members[account] = ROLE_FOUNDER
            rooms[room.id] = room
            ok(JSONObject().put("room", roomJson(room, account)))
        }
    }

    /** Marks the account's main chat of a room read now. */
    private fun markRead(account: String, key: String, now: Long): MockResponse = synchronized(lock) {
        val room = roomByKey(key) ?: return error(404, "room_not_found")
        if (room.closed && account !in room.members) return error(403, "private_room")
        room.readAt[account to ""] = now
        ok(JSONObject().put("unread", 0))
    }

    /**
     * Stores the "file" parts of a multipart upload as one file post in the room room_id names
     * (the default room without one), the first file giving the post its id, and sends the post to
     * the room as FILE_READY. The other text fields are the post's folder, caption and reply.
     */
    private fun upload(r: RecordedRequest, account: String, now: Long): MockResponse {
        val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return error(400, "bad_request")
        val fields = JSONObject()
        val uploads = ArrayList<Triple<String, String, ByteArray>>()
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val names = DISPOSITION.findAll(part.headers["Content-Disposition"].orEmpty())
                    .associate { it.groupValues[1] to it.groupValues[2] }
                if (names["name"] == "file") {
                    val mime = part.headers["Content-Type"] ?: "application/octet-stream"
                    uploads += Triple(names["filename"] ?: "file", mime, part.body.readByteArray())
                } else names["name"]?.let { fields.put(it, part.body.readUtf8()) }
            }
        }
        if (uploads.isEmpty()) return error(400, "no_file")
        return synchronized(lock) {
            val key = fields.optString("room_id", "")
            val room = (if (key.isBlank()) defaultRoom else roomByKey(key)) ?: return error(404, "room_not_found")
            if (room.closed && account !in room.members) return error(403, "not_member")
            val (label, walletType) = devices[account] ?: (userOf(account) to "")
            val post = newPost(room, account, label, walletType, fields, now)
            val items = JSONArray()
            uploads.forEachIndexed { i, (filename, mime, bytes) ->
                val id = if (i == 0) post.getString("id") else UUID.randomUUID().toString()
                files[id] = mime to bytes
                items.put(
                    JSONObject().put("id", id).put("filename", filename).put("size", bytes.size)
                        .put("url", "/files/download/$id").put("mime_type", mime),
                )
            }
            for (k in listOf("filename", "size", "url", "mime_type")) post.put(k, items.getJSONObject(0).get(k))
            post.put("caption", fields.optString("caption", "")).put("items", items)
            publish(room, "FILE_READY", post)
            ok(JSONObject().put("id", post.getString("id")).put("post", post))
        }
    }

    /** Takes the "file" part of [r] as [account]'s avatar, or drops it without [r]; the room hears the new presence. */
    private fun avatar(r: RecordedRequest?, account: String): MockResponse {
        val png = r?.let { fileOf(it) ?: return error(400, "no_file") }
        return synchronized(lock) {
            val value = png?.let { bytes -> UUID.randomUUID().toString().also { files[it] = "image/png" to bytes }.let { "img:$it" } }
            if (value == null) avatars.remove(account) else avatars[account] = value
            rooms.values.filter { account in it.sockets.values }.forEach { WikStubSocket.presence(this, it) }
            ok(JSONObject().put("avatar", value.orEmpty()))
        }
    }

    /**
     * The bytes of an uploaded file with their Content-Type; a [range] "bytes=a-b" (b optional) gives
     * those bytes as 206 with their Content-Range.
     */
    private fun download(id: String, range: String? = null): MockResponse = synchronized(lock) {
        val (mime, bytes) = files[id] ?: return error(404, "not_found")
        val asked = range?.let { Regex("""bytes=(\d+)-(\d*)""").matchEntire(it.trim()) }
            ?: return MockResponse().setResponseCode(200).setHeader("Content-Type", mime).setBody(Buffer().write(bytes))
        val from = asked.groupValues[1].toInt()
        val to = minOf(asked.groupValues[2].toIntOrNull() ?: (bytes.size - 1), bytes.size - 1)
        if (from > to) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${bytes.size}")
        MockResponse().setResponseCode(206).setHeader("Content-Type", mime).setHeader("Content-Range", "bytes $from-$to/${bytes.size}")
            .setBody(Buffer().write(bytes, from, to - from + 1))
    }

    /**
     * The card for [link]: a message link to this server (/msg=<id or num>, /m/<id>) naming a post
     * in a room the account may read gives that post as kind "wik" (its sender's name and avatar, its
     * room's name and icon); a video link gives WikStubCards' card; any other link is fetched and read for its
     * title and og: tags. A number names the first post with it, the default room's before the others'.
     */
    private fun unfurl(account: String, link: String, now: Long): MockResponse {
        val own = link.toHttpUrlOrNull()?.takeIf { it.port == server.port }
        own?.let { POST_LINK.find(it.encodedPath) }?.groupValues?.get(1)?.let { key ->
            synchronized(lock) {
                for (room in rooms.values) {
                    if (room.closed && account !in room.members) continue
                    val p = room.posts.firstOrNull { it.optString("id") == key || it.optLong("num").toString() == key }
                        ?: continue
                    val post = JSONObject().put("id", p.getString("id")).put("num", p.optLong("num"))
                        .put("room_slug", room.slug).put("mime", p.optString("mime_type", ""))
                        .put("filename", p.optString("filename", ""))
                    val avatar = avatars[p.optString("sender_account")].orEmpty().removePrefix("img:")
                    return ok(
                        JSONObject().put("url", link).put("kind", "wik").put("post", post)
                            .put("name", p.optString("sender_label", "").ifEmpty { p.optString("sender_user", "") })
                            .put("avatar", if (avatar.isEmpty()) "" else "/icons/custom/$avatar.png")
                            .put("title", room.name).put("room_icon", roomAdmin.saved[room.id]?.optString("icon", "").orEmpty())
                            .put("posted_at", p.optLong("ts"))
                            .put("text", p.optString("text", "").ifEmpty { p.optString("caption", "") })
                            .put("fetched_at", now),
                    )
                }
            }
        }
        WikStubCards.video(link, now)?.let { return ok(it) }
        WikStubCards.xStatus(link)?.let { id ->
            val held = synchronized(lock) { xPosts.getOrPut(id) { WikStubCards.xPost(id, link.toHttpUrl().pathSegments[0], files, now) } }
            return ok(WikStubCards.x(link, held, url, now))
        }
        val html = try {
            fetcher.newCall(Request.Builder().url(link).build()).execute().use { res ->
                if (!res.isSuccessful || res.body?.contentType()?.subtype != "html") null
                else res.peekBody(HTML_MAX).string()
            }
        } catch (e: Exception) {
            null
        } ?: return ok(JSONObject().put("url", link).put("kind", "none").put("reason", "unreachable"))
        val meta = HashMap<String, String>()
        for (tag in META.findAll(html)) {
            val key = attr(tag.value, "property") ?: attr(tag.value, "name") ?: continue
            meta[key.lowercase()] = attr(tag.value, "content").orEmpty()
        }
        val url = link.toHttpUrl()
        val title = TITLE.find(html)?.groupValues?.get(1)?.let { unescape(it.trim()) }
        return ok(
            JSONObject().put("url", link).put("kind", "link")
                .put("site", meta["og:site_name"] ?: url.host)
                .put("title", meta["og:title"] ?: title.orEmpty())
                .put("description", meta["og:description"].orEmpty())
                .put("thumb", meta["og:image"]?.let { url.resolve(it)?.toString() }.orEmpty())
                .put("fetched_at", now),
        )
    }

    /** Sets or clears the account's bookmark on a post this server holds. */
    private fun bookmark(account: String, id: String, on: Boolean, now: Long): MockResponse = synchronized(lock) {
        if (rooms.values.none { r -> r.posts.any { it.optString("id") == id } }) return error(404, "not_found")
        val marks = bookmarks.getOrPut(account) { HashMap() }
        if (on) marks.putIfAbsent(id, now) else marks.remove(id)
        ok(JSONObject().put("ok", true))
    }

    /** Where a post (by id, or by number in the default room first) lives: its room's slug and name. */
    private fun locate(account: String, key: String): MockResponse = synchronized(lock) {
        val rooms = listOf(defaultRoom) + this.rooms.values.filter { it !== defaultRoom }
        val room = rooms.firstOrNull { r -> r.posts.any { it.optString("id") == key || it.optString("num") == key } }
            ?: return error(404, "not_found")
        if (room.closed && account !in room.members) return error(403, "private_room")
        val post = room.posts.first { it.optString("id") == key || it.optString("num") == key }
        ok(JSONObject().put("id", post.getString("id")).put("num", post.optLong("num"))
            .put("room", room.slug).put("room_name", room.name))
    }

    /**
     * Deletes a post over HTTP: the sender's own, or a bot's post (such as the calls bot's
     * missed-call notes) in a room the account is in; MSG_DELETED goes to the room ([drop]).
     */
    private fun deletePost(account: String, id: String, now: Long): MockResponse = synchronized(lock) {
        val room = rooms.values.firstOrNull { r -> r.posts.any { it.optString("id") == id } } ?: return error(404, "not_found")
        val post = room.posts.first { it.optString("id") == id }
        val mayDelete = post.optString("sender_account") == account || (post.optBoolean("bot") && account in room.members)
        if (!mayDelete) return error(403, "not_yours")
        drop(room, post, account, now)
        ok(JSONObject().put("ok", true))
    }

    /** This server's own page: its name as the title and a line saying what it is, for link cards. */
    private fun home(): MockResponse =
        MockResponse().setResponseCode(200).setHeader("Content-Type", "text/html; charset=utf-8").setBody(
            "<!doctype html><html><head><title>$name</title>\n" +
                "<meta property=\"og:description\" content=\"A Wik room server.\">\n" +
                "</head><body><h1>$name</h1></body></html>\n",
        )

    /**
     * A new post from [account] in [room] with the sender fields, the room's next number, and the
     * folder and reply fields of [p]; the caller adds the text or the file. Call under [lock].
     */
    internal fun newPost(
        room: Room, account: String, label: String, walletType: String, p: JSONObject, now: Long,
    ): JSONObject =
        JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("sender_label", label)
            .put("sender_user", userOf(account))
            .put("sender_account", account)
            .put("sender_look", vanity.look(account))
            .put("wallet_type", walletType)
            .put("ts", now)
            .put("num", ++room.lastNum)
            .put("folder_id", p.optString("folder_id", ""))
            .put("reply_to_id", p.optString("reply_to_id", ""))
            .put("reply_snippet", p.optString("reply_snippet", ""))
            .put("reply_sender_label", p.optString("reply_sender_label", ""))

    /** Stores [post] in [room] and sends it as a [type] frame to every socket there. Call under [lock]. */
    internal fun publish(room: Room, type: String, post: JSONObject) {
        room.posts.add(post)
        room.updatedAt = post.getLong("ts")
        social.learn(post)
        val out = frame(type, post)
        room.sockets.keys.forEach { it.send(out) }
    }

    /**
     * Takes [post] out of [room]'s history with its files and sends MSG_DELETED to the room. When
     * [by] is the room's founder the post and its files are kept in [Room.deleted]. Call under [lock].
     */
    internal fun drop(room: Room, post: JSONObject, by: String, now: Long) {
        room.posts.remove(post)
        val items = post.optJSONArray("items") ?: JSONArray()
        val kept = (0 until items.length()).map { items.getJSONObject(it).getString("id") }
            .mapNotNull { id -> files.remove(id)?.let { id to it } }.toMap()
        val role = room.members[by].orEmpty()
        if (role == ROLE_FOUNDER) room.deleted.add(Deleted(post, by, role, now, kept))
        room.sockets.keys.forEach { it.send(frame("MSG_DELETED", JSONObject().put("id", post.getString("id")))) }
    }

    /** The room's posts as [account] reads them: a copy of each, "starred" 1 for its stars. Call under [lock]. */
    internal fun historyFor(room: Room, account: String): JSONArray {
        val mine = stars[account].orEmpty()
        val out = JSONArray()
        room.posts.forEach { out.put(JSONObject(it.toString()).put("starred", if (it.getString("id") in mine) 1 else 0)) }
        return out
    }

    /** Every open socket of [account], in any room. Call under [lock]. */
    internal fun socketsOf(account: String): List<WebSocket> =
        rooms.values.flatMap { r -> r.sockets.filterValues { it == account }.keys }

    /** The room whose id or slug is [key]. Call under [lock]. */
    internal fun roomByKey(key: String): Room? =
        rooms[key] ?: if (key.isBlank()) null else rooms.values.firstOrNull { it.slug == key }

    internal fun defaultRoom(): Room = defaultRoom

    /** The rooms [account] is in. Call under [lock]. */
    internal fun roomsOf(account: String): List<Room> = rooms.values.filter { account in it.members }

    /** A room as the app's ServerRoom and RoomDescriptor read it, with [account]'s role. Call under [lock]. */
    internal fun roomJson(room: Room, account: String): JSONObject =
        JSONObject().put("id", room.id).put("slug", room.slug).put("name", room.name)
            .put("kind", room.kind).put("mode", room.mode)
            .put("role", room.members[account] ?: "").put("member_count", room.members.size)
            .put("is_default", room.isDefault).put("founder", room.founder)
            .put("language", room.language).put("country", room.country).put("themes", JSONArray(room.themes))
            .put("updated_at", room.updatedAt).put("dm_pair", room.dmPair)
            .put("last_activity_at", room.posts.lastOrNull()?.optLong("ts", 0L) ?: 0L)
            .put("icon", roomAdmin.saved[room.id]?.optString("icon", "").orEmpty())
            .put("afterburner", hype.afterburnerOf(room.id))
            .put("unread", room.posts.count { it.optString("sender_account") != account && it.optLong("ts") > (room.readAt[account to ""] ?: 0L) })

    /** Has [to] asked by [from] for a direct-message thread, as if [from] had sent the request. */
    internal fun dmRequest(from: String, to: String, note: String) {
        social.dmRequest(from, to, note, System.currentTimeMillis())
    }

    /** A fresh invite token to the room whose id or slug is [roomKey]. */
    internal fun invite(roomKey: String): String = social.invite(roomKey)

    /** Runs [block] with the session of the request's bearer token; 401 without a live one. */
    internal inline fun withSession(r: RecordedRequest, now: Long, block: (WikStubSignIn.Session) -> MockResponse): MockResponse {
        val auth = r.getHeader("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.length == 7) return error(401, "missing_token")
        val s = signIn.session(auth.substring(7), now) ?: return error(401, "invalid_token")
        return block(s)
    }

    /** "localhost:8787" gives "localhost", "[::1]:8787" gives "[::1]": the host the app names. */
    internal fun hostOf(hostHeader: String): String =
        if (hostHeader.startsWith("[")) hostHeader.substringBefore(']') + "]" else hostHeader.substringBefore(':')

    companion object {
        /** The request's JSON body; an empty one reads as {}. */
        internal fun body(r: RecordedRequest): JSONObject {
            val text = r.body.readUtf8()
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }

        /** The "limit" query parameter, 1 to 100, else [default]. */
        /** The bytes of the multipart field "file" of [r] (the last such part), or null without one. */
        internal fun fileOf(r: RecordedRequest): ByteArray? {
            val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return null
            var bytes: ByteArray? = null
            MultipartReader(r.body, boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val names = DISPOSITION.findAll(part.headers["Content-Disposition"].orEmpty())
                    if (names.any { it.groupValues[1] == "name" && it.groupValues[2] == "file" }) bytes = part.body.readByteArray()
                }
            }
            return bytes
        }

        internal fun limit(u: okhttp3.HttpUrl, default: Int): Int = u.queryParameter("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: default

        /** The "before" paging cursor; 0 when absent. */
        internal fun before(u: okhttp3.HttpUrl): Long = u.queryParameter("before")?.toLongOrNull() ?: 0L

        const val ROLE_FOUNDER = "founder"
        const val ROLE_MEMBER = "member"

        /** A room address as the app writes one (WikRoomLinks). */
        private val SLUG = Regex("^[a-z0-9](?:[a-z0-9-]{0,38}[a-z0-9])?$")

        /** The name and filename of a multipart part's Content-Disposition. */
        private val DISPOSITION = Regex("\\b(name|filename)=\"([^\"]*)\"")

        /** The post id or number in a message link (MsgLink writes /msg=<num or id>). */
        private val POST_LINK = Regex("^/(?:msg=|m/)([^/]+)")
        private val TITLE = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        private val META = Regex("<meta\\s[^>]*>", RegexOption.IGNORE_CASE)

        /** How much of a page /unfurl reads. */
        private const val HTML_MAX = 512L * 1024

        /** The value of attribute [name] in one HTML [tag], entities undone, or null without it. */
        private fun attr(tag: String, name: String): String? =
            Regex("\\b$name\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')", RegexOption.IGNORE_CASE).find(tag)
                ?.let { unescape(it.groups[1]?.value ?: it.groups[2]?.value.orEmpty()) }

        private fun unescape(s: String): String =
            s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

        /** The name shown for an account that chose none: the first five characters of its wallet. */
        fun userOf(account: String): String = account.take(5)

        /** A socket frame as ConnectionModule reads one. */
        fun frame(type: String, payload: JSONObject): String =
            JSONObject().put("type", type).put("payload", payload).toString()

        fun ok(o: JSONObject): MockResponse =
            MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody(o.toString())

        /** The app's refusal shape: {"error": word}. */
        fun error(code: Int, word: String): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(JSONObject().put("error", word).toString())
    }
}

/** Starts a stand-in on the port in args (8787 without one), prints its url and serves until killed. */
fun main(args: Array<String>) {
    val stub = WikStub().start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println(stub.url)
    stub.serveForever()
}
