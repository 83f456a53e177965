/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): a small in-memory server
 * written from the app's calls, for running and testing the app on this machine. It serves the
 * health probe, the wallet sign-in (nonce, then a checked Ed25519 signature for a session token),
 * the account of a session, the rooms list, one room, room creation and the room socket at /ws,
 * on MockWebServer bound to localhost. Every other route answers 404 {"error":"not_found"}, the
 * shape ApiError reads. State lives in this instance's maps under one lock, so each start is a
 * fresh server.
 */
package wikstub

import java.net.InetAddress
import java.util.UUID
import okhttp3.WebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** One stand-in server; [start] it, read [url], [stop] it. [name] names its default room. */
class WikStub(private val name: String = "Wik stand-in") {

    /** One room; [members] maps an account to its role, [posts] are stored as the socket sends them. */
    internal class Room(
        val id: String, val slug: String, val name: String, val kind: String, val mode: String,
        val language: String, val country: String, val themes: List<String>,
        val founder: String, val isDefault: Boolean, val createdAt: Long,
    ) {
        val members = LinkedHashMap<String, String>()
        val posts = ArrayList<JSONObject>()
        val sockets = ArrayList<WebSocket>()
        var updatedAt = createdAt
    }

    private val server = MockWebServer()
    internal val signIn = WikStubSignIn()

    /** Guards [rooms] and [accounts], and every Room's members, posts and sockets. */
    internal val lock = Any()
    private val rooms = LinkedHashMap<String, Room>()
    /** Wallet to account; the account of a wallet is that wallet, the first time it signs in. */
    private val accounts = HashMap<String, String>()
    private val defaultRoom = Room(
        UUID.randomUUID().toString(), "", name, "personal", "personal",
        "", "", emptyList(), "", true, System.currentTimeMillis(),
    ).also { rooms[it.id] = it }

    /** "http://localhost:PORT" once started. */
    val url: String
        get() = "http://localhost:${server.port}"

    /** Listens on localhost at [port] (0 picks a free one) and returns this server. */
    fun start(port: Int = 0): WikStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                try {
                    route(request)
                } catch (e: JSONException) {
                    error(400, "bad_request")
                }
        }
        server.start(InetAddress.getLoopbackAddress(), port)
        return this
    }

    fun stop() = server.shutdown()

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
                    .put("wallets", JSONArray().put(s.wallet)))
            }
            r.method == "GET" && path == "/rooms" -> withSession(r, now) { s -> roomList(s.account) }
            r.method == "POST" && path == "/rooms" -> withSession(r, now) { s -> createRoom(s.account, body(r), now) }
            r.method == "GET" && path.startsWith("/rooms/") && u.pathSize == 2 -> withSession(r, now) { s ->
                oneRoom(s.account, u.pathSegments[1])
            }
            else -> error(404, "not_found")
        }
    }

    /**
     * The probe the app uses to tell a Wik server: its default room under "room", and under
     * "target_room" the room a slug names when one is asked for.
     */
    private fun health(slug: String): MockResponse = synchronized(lock) {
        val o = JSONObject().put("room", roomJson(defaultRoom, ""))
            .put("features", JSONObject().put("social", false))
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
                .put("account", account),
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
                .put("can_create", true).put("themes", JSONArray()),
        )
    }

    private fun oneRoom(account: String, key: String): MockResponse = synchronized(lock) {
        val room = roomByKey(key) ?: return error(404, "room_not_found")
        if (room.kind == "private" && account !in room.members) return error(403, "private_room")
        ok(JSONObject().put("room", roomJson(room, account)))
    }

    /** Makes a room from the app's form; its creator is its founder. */
    private fun createRoom(account: String, b: JSONObject, now: Long): MockResponse {
        val name = b.optString("name", "").trim()
        if (name.isBlank()) return error(400, "missing_name")
        val kind = b.optString("kind", "").ifBlank { "private" }
        val slug = b.optString("slug", "")
        if (slug.isNotEmpty() && !SLUG.matches(slug)) return error(400, "invalid_slug")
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
            .put("updated_at", room.updatedAt)
            .put("last_activity_at", room.posts.lastOrNull()?.optLong("ts", 0L) ?: 0L)

    /** Runs [block] with the session of the request's bearer token; 401 without a live one. */
    private inline fun withSession(r: RecordedRequest, now: Long, block: (WikStubSignIn.Session) -> MockResponse): MockResponse {
        val auth = r.getHeader("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.length == 7) return error(401, "missing_token")
        val s = signIn.session(auth.substring(7), now) ?: return error(401, "invalid_token")
        return block(s)
    }

    /** "localhost:8787" gives "localhost", "[::1]:8787" gives "[::1]": the host the app names. */
    private fun hostOf(hostHeader: String): String =
        if (hostHeader.startsWith("[")) hostHeader.substringBefore(']') + "]" else hostHeader.substringBefore(':')

    private fun body(r: RecordedRequest): JSONObject {
        val text = r.body.readUtf8()
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    companion object {
        const val ROLE_FOUNDER = "founder"
        const val ROLE_MEMBER = "member"

        /** A room address as the app writes one (WikRoomLinks). */
        private val SLUG = Regex("^[a-z0-9](?:[a-z0-9-]{0,38}[a-z0-9])?$")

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
