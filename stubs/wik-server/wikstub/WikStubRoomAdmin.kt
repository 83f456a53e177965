/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): a room's own admin routes
 * of the small in-memory server written from the app's calls. It lists a room's members with
 * their roles and usernames (GET /rooms/<key>/members, with the caller's role and the room), lets
 * the room's founder or a moderator remove a member (DELETE /rooms/<key>/members/<account>) and
 * whitelist a wallet or a username, who is then let in as a member (POST /rooms/<key>/whitelist),
 * and lets its founder save the room's name, icon, description or website (PATCH /rooms/<key>)
 * and upload its picture (POST /rooms/<key>/icon, the picture at /icons/custom/<id>.png), and lets
 * a folder's owner or the founder on a paid tier upload the folder's picture
 * (POST /rooms/<key>/folders/<id>/icon, then FOLDER_UPDATED to the room's sockets). State
 * lives in WikStub's rooms and here, guarded by WikStub.lock.
 */
package wikstub

import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import wikstub.WikStub.Companion.body
import wikstub.WikStub.Companion.error
import wikstub.WikStub.Companion.fileOf
import wikstub.WikStub.Companion.ok

/** Routes WikStub falls through to; [route] answers null for any other. */
internal class WikStubRoomAdmin(private val stub: WikStub) {

    /** Room id to the fields its founder saved beyond the name (icon, description, website); a test may fill it. */
    internal val saved = HashMap<String, JSONObject>()

    /** The answer to [r] when it is one of these routes, each under a live session. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? {
        val s = u.pathSegments
        val n = s.size
        val m = r.method
        if (n < 2 || s[0] != "rooms") return null
        val answer: (String) -> MockResponse = when {
            m == "PATCH" && n == 2 -> { a -> patch(a, s[1], body(r)) }
            m == "GET" && n == 3 && s[2] == "members" -> { a -> members(a, s[1]) }
            m == "DELETE" && n == 4 && s[2] == "members" -> { a -> remove(a, s[1], s[3]) }
            m == "POST" && n == 3 && s[2] == "whitelist" -> { a -> whitelist(a, s[1], body(r)) }
            m == "POST" && n == 3 && s[2] == "icon" -> { a -> picture(a, s[1], r) }
            m == "POST" && n == 5 && s[2] == "folders" && s[4] == "icon" ->
                return stub.withSession(r, now) { folderPicture(it.account, it.wallet, s[1], s[3], r) }
            else -> return null
        }
        return stub.withSession(r, now) { answer(it.account) }
    }

    /** The room as GET /rooms/<key> gives it, with the fields saved here. Call under the lock. */
    private fun roomOf(room: WikStub.Room, account: String): JSONObject {
        val o = stub.roomJson(room, account)
        saved[room.id]?.let { f -> f.keys().forEach { o.put(it, f.get(it)) } }
        return o
    }

    /** The room's members, who may read it, with the caller's role. */
    private fun members(account: String, key: String): MockResponse = synchronized(stub.lock) {
        val room = stub.roomByKey(key) ?: return error(404, "room_not_found")
        if (room.closed && account !in room.members) return error(403, "private_room")
        val names = stub.wall.names.entries.associate { (name, owner) -> owner to name }
        val list = JSONArray()
        room.members.forEach { (a, role) ->
            list.put(JSONObject().put("account", a).put("username", names[a].orEmpty()).put("role", role))
        }
        ok(JSONObject().put("members", list).put("role", room.members[account].orEmpty()).put("room", roomOf(room, account)))
    }

    /** The room [key] names when [account] is its founder or a moderator, else the refusal. */
    private fun managed(account: String, key: String): Pair<WikStub.Room?, MockResponse?> {
        val room = stub.roomByKey(key) ?: return null to error(404, "room_not_found")
        val role = room.members[account]
        return if (role == WikStub.ROLE_FOUNDER || role == ROLE_MOD) room to null else null to error(403, "not_allowed")
    }

    /** Takes [member] out of the room; its founder stays. */
    private fun remove(account: String, key: String, member: String): MockResponse = synchronized(stub.lock) {
        val (room, refused) = managed(account, key)
        if (room == null) return refused!!
        if (room.members[member] == WikStub.ROLE_FOUNDER) return error(403, "founder_stays")
        if (room.members.remove(member) == null) return error(404, "not_a_member")
        ok(JSONObject().put("ok", true))
    }

    /** Lets in the wallet, or the account of the username, the body names. */
    private fun whitelist(account: String, key: String, b: JSONObject): MockResponse = synchronized(stub.lock) {
        val (room, refused) = managed(account, key)
        if (room == null) return refused!!
        val name = b.optString("username", "")
        val who = if (name.isNotEmpty()) stub.wall.names[name.lowercase()] ?: return error(404, "username_unknown")
        else b.optString("wallet", "").trim()
        if (Base58.decode(who)?.size != 32) return error(400, "invalid_wallet")
        room.members.putIfAbsent(who, WikStub.ROLE_MEMBER)
        ok(JSONObject().put("ok", true).put("account", who))
    }

    /** Saves the fields of [b] its founder may change; the answer is the room as saved. */
    private fun patch(account: String, key: String, b: JSONObject): MockResponse = synchronized(stub.lock) {
        val room = stub.roomByKey(key) ?: return error(404, "room_not_found")
        if (room.members[account] != WikStub.ROLE_FOUNDER) return error(403, "founder_only")
        val name = b.optString("name", "").trim()
        if (b.has("name") && name.isBlank()) return error(400, "missing_name")
        if (b.has("name")) room.name = name
        val f = saved.getOrPut(room.id) { JSONObject() }
        for (k in FIELDS) if (b.has(k)) f.put(k, b.optString(k, "").trim())
        room.updatedAt = System.currentTimeMillis()
        ok(JSONObject().put("room", roomOf(room, account)))
    }

    /** Keeps the uploaded picture (multipart field "file") as the room's icon, "img:<id>". */
    private fun picture(account: String, key: String, r: RecordedRequest): MockResponse {
        val bytes = fileOf(r) ?: return error(400, "no_file")
        return synchronized(stub.lock) {
            val room = stub.roomByKey(key) ?: return error(404, "room_not_found")
            if (room.members[account] != WikStub.ROLE_FOUNDER) return error(403, "founder_only")
            val id = UUID.randomUUID().toString().also { stub.files[it] = "image/png" to bytes }
            saved.getOrPut(room.id) { JSONObject() }.put("icon", "img:$id")
            ok(JSONObject().put("room", roomOf(room, account)))
        }
    }

    /**
     * Keeps the uploaded picture as folder [fid]'s icon, "img:<id>", for the folder's owner or the
     * room's founder on a paid tier (the caps of GET /me), and tells the room's sockets (FOLDER_UPDATED).
     */
    private fun folderPicture(account: String, wallet: String, key: String, fid: String, r: RecordedRequest): MockResponse {
        val bytes = fileOf(r) ?: return error(400, "no_file")
        if (stub.host.tierOf(wallet) == "free") return error(403, "tier_required")
        return synchronized(stub.lock) {
            val room = stub.roomByKey(key) ?: return error(404, "room_not_found")
            val folder = room.folders.firstOrNull { it.optString("id") == fid } ?: return error(404, "folder_not_found")
            if (folder.optString("owner") != account && room.members[account] != WikStub.ROLE_FOUNDER) return error(403, "not_allowed")
            val id = UUID.randomUUID().toString().also { stub.files[it] = "image/png" to bytes }
            WikStubSocket.folderUpdated(room, folder.put("icon", "img:$id"))
            ok(JSONObject().put("folder", folder))
        }
    }

    companion object {
        /** A room moderator's role, as the app reads it. */
        const val ROLE_MOD = "mod"

        /** The fields PATCH /rooms/<key> keeps here beside the name (FieldSave's room_* fields). */
        private val FIELDS = listOf("icon", "description", "website")
    }
}
