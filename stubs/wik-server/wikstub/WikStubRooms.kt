/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): the home screen's room
 * routes beside WikStub's list and creation. It deletes a room its founder asks about
 * (DELETE /rooms/{key}: never a server's default room, nor one others are still in), and keeps
 * the room requests of accounts it lets create no rooms (POST /me/request-room, {"name"}), and each
 * account's starred rooms (POST and DELETE /score/rooms/{id}/favourite, listed by GET /score/favourites).
 */
package wikstub

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import wikstub.WikStub.Companion.body
import wikstub.WikStub.Companion.error
import wikstub.WikStub.Companion.ok

/** Routes WikStub falls through to; [route] answers null for any other. */
internal class WikStubRooms(private val stub: WikStub) {

    /** A room [name] asked for by [account] at [at]. */
    class Request(val account: String, val name: String, val at: Long)

    /** Accounts /rooms says may not create rooms, who ask for one instead; a test fills it. */
    val barred: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** The room requests, oldest first. */
    val requests = ArrayList<Request>()

    /** Account to the ids of the rooms it starred, in the order starred. */
    val favourites = HashMap<String, LinkedHashSet<String>>()

    /** The answer to [r] when it is one of these routes. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? = when {
        r.method == "DELETE" && u.pathSize == 2 && u.pathSegments[0] == "rooms" ->
            stub.withSession(r, now) { s -> delete(s.account, u.pathSegments[1]) }
        r.method == "POST" && u.encodedPath == "/me/request-room" -> stub.withSession(r, now) { s ->
            val name = body(r).optString("name", "").trim()
            if (name.isBlank()) error(400, "missing_name")
            else synchronized(stub.lock) {
                requests.add(Request(s.account, name, now))
                ok(JSONObject().put("ok", true))
            }
        }
        r.method == "GET" && u.encodedPath == "/score/favourites" -> stub.withSession(r, now) { s ->
            synchronized(stub.lock) { ok(JSONObject().put("rooms", JSONArray(favourites[s.account].orEmpty().toList()))) }
        }
        (r.method == "POST" || r.method == "DELETE") && u.pathSize == 4 && u.pathSegments[0] == "score" &&
            u.pathSegments[1] == "rooms" && u.pathSegments[3] == "favourite" -> stub.withSession(r, now) { s ->
            star(s.account, u.pathSegments[2], r.method == "POST")
        }
        else -> null
    }

    /** Stars ([on]) or unstars the room [key] names for [account]. */
    private fun star(account: String, key: String, on: Boolean): MockResponse = synchronized(stub.lock) {
        val room = stub.roomByKey(key) ?: return error(404, "room_not_found")
        val held = favourites.getOrPut(account) { LinkedHashSet() }
        if (on) held.add(room.id) else held.remove(room.id)
        ok(JSONObject().put("ok", true))
    }

    /** Deletes the room [key] names when [account] founded it and is alone in it. */
    private fun delete(account: String, key: String): MockResponse = synchronized(stub.lock) {
        val room = stub.roomByKey(key) ?: return error(404, "room_not_found")
        if (room.isDefault) return error(400, "default_room")
        if (room.members[account] != WikStub.ROLE_FOUNDER) return error(403, "founder_only")
        if (room.members.size > 1) return error(409, "room_has_members")
        stub.rooms.remove(room.id)
        room.sockets.keys.forEach { it.close(1000, "room_deleted") }
        ok(JSONObject().put("ok", true))
    }
}
