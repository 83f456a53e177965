/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): one room socket at /ws of
 * the small in-memory server written from the app's calls, for running and testing the app on
 * this machine. Frames are {"type", "payload"} JSON, as ConnectionModule speaks them: AUTH with a
 * session token gets AUTH_OK carrying the room and its history, or AUTH_FAIL; MSG_SEND stores a
 * post and sends it as MSG_BROADCAST to every socket in the room, the sender's included.
 */
package wikstub

import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/** The server side of one socket; it holds who signed in on it and which room it is in. */
internal class WikStubSocket(private val stub: WikStub) : WebSocketListener() {

    // Set by AUTH; read and written only on this socket's reader thread.
    private var account = ""
    private var label = ""
    private var walletType = ""
    private var room: WikStub.Room? = null

    override fun onMessage(webSocket: WebSocket, text: String) {
        val frame = try {
            JSONObject(text)
        } catch (e: Exception) {
            return
        }
        val type = frame.optString("type", "")
        val payload = frame.optJSONObject("payload") ?: JSONObject()
        when {
            type == "AUTH" -> auth(webSocket, payload)
            // Nothing but AUTH is read before the socket is signed in.
            room == null -> return
            type == "MSG_SEND" -> send(webSocket, payload)
            else -> webSocket.send(frame("MSG_REFUSED", JSONObject().put("op", type).put("error", "not_found")))
        }
    }

    /**
     * Checks the token and opens the room named by room_id or room_slug (the default room
     * without one). A public or personal room takes the account in; a private one only its members.
     */
    private fun auth(ws: WebSocket, p: JSONObject) {
        val now = System.currentTimeMillis()
        val s = stub.signIn.session(p.optString("token", ""), now)
        if (s == null) {
            ws.send(frame("AUTH_FAIL", JSONObject().put("reason", "invalid_token")))
            ws.close(1000, "auth_failed")
            return
        }
        val key = p.optString("room_id", "").ifBlank { p.optString("room_slug", "") }
        val ok = synchronized(stub.lock) {
            val r = if (key.isBlank()) stub.defaultRoom() else stub.roomByKey(key)
            val refusal = when {
                r == null -> "room_not_found"
                r.kind == "private" && s.account !in r.members -> "not_member"
                else -> null
            }
            if (refusal != null) {
                ws.send(frame("AUTH_FAIL", JSONObject().put("reason", refusal)))
                return@synchronized null
            }
            r!!.members.putIfAbsent(s.account, WikStub.ROLE_MEMBER)
            // A second AUTH on one socket moves it to the newly named room.
            room?.sockets?.remove(ws)
            r.sockets.add(ws)
            room = r
            account = s.account
            label = p.optString("device_label", "")
            walletType = p.optString("wallet_type", "")
            val rooms = JSONArray()
            stub.roomsOf(s.account).forEach { rooms.put(stub.roomJson(it, s.account)) }
            JSONObject()
                .put("device_label", label)
                .put("account", s.account)
                .put("user", userOf(s.account))
                .put("room", stub.roomJson(r, s.account))
                .put("room_mode", r.mode)
                .put("rooms", rooms)
                .put("folders", JSONArray())
                .put("history", JSONArray(r.posts))
        }
        if (ok == null) ws.close(1000, "room_refused") else ws.send(frame("AUTH_OK", ok))
    }

    /** Stores a text post and broadcasts it to the room. */
    private fun send(ws: WebSocket, p: JSONObject) {
        val text = p.optString("text", "")
        if (text.isBlank()) {
            ws.send(frame("MSG_REFUSED", JSONObject().put("op", "MSG_SEND").put("error", "missing_text")))
            return
        }
        val r = room ?: return
        synchronized(stub.lock) {
            val now = System.currentTimeMillis()
            val post = JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("text", text)
                .put("sender_label", label)
                .put("sender_user", userOf(account))
                .put("sender_account", account)
                .put("wallet_type", walletType)
                .put("ts", now)
                .put("num", r.posts.size + 1L)
                .put("folder_id", p.optString("folder_id", ""))
                .put("reply_to_id", p.optString("reply_to_id", ""))
                .put("reply_snippet", p.optString("reply_snippet", ""))
                .put("reply_sender_label", p.optString("reply_sender_label", ""))
            r.posts.add(post)
            r.updatedAt = now
            val out = frame("MSG_BROADCAST", post)
            r.sockets.forEach { it.send(out) }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        leave(webSocket)
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = leave(webSocket)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(webSocket)

    private fun leave(ws: WebSocket) {
        synchronized(stub.lock) { room?.sockets?.remove(ws) }
    }

    /** The name shown for an account that chose none: the first five characters of its wallet. */
    private fun userOf(account: String): String = account.take(5)

    private fun frame(type: String, payload: JSONObject): String =
        JSONObject().put("type", type).put("payload", payload).toString()
}
