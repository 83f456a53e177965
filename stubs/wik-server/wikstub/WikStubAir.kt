/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): On-Air, a folder's live
 * audio. POST /rooms/<key>/folders/<id>/air makes the folder live with the caller as its host (a
 * speaker allowed video) and DELETE ends it, for the host or the room's founder; GET gives the
 * folder's live state. POST .../air/token mints a media token for a member while the folder is
 * live: the LiveKit url on the host the app named, the media room, and can_publish for a speaker.
 * POST .../air/video {kind} gives the one video slot to an account allowed video, POST .../air/stop
 * frees it. Every change goes to the room's sockets as LIVE_STATE. State lives here, guarded by
 * WikStub.lock.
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
import wikstub.WikStub.Companion.frame
import wikstub.WikStub.Companion.ok

/** The On-Air routes; [route] answers null for any other. */
internal class WikStubAir(private val stub: WikStub) {

    /** (room id, folder id) to the folder's live state while it is live, as LIVE_STATE gives it. */
    val live = HashMap<Pair<String, String>, JSONObject>()
    /** Each media token minted, to the account and the media room it was minted for. */
    val tokens = HashMap<String, Pair<String, String>>()

    /** The answer to [r] when it is one of these routes, each under a live session of a member. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? {
        val s = u.pathSegments
        if (s.size !in 5..6 || s[0] != "rooms" || s[2] != "folders" || s[4] != "air") return null
        val sub = s.getOrNull(5).orEmpty()
        if (if (sub.isEmpty()) r.method !in listOf("GET", "POST", "DELETE") else r.method != "POST" || sub !in listOf("token", "video", "stop")) return null
        val kind = if (sub == "video") body(r).optString("kind", "") else ""
        return stub.withSession(r, now) { session -> synchronized(stub.lock) {
            val a = session.account
            val room = stub.roomByKey(s[1]) ?: return error(404, "room_not_found")
            if (room.folders.none { it.optString("id") == s[3] }) return error(404, "folder_not_found")
            if (a !in room.members) return error(403, "not_member")
            val key = room.id to s[3]
            val st = live[key]
            when {
                r.method == "GET" -> ok(st ?: JSONObject().put("room_id", room.id).put("folder_id", s[3]).put("live", false))
                r.method == "POST" && sub.isEmpty() -> {
                    if (st != null) return error(409, "already_live")
                    val host = JSONObject().put("account", a).put("role", "host").put("granted_at", now).put("granted_by", a)
                    tell(room, JSONObject().put("room_id", room.id).put("folder_id", s[3]).put("live", true).put("since", now)
                        .put("by", a).put("speakers", JSONArray().put(host)).put("media_room", "air-${UUID.randomUUID()}")
                        .put("why", "live").put("video_allowed", JSONArray().put(a)).also { live[key] = it })
                }
                st == null -> error(409, "not_live")
                r.method == "DELETE" -> {
                    if (st.optString("by") != a && room.members[a] != WikStub.ROLE_FOUNDER) return error(403, "not_allowed")
                    live.remove(key)
                    tell(room, JSONObject(st.toString()).put("live", false).put("why", "ended").apply { remove("video") })
                }
                sub == "token" -> {
                    val token = UUID.randomUUID().toString()
                    tokens[token] = a to st.getString("media_room")
                    val sp = st.getJSONArray("speakers")
                    val speaker = (0 until sp.length()).any { sp.getJSONObject(it).optString("account") == a }
                    ok(JSONObject().put("url", "ws://${stub.hostOf(r.getHeader("Host").orEmpty())}:7880").put("token", token)
                        .put("room", st.getString("media_room")).put("can_publish", speaker))
                }
                sub == "video" -> {
                    if (kind !in listOf("camera", "screen")) return error(400, "bad_kind")
                    val allowed = st.getJSONArray("video_allowed")
                    if ((0 until allowed.length()).none { allowed.getString(it) == a }) return error(403, "video_not_allowed")
                    if (st.optJSONObject("video")?.optString("account")?.takeIf { it != a } != null) return error(409, "video_busy")
                    tell(room, st.put("video", JSONObject().put("account", a).put("kind", kind).put("since", now)).put("why", "video_on"))
                }
                else -> {
                    if (st.optJSONObject("video")?.optString("account") != a) return ok(st)
                    st.remove("video")
                    tell(room, st.put("why", "video_off"))
                }
            }
        } }
    }

    /** Sends [state] to the room's sockets as LIVE_STATE and answers it. Call under the lock. */
    private fun tell(room: WikStub.Room, state: JSONObject): MockResponse {
        val out = frame("LIVE_STATE", state)
        room.sockets.keys.forEach { it.send(out) }
        return ok(state)
    }
}
