/*
 * The room server on a phone that hosts a Nearby room: one WebSocket on the room's port, spoken
 * with the same {type, payload} frames as the app's servers. AUTH carries a session NearbyStore
 * minted; the room's members get AUTH_OK with the room and its history, anyone else waits with
 * NEARBY_WAITING while the host is asked (onJoinRequest), and decide() lets them in or turns them
 * away. MSG_SEND is stored and broadcast to the room as MSG_BROADCAST; the room hears
 * PRESENCE_UPDATE as sockets come and go. Sizes and counts are bounded by NearbyParity. The same
 * port serves the wallet sign-in that mints those sessions (NearbySignIn).
 */
package xyz.elmetor.wik

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves [room] from this phone. [onJoinRequest] hears a wallet and its label knocking,
 * [onWithdraw] a knocker whose last waiting socket went away.
 */
class NearbyServer(
    context: Context,
    private val store: NearbyStore,
    private val room: NearbyStore.Room,
    private val onJoinRequest: (String, String) -> Unit,
    private val onWithdraw: (String) -> Unit,
) {

    /** Who signed in on one socket, and whether they are in the room or still waiting. */
    private class Peer(val wallet: String, val label: String, val walletType: String, var inRoom: Boolean)

    // Signed-in sockets; read and written only under lock.
    private val lock = Any()
    private val peers = HashMap<WebSocket, Peer>()
    private var server: WebSocketServer? = null
    private val signIn = NearbySignIn(store)
    private val main = Handler(Looper.getMainLooper())

    /** Binds the room's port on every interface; throws when it cannot. */
    fun open() {
        val started = CountDownLatch(1)
        var failure: Exception? = null
        val s = object : WebSocketServer(
            InetSocketAddress(room.port),
            listOf(Draft_6455(emptyList(), NearbyParity.WS_MAX_PAYLOAD_BYTES), PostDraft()),
        ) {
            override fun onStart() = started.countDown()
            // A plain POST (the sign-in routes) is answered in the handshake's place.
            override fun onWebsocketHandshakeReceivedAsServer(conn: WebSocket, draft: Draft, request: ClientHandshake): ServerHandshakeBuilder {
                if (draft !is PostDraft) return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
                val body = try { JSONObject(String(request.content ?: ByteArray(0), Charsets.UTF_8)) } catch (e: Exception) { JSONObject() }
                return PostDraft.response(signIn.answer(request.resourceDescriptor.substringBefore('?'), body,
                    conn.remoteSocketAddress.address.hostAddress.orEmpty(),
                    RoomRegistry.hostOf(NearbyDirect.urlFor(conn.localSocketAddress.address.hostAddress.orEmpty(), room.port)),
                    System.currentTimeMillis()))
            }
            // A socket that has not signed in by WS_AUTH_TIMEOUT_MS is closed; an answered POST at once.
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
                if (conn.getDraft() is PostDraft) return conn.close()
                main.postDelayed({ if (synchronized(lock) { conn !in peers }) conn.close(1008, "auth_timeout") },
                    NearbyParity.WS_AUTH_TIMEOUT_MS)
            }
            override fun onMessage(conn: WebSocket, message: String) = onFrame(conn, message)
            override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = leave(conn)
            override fun onError(conn: WebSocket?, ex: Exception) {
                // Without a socket the error is the server's own, such as a port in use.
                if (conn == null) { failure = ex; started.countDown() }
            }
        }
        s.isReuseAddr = true
        server = s
        s.start()
        if (!started.await(5, TimeUnit.SECONDS)) throw IOException("port ${room.port} did not open")
        failure?.let { throw it }
    }

    /** Closes every socket and the port. */
    fun close() {
        try { server?.stop(1000) } catch (_: Exception) { }
        server = null
        synchronized(lock) { peers.clear() }
    }

    /** Lets every waiting socket of [wallet] into the room, or turns them away. */
    fun decide(wallet: String, allow: Boolean) {
        if (allow) store.addMember(room.id, wallet, NearbyStore.ROLE_MEMBER)
        synchronized(lock) {
            peers.filter { (_, p) -> p.wallet == wallet && !p.inRoom }.forEach { (conn, _) ->
                if (allow) admit(conn) else {
                    peers.remove(conn)
                    send(conn, "AUTH_FAIL", JSONObject().put("reason", "not_member"))
                    conn.close(1000, "refused")
                }
            }
        }
    }

    /** Marks the room as moved to [where] and tells everyone in it. */
    fun announceMove(where: JSONObject) {
        store.markMoved(room.id, where)
        synchronized(lock) { peers.forEach { (conn, p) -> if (p.inRoom) send(conn, "ROOM_MOVED", where) } }
    }

    private fun onFrame(conn: WebSocket, text: String) {
        val frame = try { JSONObject(text) } catch (e: Exception) { return }
        val payload = frame.optJSONObject("payload") ?: JSONObject()
        synchronized(lock) {
            val peer = peers[conn]
            when {
                // Before AUTH only small frames are read, and nothing but AUTH.
                peer == null && text.length > NearbyParity.WS_PRE_AUTH_MAX_BYTES -> conn.close(1009, "too_big")
                frame.optString("type") == "AUTH" -> auth(conn, payload)
                peer == null || !peer.inRoom -> return
                frame.optString("type") == "MSG_SEND" -> post(conn, peer, payload)
                else -> send(conn, "MSG_REFUSED", JSONObject().put("op", frame.optString("type")).put("error", "not_found"))
            }
        }
    }

    /** Signs the socket in by its session; members enter, others wait for the host. Under lock. */
    private fun auth(conn: WebSocket, p: JSONObject) {
        val wallet = store.walletForToken(p.optString("token", ""))
        if (wallet == null) {
            send(conn, "AUTH_FAIL", JSONObject().put("reason", "invalid_token"))
            conn.close(1000, "auth_failed")
            return
        }
        val peer = Peer(
            wallet,
            p.optString("device_label", "").take(NearbyParity.LABEL_MAX),
            p.optString("wallet_type", ""),
            false,
        )
        if (store.roleOf(room.id, wallet) != null) {
            peers[conn] = peer
            admit(conn)
            return
        }
        val waiting = peers.values.filter { !it.inRoom }
        if (waiting.count { it.wallet == wallet } >= NearbyParity.WAITING_SOCKETS_PER_WALLET_MAX ||
            (waiting.none { it.wallet == wallet } && waiting.map { it.wallet }.toSet().size >= NearbyParity.WAITING_MAX)) {
            send(conn, "AUTH_FAIL", JSONObject().put("reason", "room_full"))
            conn.close(1000, "room_full")
            return
        }
        peers[conn] = peer
        send(conn, "NEARBY_WAITING", JSONObject().put("room_name", room.name))
        onJoinRequest(wallet, peer.label)
    }

    /** Takes a signed-in socket into the room: AUTH_OK with the history, then presence. Under lock. */
    private fun admit(conn: WebSocket) {
        val peer = peers[conn] ?: return
        peer.inRoom = true
        val role = store.roleOf(room.id, peer.wallet).orEmpty()
        val descriptor = JSONObject().put("id", room.id).put("name", room.name).put("icon", room.icon)
            .put("kind", "private").put("mode", "shared").put("role", role).put("founder", room.hostWallet)
        send(conn, "AUTH_OK", JSONObject()
            .put("device_label", peer.label)
            .put("account", peer.wallet)
            .put("user", store.userLabel(peer.wallet))
            .put("room", descriptor)
            .put("room_mode", "shared")
            .put("history", store.history(room.id, peer.wallet))
            .put("presence", devices()))
        presence()
    }

    /** Stores a text post and sends it to everyone in the room. Under lock. */
    private fun post(conn: WebSocket, peer: Peer, p: JSONObject) {
        val text = p.optString("text", "")
        val replyTo = p.optString("reply_to_id", "").takeIf {
            it.length <= NearbyParity.REPLY_ID_MAX && NearbyParity.REPLY_ID_RE.matches(it)
        }
        val error = when {
            text.isBlank() -> "missing_text"
            text.toByteArray(Charsets.UTF_8).size > NearbyParity.POST_TEXT_MAX_BYTES -> "too_large"
            else -> null
        }
        if (error != null) {
            send(conn, "MSG_REFUSED", JSONObject().put("op", "MSG_SEND").put("error", error))
            return
        }
        val id = UUID.randomUUID().toString()
        val ts = System.currentTimeMillis()
        val snippet = p.optString("reply_snippet", "").take(NearbyParity.REPLY_SNIPPET_MAX).takeIf { replyTo != null }
        val replyLabel = p.optString("reply_sender_label", "").take(NearbyParity.DISPLAY_NAME_MAX).takeIf { replyTo != null }
        try {
            store.insertMessage(id, room.id, peer.wallet, peer.label, peer.walletType, text, ts, replyTo, snippet, replyLabel)
        } catch (e: NearbyStore.RoomFrozen) {
            send(conn, "MSG_REFUSED", JSONObject().put("op", "MSG_SEND").put("error", "room_moving"))
            return
        }
        val out = JSONObject().put("id", id).put("text", text).put("sender_label", peer.label)
            .put("sender_account", peer.wallet).put("sender_user", store.userLabel(peer.wallet))
            .put("wallet_type", peer.walletType).put("ts", ts).put("folder_id", "")
            .put("reply_to_id", replyTo.orEmpty()).put("reply_snippet", snippet.orEmpty())
            .put("reply_sender_label", replyLabel.orEmpty())
        peers.forEach { (c, q) -> if (q.inRoom) send(c, "MSG_BROADCAST", out) }
    }

    private fun leave(conn: WebSocket) {
        val gone = synchronized(lock) {
            val p = peers.remove(conn) ?: return
            if (p.inRoom) { presence(); null }
            // A knocker with no waiting socket left can no longer be let in.
            else p.wallet.takeIf { w -> peers.values.none { it.wallet == w && !it.inRoom } }
        }
        gone?.let(onWithdraw)
    }

    /** One device per socket in the room. Under lock. */
    private fun devices(): JSONArray = JSONArray(peers.values.filter { it.inRoom }.map {
        JSONObject().put("label", it.label).put("user", store.userLabel(it.wallet)).put("account", it.wallet)
            .put("wallet_type", it.walletType).put("online", true)
    })

    /** Tells the room who is in it now. Under lock. */
    private fun presence() {
        val d = JSONObject().put("devices", devices())
        peers.forEach { (c, p) -> if (p.inRoom) send(c, "PRESENCE_UPDATE", d) }
    }

    private fun send(conn: WebSocket, type: String, payload: JSONObject) {
        try { conn.send(JSONObject().put("type", type).put("payload", payload).toString()) } catch (_: Exception) { }
    }
}
