/*
 * The wallet sign-in of a phone that hosts a Nearby room, served on the room's own port as on any
 * Wik server: a guest asks POST /auth/nonce for a nonce, has its wallet sign the sign-in text that
 * names this server and the nonce, and trades the Ed25519 signature at POST /auth/verify for a
 * session NearbyStore mints, the one its room socket's AUTH then carries. A nonce is spent by its
 * first verify. Each address is held to NearbyParity's rates; the nonces and address buckets kept
 * are bounded. PostDraft lets the room's Java-WebSocket server read these plain HTTP requests
 * beside the socket's own upgrade.
 */
package xyz.elmetor.wik

import java.nio.ByteBuffer
import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.java_websocket.drafts.Draft
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.enums.CloseHandshakeType
import org.java_websocket.enums.HandshakeState
import org.java_websocket.exceptions.IncompleteHandshakeException
import org.java_websocket.exceptions.InvalidHandshakeException
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.HandshakeImpl1Client
import org.java_websocket.handshake.HandshakeImpl1Server
import org.java_websocket.handshake.Handshakedata
import org.java_websocket.handshake.ServerHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.json.JSONObject

/** Nonces handed out and the per-address allowances; [store] mints the sessions. */
internal class NearbySignIn(private val store: NearbyStore) {

    /** An HTTP answer: its status and JSON body. */
    class Answer(val status: Int, val body: JSONObject)

    private class Pending(val wallet: String, val expiresAt: Long)

    /** An address's allowance: [tokens] left, as of [at]. */
    private class Bucket(var tokens: Double, var at: Long)

    // Every map is read and written under lock.
    private val lock = Any()
    private val nonces = bounded<Pending>(NearbyParity.NONCE_MAX)
    private val nonceBuckets = bounded<Bucket>(NearbyParity.AUTH_BUCKETS_MAX)
    private val verifyBuckets = bounded<Bucket>(NearbyParity.AUTH_BUCKETS_MAX)
    private val random = SecureRandom()

    /** Answers a POST to [path] with [body] from [address], reached at [host] (the host of this server's own address on that connection). */
    fun answer(path: String, body: JSONObject, address: String, host: String, now: Long): Answer = when (path) {
        "/auth/nonce" ->
            if (!take(nonceBuckets, address, NearbyParity.AUTH_NONCE_IP_PER_MIN, NearbyParity.AUTH_NONCE_IP_CAPACITY, now)) {
                refuse(429, "rate_limited")
            } else nonce(body.optString("wallet", ""), now)
        "/auth/verify" ->
            if (!take(verifyBuckets, address, NearbyParity.AUTH_VERIFY_IP_PER_MIN, NearbyParity.AUTH_VERIFY_IP_CAPACITY, now)) {
                refuse(429, "rate_limited")
            } else verify(body, host, now)
        else -> refuse(404, "not_found")
    }

    private fun nonce(wallet: String, now: Long): Answer {
        if (keyOf(wallet) == null) return refuse(400, "invalid_wallet")
        val nonce = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        synchronized(lock) {
            nonces.values.removeAll { it.expiresAt <= now }
            nonces[nonce] = Pending(wallet, now + NONCE_TTL_MS)
        }
        // This phone makes no accounts: every wallet signs the plain sign-in text.
        return Answer(200, JSONObject().put("nonce", nonce).put("new_user", false))
    }

    /** Checks the signature over the sign-in text for [host] and the nonce; the nonce is spent whatever the outcome. */
    private fun verify(b: JSONObject, host: String, now: Long): Answer {
        val wallet = b.optString("wallet", "")
        val nonce = b.optString("nonce", "")
        val signature = try { Base58.decode(b.optString("signature", "")) } catch (e: IllegalArgumentException) { ByteArray(0) }
        val p = synchronized(lock) { nonces.remove(nonce) }
        if (p == null || p.expiresAt <= now) return refuse(401, "expired")
        val key = keyOf(wallet)
        // A nonce asked for by one wallet signs no other in.
        if (key == null || p.wallet != wallet || signature.size != 64) return refuse(401, "invalid_signature")
        // The text AuthModule.signInMessageFor has the wallet sign for this server.
        val text = "Sign in to Wik\nServer: $host\nNonce: $nonce".toByteArray(Charsets.UTF_8)
        val signer = Ed25519Signer()
        signer.init(false, Ed25519PublicKeyParameters(key, 0))
        signer.update(text, 0, text.size)
        if (!signer.verifySignature(signature)) return refuse(401, "invalid_signature")
        val token = store.mintSession(wallet, now + SESSION_MS)
        return Answer(200, JSONObject().put("token", token).put("token_expires_in", SESSION_MS / 1000).put("account", wallet))
    }

    /** Takes one request from [address]'s allowance, refilled at [perMin] a minute up to [capacity]. */
    private fun take(buckets: LinkedHashMap<String, Bucket>, address: String, perMin: Int, capacity: Int, now: Long): Boolean =
        synchronized(lock) {
            val b = buckets.getOrPut(address) { Bucket(capacity.toDouble(), now) }
            b.tokens = minOf(capacity.toDouble(), b.tokens + (now - b.at) * perMin / 60_000.0)
            b.at = now
            (b.tokens >= 1).also { if (it) b.tokens -= 1 }
        }

    /** The 32-byte public key a base58 [wallet] names, or null. */
    private fun keyOf(wallet: String): ByteArray? =
        if (!NearbyParity.WALLET_RE.matches(wallet)) null else Base58.decode(wallet).takeIf { it.size == 32 }

    private fun refuse(status: Int, error: String) = Answer(status, JSONObject().put("error", error))

    companion object {
        /** A nonce must be signed within five minutes. */
        const val NONCE_TTL_MS = 5L * 60 * 1000

        /** A guest's session lasts 30 days, as the host's own does. */
        const val SESSION_MS = 30L * 24 * 60 * 60 * 1000

        /** A map that forgets its least recently used entry past [max]. */
        private fun <V> bounded(max: Int) = object : LinkedHashMap<String, V>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, V>?) = size > max
        }
    }
}

/**
 * A plain HTTP POST on the room's port, read whole (its body at most WS_PRE_AUTH_MAX_BYTES) and
 * answered in the handshake's place with the HandshakeImpl1Server [response] makes; it frames
 * nothing and closes without a closing handshake.
 */
internal class PostDraft : Draft_6455() {
    override fun copyInstance(): Draft = PostDraft()
    override fun getCloseHandshakeType() = CloseHandshakeType.NONE
    override fun acceptHandshakeAsServer(handshakedata: ClientHandshake) = HandshakeState.MATCHED
    override fun postProcessHandshakeResponseAsServer(request: ClientHandshake, response: ServerHandshakeBuilder) = response

    override fun translateHandshake(buf: ByteBuffer): Handshakedata {
        val head = (readStringLine(buf) ?: throw IncompleteHandshakeException()).split(" ")
        if (head.size != 3 || head[0] != "POST") throw InvalidHandshakeException("not a post")
        val request = HandshakeImpl1Client().apply { resourceDescriptor = head[1] }
        while (true) {
            val line = readStringLine(buf) ?: throw IncompleteHandshakeException()
            if (line.isEmpty()) break
            val field = line.split(":", limit = 2)
            if (field.size == 2) request.put(field[0].trim(), field[1].trim())
        }
        val size = request.getFieldValue("Content-Length").toIntOrNull() ?: 0
        if (size !in 0..NearbyParity.WS_PRE_AUTH_MAX_BYTES) throw InvalidHandshakeException("too_big")
        if (buf.remaining() < size) throw IncompleteHandshakeException()
        request.content = ByteArray(size).also { buf.get(it) }
        return request
    }

    override fun createHandshake(handshakedata: Handshakedata, withcontent: Boolean): List<ByteBuffer> {
        val answer = handshakedata as ServerHandshake
        val head = StringBuilder("HTTP/1.1 ${answer.httpStatus} ${answer.httpStatusMessage}\r\n")
        handshakedata.iterateHttpFields().forEach { head.append(it).append(": ").append(handshakedata.getFieldValue(it)).append("\r\n") }
        return listOf(ByteBuffer.wrap(head.append("\r\n").toString().toByteArray(Charsets.US_ASCII) + answer.content))
    }

    companion object {
        /** The HTTP answer for [a]: its status and JSON body, and the connection closed after it. */
        fun response(a: NearbySignIn.Answer): ServerHandshakeBuilder = HandshakeImpl1Server().apply {
            val body = a.body.toString().toByteArray(Charsets.UTF_8)
            httpStatus = a.status.toShort()
            httpStatusMessage = if (a.status == 200) "OK" else "Refused"
            put("Content-Type", "application/json")
            put("Content-Length", body.size.toString())
            put("Connection", "close")
            content = body
        }
    }
}
