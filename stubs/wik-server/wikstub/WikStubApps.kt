/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): a room's apps, as the app's
 * WikApps calls them. A room's catalogue with its quotas (GET /rooms/{key}/apps; its founder and the
 * server's admins manage it), an APK upload (multipart POST /rooms/{key}/apps with name,
 * description, category, category_sub and the file; each upload gets its own app room), links
 * (POST /rooms/{key}/apps/link, PATCH and DELETE /rooms/{key}/apps/{id}), a download token
 * (POST /rooms/{key}/apps/{id}/token) and the file behind it (GET /apps/dl/{token}), and per app
 * room: its head (GET /apps/{appRoom}), ratings (GET /apps/{appRoom}/ratings, PUT and DELETE
 * /apps/{appRoom}/rating), reports (POST /apps/{appRoom}/report), update notices
 * (PUT /apps/{appRoom}/updates) and its icon (POST /apps/{appRoom}/icon). All state is guarded by
 * WikStub.lock.
 */
package wikstub

import java.security.MessageDigest
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import wikstub.WikStub.Companion.body
import wikstub.WikStub.Companion.error
import wikstub.WikStub.Companion.limit
import wikstub.WikStub.Companion.ok

/** Routes WikStub falls through to; [route] answers null for any other. */
internal class WikStubApps(private val stub: WikStub) {

    /** One entry of a room's catalogue: its JSON as served, its host room, and an APK's bytes. */
    internal class App(val json: JSONObject, val roomId: String, val bytes: ByteArray?)

    /** Every room's entries, oldest first. */
    internal val apps = ArrayList<App>()
    /** App room to rater account to their rating (stars, comment, created_at, edited_at). */
    internal val ratings = HashMap<String, LinkedHashMap<String, JSONObject>>()
    /** App room to its reports (account and reason), oldest first. */
    internal val reports = HashMap<String, ArrayList<JSONObject>>()
    /** App room to the accounts that asked for its update notices. */
    internal val notices = HashMap<String, HashSet<String>>()
    /** Download token to the entry id it fetches. */
    private val tokens = HashMap<String, String>()

    /** The answer to [r] when it is one of these routes, each under a live session. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? {
        val s = u.pathSegments
        val n = s.size
        val m = r.method
        if (n >= 3 && s[0] == "rooms" && s[2] == "apps") return stub.withSession(r, now) { ss ->
            when {
                n == 3 && m == "GET" -> roomApps(ss.account, s[1])
                n == 3 && m == "POST" -> upload(ss.account, s[1], r, now)
                n == 4 && s[3] == "link" && m == "POST" -> addLink(ss.account, s[1], body(r), now)
                n == 4 && m == "PATCH" -> patch(ss.account, s[1], s[3], body(r), now)
                n == 4 && m == "DELETE" -> delete(ss.account, s[1], s[3])
                n == 5 && s[4] == "token" && m == "POST" -> token(s[1], s[3], now)
                else -> error(404, "not_found")
            }
        }
        if (n == 3 && s[0] == "apps" && s[1] == "dl" && m == "GET") return download(s[2])
        if (n < 2 || s[0] != "apps") return null
        val key = s[1]
        return when {
            n == 2 && m == "GET" -> stub.withSession(r, now) { ss -> head(ss.account, key) }
            n == 3 && s[2] == "ratings" && m == "GET" -> stub.withSession(r, now) { _ -> ratingList(key, u) }
            n == 3 && s[2] == "rating" && m == "PUT" -> stub.withSession(r, now) { ss -> rate(ss.account, key, body(r), now) }
            n == 3 && s[2] == "rating" && m == "DELETE" -> stub.withSession(r, now) { ss ->
                synchronized(stub.lock) { ratings[key]?.remove(ss.account); ok(JSONObject().put("ok", true)) }
            }
            n == 3 && s[2] == "report" && m == "POST" -> stub.withSession(r, now) { ss -> report(ss.account, key, body(r)) }
            n == 3 && s[2] == "updates" && m == "PUT" -> stub.withSession(r, now) { ss -> updates(ss.account, key, body(r)) }
            n == 3 && s[2] == "icon" && m == "POST" -> stub.withSession(r, now) { ss -> icon(ss.account, key, r) }
            else -> null
        }
    }

    /** Puts in [room] an APK named [name] (a few bytes), or with [url] a link labelled [name]; returns its app room. */
    fun add(room: WikStub.Room, name: String, url: String = ""): String = synchronized(stub.lock) {
        val now = System.currentTimeMillis()
        val json = JSONObject().put("id", UUID.randomUUID().toString()).put("uploaded_at", now)
        if (url.isNotEmpty()) linkFields(json.put("kind", "link"), JSONObject().put("url", url).put("label", name), now)
        else json.put("kind", "apk").put("name", name).put("size", 4).put("app_room_id", UUID.randomUUID().toString())
        apps.add(App(json, room.id, if (url.isEmpty()) ByteArray(4) else null))
        json.optString("app_room_id")
    }

    /** Whether [account] arranges the apps of [room]: its founder or a server admin. Call under the lock. */
    private fun manages(account: String, room: WikStub.Room) =
        room.members[account] == WikStub.ROLE_FOUNDER || account in stub.admins

    /** [e]'s JSON with its app room's ratings and reports counted in. Call under the lock. */
    private fun shown(e: App): JSONObject {
        val rs = ratings[e.json.optString("app_room_id")]?.values.orEmpty()
        return JSONObject(e.json.toString()).put("ratings", rs.size)
            .put("average", if (rs.isEmpty()) JSONObject.NULL else rs.map { it.getInt("stars") }.average())
            .put("reports", reports[e.json.optString("app_room_id")]?.size ?: 0)
    }

    /** The room's catalogue, its slots (APKs) and links against their caps, and whether the caller manages it. */
    private fun roomApps(account: String, key: String): MockResponse = synchronized(stub.lock) {
        val room = stub.roomByKey(key) ?: return error(404, "room_not_found")
        val mine = apps.filter { it.roomId == room.id }
        val links = mine.count { it.json.getString("kind") == "link" }
        ok(JSONObject().put("room_id", room.id).put("apps", JSONArray(mine.map(::shown)))
            .put("slots", JSONObject().put("used", mine.size - links).put("cap", SLOTS))
            .put("links", JSONObject().put("used", links).put("cap", LINKS))
            .put("can_manage", manages(account, room)).put("max_bytes", MAX_BYTES))
    }

    /** Stores the uploaded APK with its fields as a new entry in its own app room. */
    private fun upload(account: String, key: String, r: RecordedRequest, now: Long): MockResponse {
        val parts = partsOf(r) ?: return error(400, "bad_request")
        val (fileName, bytes) = parts["file"] ?: return error(400, "no_file")
        if (bytes.size > MAX_BYTES) return error(413, "file_too_big")
        fun text(k: String) = parts[k]?.second?.toString(Charsets.UTF_8).orEmpty()
        return synchronized(stub.lock) {
            val room = stub.roomByKey(key) ?: return error(404, "room_not_found")
            if (!manages(account, room)) return error(403, "not_allowed")
            if (apps.count { it.roomId == room.id && it.json.getString("kind") == "apk" } >= SLOTS) return error(409, "slots_full")
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            val json = JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "apk")
                .put("name", text("name").ifBlank { fileName.removeSuffix(".apk") }).put("description", text("description"))
                .put("category", text("category")).put("category_sub", text("category_sub"))
                .put("size", bytes.size).put("sha256", sha).put("app_room_id", UUID.randomUUID().toString())
                .put("uploaded_at", now).put("updated_at", now)
            val e = App(json, room.id, bytes).also { apps.add(it) }
            ok(JSONObject().put("app", shown(e)))
        }
    }

    /** Adds link [b] (url, label, description) to the room. */
    private fun addLink(account: String, key: String, b: JSONObject, now: Long): MockResponse = synchronized(stub.lock) {
        val room = stub.roomByKey(key) ?: return error(404, "room_not_found")
        if (!manages(account, room)) return error(403, "not_allowed")
        if (apps.count { it.roomId == room.id && it.json.getString("kind") == "link" } >= LINKS) return error(409, "links_full")
        val json = JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "link").put("uploaded_at", now)
        linkFields(json, b, now) ?: return error(400, "invalid_url")
        ok(JSONObject().put("app", shown(App(json, room.id, null).also { apps.add(it) })))
    }

    /** Sets a link's url, label and description from [b]; null when the url is not https with a host. */
    private fun linkFields(json: JSONObject, b: JSONObject, now: Long): JSONObject? {
        val url = b.optString("url", "").trim()
        val host = url.takeIf { it.startsWith("https://") }?.toHttpUrlOrNull()?.host ?: return null
        return json.put("url", url).put("host", host).put("label", b.optString("label", "").trim())
            .put("description", b.optString("description", "").trim()).put("updated_at", now)
    }

    /** The entry [id] of room [key] that [account] manages, or the refusal. Call under the lock. */
    private fun managed(account: String, key: String, id: String): Pair<App?, MockResponse?> {
        val room = stub.roomByKey(key) ?: return null to error(404, "room_not_found")
        if (!manages(account, room)) return null to error(403, "not_allowed")
        val e = apps.firstOrNull { it.roomId == room.id && it.json.getString("id") == id } ?: return null to error(404, "not_found")
        return e to null
    }

    private fun patch(account: String, key: String, id: String, b: JSONObject, now: Long): MockResponse = synchronized(stub.lock) {
        val (e, refused) = managed(account, key, id)
        if (e == null) return refused!!
        if (e.json.getString("kind") != "link") return error(400, "not_a_link")
        linkFields(e.json, b, now) ?: return error(400, "invalid_url")
        ok(JSONObject().put("app", shown(e)))
    }

    private fun delete(account: String, key: String, id: String): MockResponse = synchronized(stub.lock) {
        val (e, refused) = managed(account, key, id)
        if (e == null) return refused!!
        apps.remove(e)
        ok(JSONObject().put("ok", true))
    }

    /** A one-use download path for APK [id] of room [key]. */
    private fun token(key: String, id: String, now: Long): MockResponse = synchronized(stub.lock) {
        val room = stub.roomByKey(key) ?: return error(404, "room_not_found")
        val e = apps.firstOrNull { it.roomId == room.id && it.json.getString("id") == id && it.bytes != null } ?: return error(404, "not_found")
        val t = UUID.randomUUID().toString().also { tokens[it] = e.json.getString("id") }
        ok(JSONObject().put("url", "/apps/dl/$t").put("expires_at", now + 600_000))
    }

    private fun download(token: String): MockResponse = synchronized(stub.lock) {
        val id = tokens.remove(token) ?: return error(404, "not_found")
        val bytes = apps.firstOrNull { it.json.getString("id") == id }?.bytes ?: return error(404, "not_found")
        MockResponse().setResponseCode(200).setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(bytes))
    }

    /** The entry of app room [key] with its host room, ratings, the caller's rating and update notices. */
    private fun head(account: String, key: String): MockResponse = synchronized(stub.lock) {
        val e = apps.firstOrNull { it.json.optString("app_room_id") == key } ?: return error(404, "not_found")
        val room = stub.rooms[e.roomId] ?: return error(404, "not_found")
        val entry = shown(e)
        ok(JSONObject().put("app_room_id", key).put("entry", entry)
            .put("host", JSONObject().put("id", room.id).put("name", room.name).put("kind", room.kind))
            .put("average", entry.get("average")).put("ratings", entry.getInt("ratings"))
            .put("my_rating", ratings[key]?.get(account) ?: JSONObject.NULL)
            .put("viewer_admin", account in stub.admins)
            .put("update_notify", account in notices[key].orEmpty()))
    }

    /** The ratings of [key], newest first, created before the "before" cursor. */
    private fun ratingList(key: String, u: HttpUrl): MockResponse = synchronized(stub.lock) {
        val before = WikStub.before(u)
        val hits = ratings[key]?.entries.orEmpty().map { (a, o) -> JSONObject(o.toString()).put("account", a).put("name", WikStub.userOf(a)) }
            .sortedByDescending { it.getLong("created_at") }.filter { before == 0L || it.getLong("created_at") < before }
        val page = hits.take(limit(u, 50))
        ok(JSONObject().put("ratings", JSONArray(page)).put("more", hits.size > page.size)
            .put("before", page.lastOrNull()?.getLong("created_at") ?: JSONObject.NULL))
    }

    /** Sets [account]'s stars (1 to 6) and comment on [key]. */
    private fun rate(account: String, key: String, b: JSONObject, now: Long): MockResponse = synchronized(stub.lock) {
        if (apps.none { it.json.optString("app_room_id") == key }) return error(404, "not_found")
        val stars = b.optInt("stars", 0)
        if (stars !in 1..6) return error(400, "invalid_stars")
        val held = ratings.getOrPut(key) { LinkedHashMap() }[account]
        ratings.getValue(key)[account] = JSONObject().put("stars", stars).put("comment", b.optString("comment", ""))
            .put("created_at", held?.getLong("created_at") ?: now).apply { if (held != null) put("edited_at", now) }
        ok(JSONObject().put("ok", true))
    }

    /** Keeps [account]'s report on [key]; answers the entry's report count. */
    private fun report(account: String, key: String, b: JSONObject): MockResponse = synchronized(stub.lock) {
        if (apps.none { it.json.optString("app_room_id") == key }) return error(404, "not_found")
        val reason = b.optString("reason", "").trim()
        if (reason.isBlank()) return error(400, "missing_reason")
        val list = reports.getOrPut(key) { ArrayList() }.apply { add(JSONObject().put("account", account).put("reason", reason)) }
        ok(JSONObject().put("flag", "").put("reports", list.size))
    }

    /** Turns [account]'s update notices of [key] on or off; answers the state held. */
    private fun updates(account: String, key: String, b: JSONObject): MockResponse = synchronized(stub.lock) {
        if (apps.none { it.json.optString("app_room_id") == key }) return error(404, "not_found")
        val on = b.optBoolean("on", false)
        notices.getOrPut(key) { HashSet() }.apply { if (on) add(account) else remove(account) }
        ok(JSONObject().put("on", on))
    }

    /** Stores the picture as the icon of [key]'s entry ("img:<id>", served at /icons/custom/<id>.png). */
    private fun icon(account: String, key: String, r: RecordedRequest): MockResponse {
        val png = WikStub.fileOf(r) ?: return error(400, "no_file")
        return synchronized(stub.lock) {
            val e = apps.firstOrNull { it.json.optString("app_room_id") == key } ?: return error(404, "not_found")
            val room = stub.rooms[e.roomId] ?: return error(404, "not_found")
            if (!manages(account, room)) return error(403, "not_allowed")
            val id = UUID.randomUUID().toString().also { stub.files[it] = "image/png" to png }
            e.json.put("icon", "img:$id")
            ok(JSONObject().put("icon", "img:$id"))
        }
    }

    /** The multipart parts of [r] by field name, each with its file name and bytes; null when not multipart. */
    private fun partsOf(r: RecordedRequest): Map<String, Pair<String, ByteArray>>? {
        val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return null
        val out = HashMap<String, Pair<String, ByteArray>>()
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val d = part.headers["Content-Disposition"].orEmpty()
                val name = NAME.find(d)?.groupValues?.get(1) ?: continue
                out[name] = FILE_NAME.find(d)?.groupValues?.get(1).orEmpty() to part.body.readByteArray()
            }
        }
        return out
    }

    companion object {
        /** The APKs and links one room may hold, and the largest upload. */
        private const val SLOTS = 3
        private const val LINKS = 5
        private const val MAX_BYTES = 50L * 1024 * 1024
        private val NAME = Regex("\\bname=\"([^\"]*)\"")
        private val FILE_NAME = Regex("\\bfilename=\"([^\"]*)\"")
    }
}
