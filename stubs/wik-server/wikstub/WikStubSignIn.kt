/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): the wallet sign-in part of
 * a small in-memory server written from the app's calls, for running and testing the app on this
 * machine (its rooms, posts and files are served by WikStub and WikStubSocket). A wallet asks for
 * a nonce, signs the sign-in text that names this server and the nonce, and trades the signature
 * for a session token. Nonces are single-use and short-lived; the signature is checked as Ed25519
 * (BouncyCastle) against the wallet's base58 public key.
 */
package wikstub

import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** Nonces handed out and the sessions they were traded for. Every member locks [lock]. */
internal class WikStubSignIn {

    /** One nonce: for whom, whether that wallet was new when it asked, and until when it holds. */
    private class Pending(val wallet: String, val isNewUser: Boolean, val expiresAt: Long)

    /** A session token's holder and end. */
    class Session(val account: String, val wallet: String, val expiresAt: Long)

    private val lock = Any()
    private val random = SecureRandom()
    private val pending = HashMap<String, Pending>()
    private val sessions = HashMap<String, Session>()

    /** A fresh nonce for [wallet]; [isNewUser] is kept with it so the signed text can be rebuilt. */
    fun nonceFor(wallet: String, isNewUser: Boolean, now: Long): String = synchronized(lock) {
        // Expired nonces are swept on each issue so the map cannot grow without bound.
        pending.values.removeAll { it.expiresAt <= now }
        val nonce = hex(32)
        pending[nonce] = Pending(wallet, isNewUser, now + NONCE_TTL_MS)
        nonce
    }

    /**
     * Checks [signature] over the sign-in text for [host] and [nonce] with [wallet]'s key.
     * The nonce is spent whatever the outcome, so a signature can never be tried twice. Returns
     * null when accepted, else the error word to answer with.
     */
    fun verify(host: String, wallet: String, nonce: String, signature: ByteArray, now: Long): Refusal? {
        val p = synchronized(lock) { pending.remove(nonce) } ?: return Refusal.NONCE
        if (p.expiresAt <= now) return Refusal.NONCE
        // A nonce asked for by one wallet cannot sign another in.
        if (p.wallet != wallet) return Refusal.SIGNATURE
        val key = Base58.decode(wallet)?.takeIf { it.size == 32 } ?: return Refusal.WALLET
        val message = message(host, nonce, p.isNewUser).toByteArray(Charsets.UTF_8)
        val signer = Ed25519Signer()
        signer.init(false, Ed25519PublicKeyParameters(key, 0))
        signer.update(message, 0, message.size)
        return if (signature.size == 64 && signer.verifySignature(signature)) null else Refusal.SIGNATURE
    }

    /** Opens a session for [account] through [wallet]; the token is 64 hex characters. */
    fun open(account: String, wallet: String, now: Long): Pair<String, Session> = synchronized(lock) {
        sessions.values.removeAll { it.expiresAt <= now }
        val token = hex(32)
        val s = Session(account, wallet, now + SESSION_TTL_MS)
        sessions[token] = s
        token to s
    }

    /** The live session of [token], or null when it is unknown or over. */
    fun session(token: String, now: Long): Session? = synchronized(lock) {
        sessions[token]?.takeIf { it.expiresAt > now }
    }

    /** Ends [token]'s session, as the server does for one revoked elsewhere: it is refused from then on. */
    fun end(token: String) = synchronized(lock) { sessions.remove(token) }

    private fun hex(bytes: Int): String {
        val b = ByteArray(bytes)
        random.nextBytes(b)
        return b.joinToString("") { "%02x".format(it) }
    }

    /** Why a verify was refused, with the HTTP status and error word the app is answered with. */
    enum class Refusal(val status: Int, val error: String) {
        NONCE(401, "expired"),
        SIGNATURE(401, "invalid_signature"),
        WALLET(400, "invalid_wallet"),
    }

    companion object {
        /** A nonce must be signed within five minutes. */
        const val NONCE_TTL_MS = 5L * 60 * 1000

        /** A session lasts 30 days, as the app's own nearby room server grants its host. */
        const val SESSION_TTL_MS = 30L * 24 * 60 * 60 * 1000

        /**
         * The exact text the wallet signs, as the app's AuthModule.signInMessageFor writes it: a
         * first line saying whether the signature creates the account, the server's host (without
         * port) so a signature for one server is worthless at another, and the nonce.
         */
        fun message(host: String, nonce: String, isNewUser: Boolean): String =
            (if (isNewUser) "Create a Wik account\n" else "Sign in to Wik\n") +
                "Server: $host\n" +
                "Nonce: $nonce"
    }
}

/** Bitcoin-alphabet base58, as Solana writes public keys and signatures. */
internal object Base58 {
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    /** The bytes of [s], or null when it holds a character outside the alphabet. */
    fun decode(s: String): ByteArray? {
        var n = java.math.BigInteger.ZERO
        for (c in s) {
            val d = ALPHABET.indexOf(c)
            if (d < 0) return null
            n = n.multiply(java.math.BigInteger.valueOf(58)).add(java.math.BigInteger.valueOf(d.toLong()))
        }
        // BigInteger adds a sign byte or drops leading zeros; each leading '1' stands for a zero byte.
        val body = n.toByteArray().dropWhile { it == 0.toByte() }
        val zeros = s.takeWhile { it == '1' }.length
        return ByteArray(zeros) + body.toByteArray()
    }

    /** [bytes] in base58, each leading zero byte as a '1'. */
    fun encode(bytes: ByteArray): String {
        var n = java.math.BigInteger(1, bytes)
        val out = StringBuilder()
        val base = java.math.BigInteger.valueOf(58)
        while (n.signum() > 0) {
            val (q, d) = n.divideAndRemainder(base)
            out.append(ALPHABET[d.toInt()])
            n = q
        }
        repeat(bytes.takeWhile { it == 0.toByte() }.size) { out.append('1') }
        return out.reverse().toString()
    }
}
