/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): calls and push. The room
 * socket relays CALL_* frames (CALL_OFFER, CALL_RINGING, CALL_ANSWER, CALL_ICE, CALL_BUSY,
 * CALL_END) to every socket of the account the frame names "to", stamped with "from"; an offer to
 * an account with no socket open is answered CALL_END "offline". GET /calls/turn gives one TURN
 * entry with time-limited REST credentials (expiry:account, HMAC-SHA1 of a per-server secret).
 * POST and DELETE /push/token keep and drop the push tokens by account. All state is guarded by
 * WikStub.lock.
 */
package wikstub

import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import wikstub.WikStub.Companion.body
import wikstub.WikStub.Companion.error
import wikstub.WikStub.Companion.frame
import wikstub.WikStub.Companion.ok

/** The call relay and the call and push routes. */
internal class WikStubCalls(private val stub: WikStub) {

    /** Account to its push tokens with the app code each was registered with. */
    val pushTokens = HashMap<String, HashMap<String, Int>>()
    /** The CALL_* frames relayed, oldest first, as (type, payload as sent on). */
    val relayed = ArrayList<Pair<String, JSONObject>>()
    private val turnSecret = UUID.randomUUID().toString()

    /** Relays a CALL_* frame [type] that [from] sent on [ws] to the sockets of its "to". */
    fun relay(ws: WebSocket, from: String, type: String, p: JSONObject) {
        val to = p.optString("to", "")
        val out = JSONObject(p.toString()).put("from", from)
        out.remove("to")
        val targets = synchronized(stub.lock) {
            relayed += type to out
            stub.rooms.values.flatMap { r -> r.sockets.filter { it.value == to }.keys }.distinct()
        }
        if (targets.isEmpty()) {
            if (type == "CALL_OFFER") ws.send(frame("CALL_END", JSONObject().put("call_id", p.optString("call_id", ""))
                .put("from", to).put("reason", "offline")))
            return
        }
        targets.forEach { it.send(frame(type, out)) }
    }

    /** The answer to [r] when it is one of these routes. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? = when {
        r.method == "GET" && u.encodedPath == "/calls/turn" -> stub.withSession(r, now) { s -> turn(s.account, r, now) }
        r.method == "POST" && u.encodedPath == "/push/token" -> stub.withSession(r, now) { s ->
            val b = body(r)
            val token = b.optString("token", "")
            if (token.isBlank()) return error(400, "missing_token")
            synchronized(stub.lock) { pushTokens.getOrPut(s.account) { HashMap() }[token] = b.optInt("app_code", 0) }
            ok(JSONObject().put("ok", true))
        }
        r.method == "DELETE" && u.encodedPath == "/push/token" -> stub.withSession(r, now) { s ->
            val token = body(r).optString("token", "")
            val gone = synchronized(stub.lock) { pushTokens[s.account]?.remove(token) != null }
            ok(JSONObject().put("ok", true).put("removed", gone))
        }
        else -> null
    }

    // One TURN entry on this host, its credentials good for an hour.
    private fun turn(account: String, r: RecordedRequest, now: Long): MockResponse {
        val user = "${now / 1000 + 3600}:$account"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(turnSecret.toByteArray(), "HmacSHA1")) }
        val credential = Base64.getEncoder().encodeToString(mac.doFinal(user.toByteArray()))
        val host = stub.hostOf(r.getHeader("Host").orEmpty())
        return ok(JSONObject().put("stun_ok", true).put("ice_servers", JSONArray().put(JSONObject()
            .put("urls", JSONArray().put("turn:$host:3478?transport=udp").put("turn:$host:3478?transport=tcp"))
            .put("username", user).put("credential", credential))))
    }
}
