/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): the badges a server gives.
 * Each account's badges, which a test gives, are listed while unseen by GET /score/users/me
 * (WikStubWall) and marked seen by POST /score/seen {"badges": [ids]}. State lives under
 * WikStub.lock.
 */
package wikstub

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import wikstub.WikStub.Companion.body
import wikstub.WikStub.Companion.ok

/** Routes WikStub falls through to; [route] answers null for any other. */
internal class WikStubLooks(private val stub: WikStub) {

    /** Account to the badges given it here ({"id", "name", "rarity", "icon", ...}); a test fills it. */
    val badges = HashMap<String, ArrayList<JSONObject>>()

    /** Account to the ids of the badges it has seen. */
    val seen = HashMap<String, HashSet<String>>()

    /** The answer to [r] when it is one of these routes. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? = when {
        r.method == "POST" && u.encodedPath == "/score/seen" -> stub.withSession(r, now) { s ->
            val ids = body(r).optJSONArray("badges") ?: JSONArray()
            synchronized(stub.lock) {
                val mine = seen.getOrPut(s.account) { HashSet() }
                for (i in 0 until ids.length()) mine.add(ids.optString(i))
            }
            ok(JSONObject().put("ok", true))
        }
        else -> null
    }

    /** [account]'s badges it has not seen yet. Call under the lock. */
    fun unseen(account: String): JSONArray =
        JSONArray(badges[account].orEmpty().filter { it.optString("id") !in seen[account].orEmpty() })
}
