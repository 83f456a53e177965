/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): desktop pairing of the
 * small in-memory server written from the app's calls. A desktop browser's pair ([pair]: an id,
 * the six-letter code its page shows, the browser's label and a nonce) is previewed by the phone
 * (POST /auth/pair/preview names this server's own host, the browser and the nonce), then either
 * completed with the wallet's Ed25519 signature of the pair message over the typed code (POST
 * /auth/pair/complete, after which the browser is signed in as that wallet) or denied (POST
 * /auth/pair/deny). All state is guarded by WikStub.lock.
 */
package wikstub

import java.security.SecureRandom
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import wikstub.WikStub.Companion.body
import wikstub.WikStub.Companion.error
import wikstub.WikStub.Companion.ok

/** Routes WikStub falls through to; [route] answers null for any other. */
internal class WikStubAccounts(private val stub: WikStub) {

    /** One desktop browser's pair; [wallet] is the wallet it was signed in as, once completed. */
    class Pair(val browser: String, val code: String, val nonce: String) {
        var wallet = ""
        var denied = false
    }

    /** Pair id to its pair. */
    internal val pairs = HashMap<String, Pair>()
    private val random = SecureRandom()

    /** The answer to [r] when it is one of these routes; the pair id is the caller's proof. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? {
        if (r.method != "POST" || !u.encodedPath.startsWith("/auth/pair/")) return null
        val b = body(r)
        return synchronized(stub.lock) {
            val p = pairs[b.optString("id", "")]?.takeIf { it.wallet.isEmpty() && !it.denied }
                ?: return error(410, "gone")
            when (u.encodedPath) {
                "/auth/pair/preview" -> ok(JSONObject().put("host", stub.url.substringAfter("://"))
                    .put("browser", p.browser).put("nonce", p.nonce))
                "/auth/pair/deny" -> { p.denied = true; ok(JSONObject().put("ok", true)) }
                "/auth/pair/complete" -> complete(b.optString("id"), p, b)
                else -> null
            }
        }
    }

    /** Signs the browser in as the body's wallet when it signed the pair message over the right code. */
    private fun complete(id: String, p: Pair, b: JSONObject): MockResponse {
        if (b.optString("code", "") != p.code) return error(403, "refused")
        val wallet = b.optString("wallet", "")
        val key = Base58.decode(wallet)?.takeIf { it.size == 32 } ?: return error(400, "invalid_wallet")
        val message = ("Pair a device to Wik\nServer: ${stub.url.substringAfter("://")}\n" +
            "This signs in ${p.browser} to this account\nPair: $id\nCode: ${p.code}\nNonce: ${p.nonce}").toByteArray()
        val sig = Base58.decode(b.optString("signature", "")) ?: return error(400, "invalid_signature")
        val signer = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(key, 0)); update(message, 0, message.size) }
        if (sig.size != 64 || !signer.verifySignature(sig)) return error(401, "invalid_signature")
        p.wallet = wallet
        return ok(JSONObject().put("ok", true))
    }

    /**
     * A desktop browser labelled [browser] opens a pair here, as its pair page does, under the [id]
     * its page's link names or a new one; returns its id.
     */
    fun pair(browser: String, id: String? = null): String = synchronized(stub.lock) {
        fun hex(n: Int) = ByteArray(n).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        (id ?: hex(16)).also { pairs[it] = Pair(browser, code, hex(32)) }
    }
}
