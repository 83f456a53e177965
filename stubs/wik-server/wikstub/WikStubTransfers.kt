/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): files held for a person.
 * POST /xfer/offer {"to", "name", "size"} opens a transfer from the session's account and answers
 * its "id"; PUT /xfer/<id>/upload takes the sender's bytes, which must be the size offered, and
 * tells the person on their open sockets with a text post from the file-transfer bot carrying an
 * "xfer" notice {"id", "name", "size", "from_name"}. GET /xfer/<id> gives the person the bytes,
 * from a "Range: bytes=N-" on as 206 with its Content-Range, and POST /xfer/<id>/decline drops
 * them. Direct transfers: the room socket's TRANSMIT_OFFER {"to", "name", "size", "mime"} is answered
 * TRANSMIT_OFFERED {"id"} and reaches the person's sockets as TRANSMIT_INCOMING stamped with "id"
 * and "from" (TRANSMIT_END "offline" when they have none); the socket that sends TRANSMIT_ACCEPT
 * is paired with the offering one, and TRANSMIT_SDP, TRANSMIT_ICE and TRANSMIT_END go from one
 * to the other. The sockets say "transmit" is on only once [direct] is set. State lives under
 * WikStub.lock.
 */
package wikstub

import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import wikstub.WikStub.Companion.body
import wikstub.WikStub.Companion.error
import wikstub.WikStub.Companion.frame
import wikstub.WikStub.Companion.ok
import wikstub.WikStub.Companion.userOf

/** Routes WikStub falls through to; [route] answers null for any other. */
internal class WikStubTransfers(private val stub: WikStub) {

    /** One held file: who sends it to whom, its name and size, its bytes once uploaded; [fetched] once given in full. */
    class Held(val id: String, val from: String, val to: String, val name: String, val size: Long) {
        var bytes: ByteArray? = null
        var fetched = false
        var declined = false
    }

    /** The transfers by id. */
    val held = LinkedHashMap<String, Held>()

    /** A direct transfer: the offering socket and account, the person, and the person's socket once it accepts. */
    class Direct(val from: WebSocket, val sender: String, val to: String) {
        var answerer: WebSocket? = null
    }

    /** The direct transfers being signalled, by id. */
    val directs = HashMap<String, Direct>()

    /** Whether AUTH_OK says "transmit" is on; a test sets it. */
    @Volatile var direct = false

    /** Relays the TRANSMIT_* frame [type] that [account] sent on [ws], as the head comment says. */
    fun relay(ws: WebSocket, account: String, type: String, p: JSONObject) {
        val out = JSONObject(p.toString()).put("from", account)
        val targets: List<WebSocket> = synchronized(stub.lock) {
            if (type == "TRANSMIT_OFFER") {
                val id = UUID.randomUUID().toString()
                val d = Direct(ws, account, p.optString("to", "")).also { directs[id] = it }
                ws.send(frame("TRANSMIT_OFFERED", JSONObject().put("id", id).put("to", d.to)))
                out.put("id", id).remove("to")
                val people = stub.socketsOf(d.to)
                if (people.isEmpty()) {
                    directs.remove(id)
                    ws.send(frame("TRANSMIT_END", JSONObject().put("id", id).put("reason", "offline")))
                }
                people.forEach { it.send(frame("TRANSMIT_INCOMING", out)) }
                return
            }
            val id = p.optString("id", "")
            val d = directs[id] ?: return
            if (type == "TRANSMIT_ACCEPT" && account == d.to && d.answerer == null) d.answerer = ws
            if (type == "TRANSMIT_END") directs.remove(id)
            when {
                ws === d.from -> d.answerer?.let { listOf(it) } ?: if (type == "TRANSMIT_END") stub.socketsOf(d.to) else emptyList()
                ws === d.answerer || (account == d.to && type == "TRANSMIT_END") -> listOf(d.from)
                else -> emptyList()
            }
        }
        targets.forEach { it.send(frame(type, out)) }
    }

    /** The answer to [r] when it is one of these routes. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? {
        if (u.pathSegments.firstOrNull() != "xfer") return null
        val id = u.pathSegments.getOrNull(1).orEmpty()
        val tail = u.pathSegments.getOrNull(2)
        return when {
            r.method == "POST" && u.pathSize == 2 && id == "offer" -> stub.withSession(r, now) { s ->
                val b = body(r)
                val to = b.optString("to", "")
                val size = b.optLong("size", -1L)
                if (to.isBlank() || b.optString("name", "").isBlank() || size <= 0) return error(400, "bad_request")
                val h = Held(UUID.randomUUID().toString(), s.account, to, b.getString("name"), size)
                synchronized(stub.lock) { held[h.id] = h }
                ok(JSONObject().put("id", h.id))
            }
            r.method == "PUT" && tail == "upload" -> stub.withSession(r, now) { s ->
                val bytes = r.body.readByteArray()
                synchronized(stub.lock) {
                    val h = held[id]?.takeIf { it.from == s.account } ?: return error(404, "not_found")
                    if (bytes.size.toLong() != h.size) return error(400, "size_mismatch")
                    hold(h, bytes, now)
                }
                ok(JSONObject().put("ok", true))
            }
            r.method == "GET" && u.pathSize == 2 -> stub.withSession(r, now) { s ->
                synchronized(stub.lock) {
                    val h = held[id]?.takeIf { it.to == s.account && !it.declined } ?: return error(404, "not_found")
                    val bytes = h.bytes ?: return error(409, "not_uploaded")
                    val from = r.getHeader("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
                    if (from >= bytes.size) return error(416, "range")
                    h.fetched = true
                    val out = MockResponse().setHeader("Content-Type", "application/octet-stream")
                        .setBody(Buffer().write(bytes, from, bytes.size - from))
                    if (from == 0) out.setResponseCode(200)
                    else out.setResponseCode(206).setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                }
            }
            r.method == "POST" && tail == "decline" -> stub.withSession(r, now) { s ->
                synchronized(stub.lock) {
                    val h = held[id]?.takeIf { it.to == s.account } ?: return error(404, "not_found")
                    h.declined = true
                    h.bytes = null
                }
                ok(JSONObject().put("ok", true))
            }
            else -> null
        }
    }

    /**
     * Keeps [bytes] as [h]'s file and tells its person on every socket they have open, as a post of
     * the file-transfer bot. Call under the lock.
     */
    fun hold(h: Held, bytes: ByteArray, now: Long) {
        h.bytes = bytes
        held[h.id] = h
        val (label, _) = stub.devices[h.from] ?: (userOf(h.from) to "")
        val post = JSONObject().put("id", UUID.randomUUID().toString()).put("ts", now).put("bot", true)
            .put("sender_label", "File transfer").put("sender_account", BOT).put("sender_user", userOf(BOT))
            .put("text", "${h.name} from $label")
            .put("xfer", JSONObject().put("id", h.id).put("name", h.name).put("size", h.size).put("from_name", label))
        stub.socketsOf(h.to).forEach { it.send(frame("MSG_BROADCAST", post)) }
    }

    companion object {
        /** The file-transfer bot's account, whose posts carry the notices. */
        const val BOT = "3WfbYYS46bpgskutV5oSZbwCxwL2BHqtc3WasRWHHjz2"
    }
}
