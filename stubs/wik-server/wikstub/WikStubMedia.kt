/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): a room's anthem beside
 * WikStub's files. GET /rooms/{key}/anthem gives the sound (audio/mp4) with its version as ETag,
 * 304 when If-None-Match names it and 404 {"error":"no_anthem"} without one; POST (multipart
 * "file", the room's founder or a host admin) stores a new version and DELETE removes it, both
 * answering {"anthem": {"version", "size"}}.
 */
package wikstub

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import wikstub.WikStub.Companion.error
import wikstub.WikStub.Companion.fileOf
import wikstub.WikStub.Companion.ok

/** Routes WikStub falls through to; [route] answers null for any other. */
internal class WikStubMedia(private val stub: WikStub) {

    /** One room's anthem: its [version] and [bytes]. */
    class Anthem(val version: Int, val bytes: ByteArray)

    /** Room id to its anthem. */
    val anthems = HashMap<String, Anthem>()

    /** The last version given per room id, so a new anthem never reuses a removed one's. */
    private val versions = HashMap<String, Int>()

    /** The answer to [r] when it is one of these routes. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? {
        if (u.pathSize != 3 || u.pathSegments[0] != "rooms" || u.pathSegments[2] != "anthem") return null
        return stub.withSession(r, now) { s ->
            val room = synchronized(stub.lock) { stub.roomByKey(u.pathSegments[1]) } ?: return@withSession error(404, "room_not_found")
            when (r.method) {
                "GET" -> get(room.id, r.getHeader("If-None-Match"))
                "POST", "DELETE" -> {
                    if (room.members[s.account] != WikStub.ROLE_FOUNDER && s.account !in stub.admins) error(403, "not_allowed")
                    else if (r.method == "POST") put(room.id, fileOf(r))
                    else remove(room.id)
                }
                else -> error(405, "method_not_allowed")
            }
        }
    }

    /** The anthem of room [id]; 304 when [held] names its version. */
    private fun get(id: String, held: String?): MockResponse = synchronized(stub.lock) {
        val a = anthems[id] ?: return error(404, "no_anthem")
        if (held == "\"${a.version}\"") return MockResponse().setResponseCode(304)
        MockResponse().setResponseCode(200).setHeader("Content-Type", "audio/mp4")
            .setHeader("ETag", "\"${a.version}\"").setBody(Buffer().write(a.bytes))
    }

    /** Stores [bytes] as room [id]'s anthem under a new version. */
    private fun put(id: String, bytes: ByteArray?): MockResponse {
        if (bytes == null || bytes.isEmpty()) return error(400, "no_file")
        if (bytes.size > 1_048_576) return error(413, "anthem_too_big")
        return synchronized(stub.lock) {
            val v = (versions[id] ?: 0) + 1
            versions[id] = v
            anthems[id] = Anthem(v, bytes)
            ok(JSONObject().put("anthem", JSONObject().put("version", v).put("size", bytes.size)))
        }
    }

    /** Removes room [id]'s anthem. */
    private fun remove(id: String): MockResponse = synchronized(stub.lock) {
        val a = anthems.remove(id) ?: return error(404, "no_anthem")
        ok(JSONObject().put("anthem", JSONObject().put("version", a.version).put("size", 0)))
    }
}
