/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): the Wik accounts of the
 * account hub, in the small in-memory server written from the app's calls. GET /auth/account/caps
 * says accounts are offered. An account is made in two steps: create/begin reserves a name for a
 * hold (a challenge and a passkey user handle), create/finish takes the passkey registration on
 * that challenge (its P-256 key read from the response's publicKey) and the account key's Ed25519
 * signature over the setup text, and stores the account {name, address, passkeys}. login/begin
 * and /finish sign in with a passkey assertion (ES256 over authenticatorData and the client data
 * hash, the account found by the user handle); recover/begin and /finish with the account key's
 * signature over the recovery text; import/begin and /finish bring a wallet that has signed in
 * here into an account of its own, adding its first passkey. Every sign-in opens a session of
 * WikStubSignIn for the account's address. All state is guarded by WikStub.lock.
 */
package wikstub

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject
import wikstub.WikStub.Companion.body
import wikstub.WikStub.Companion.error
import wikstub.WikStub.Companion.ok

/** Routes WikStub falls through to; [route] answers null for any other. */
internal class WikStubAccount(private val stub: WikStub) {

    /** A passkey of an account: its number, credential id, user handle, P-256 key, label and birth. */
    class Passkey(
        val id: Long, val credId: String, val userHandle: String, val key: PublicKey,
        val label: String, val createdAt: Long,
    )

    /** A Wik account: its name, the base58 address of its key, and its passkeys. */
    class Account(val name: String, val address: String) {
        val passkeys = ArrayList<Passkey>()
    }

    /** A begin's hold: what it is for, the name it reserves, its challenge and user handle, its end. */
    private class Hold(val kind: String, val name: String, val challenge: String, val userHandle: String, val expiresAt: Long)

    /** Lowercased name to its account. */
    internal val accounts = LinkedHashMap<String, Account>()
    private val holds = HashMap<String, Hold>()
    private val random = SecureRandom()
    private var lastPasskey = 0L

    /** The answer to [r] when it is one of these routes. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? {
        if (!u.encodedPath.startsWith("/auth/account/")) return null
        val host = stub.hostOf(r.getHeader("Host").orEmpty())
        return when (r.method + " " + u.encodedPath.removePrefix("/auth/account/")) {
            "GET caps" -> ok(JSONObject().put("accounts", 1))
            "POST create/begin" -> createBegin(body(r).optString("username", ""), now)
            "POST create/finish" -> createFinish(host, body(r), now)
            "POST login/begin" -> hold("login", "", now)
            "POST login/finish" -> loginFinish(body(r), now)
            "POST recover/begin" -> hold("recover", "", now)
            "POST recover/finish" -> recoverFinish(host, body(r), now)
            "POST import/begin" -> hold("import", "", now)
            "POST import/finish" -> importFinish(host, body(r), now)
            else -> null
        }
    }

    private fun createBegin(name: String, now: Long): MockResponse {
        if (!NAME.matches(name)) return error(400, "bad_username")
        synchronized(stub.lock) {
            if (taken(name, now)) return error(409, "username_taken")
        }
        return hold("create", name, now)
    }

    /**
     * A new hold of [kind] with a fresh challenge, answered as the app reads it: a create or import
     * hold by "hold_id" with the passkey's "user_handle", a sign-in challenge by "challenge_id"
     * (login allowing any of the phone's passkeys for this server).
     */
    private fun hold(kind: String, name: String, now: Long): MockResponse {
        val id = UUID.randomUUID().toString()
        val h = Hold(kind, name, b64u(randomBytes(32)), b64u(randomBytes(16)), now + HOLD_TTL_MS)
        synchronized(stub.lock) {
            holds.values.removeAll { it.expiresAt <= now }
            holds[id] = h
        }
        val o = JSONObject().put("challenge", h.challenge).put("expires_in_ms", HOLD_TTL_MS)
        if (kind == "create" || kind == "import") o.put("hold_id", id).put("user_handle", h.userHandle)
        else o.put("challenge_id", id)
        if (kind == "login") o.put("allow", JSONArray())
        return ok(o)
    }

    private fun createFinish(host: String, b: JSONObject, now: Long): MockResponse {
        val h = take(b.optString("hold_id", ""), "create", now) ?: return error(410, "expired")
        val address = b.optString("wallet", "")
        val p = registered(b.optJSONObject("credential"), h, b.optString("label", ""), now)
            ?: return error(400, "bad_registration")
        if (!signed(address, popText(host, h.name, p.credId, h.challenge), b.optString("signature", ""))) {
            return error(401, "invalid_signature")
        }
        synchronized(stub.lock) {
            if (taken(h.name, now)) return error(409, "username_taken")
            accounts[h.name.lowercase()] = Account(h.name, address).also { it.passkeys.add(p) }
        }
        return session(address, now, JSONObject())
    }

    private fun loginFinish(b: JSONObject, now: Long): MockResponse {
        val h = take(b.optString("challenge_id", ""), "login", now) ?: return error(410, "expired")
        val c = b.optJSONObject("credential") ?: return error(400, "bad_registration")
        val response = c.getJSONObject("response")
        val client = bytes(response.getString("clientDataJSON"))
        if (!clientData(client, "webauthn.get", h)) return error(401, "bad_registration")
        val (account, p) = synchronized(stub.lock) {
            accounts.values.firstNotNullOfOrNull { a ->
                a.passkeys.firstOrNull { it.credId == c.optString("id") && it.userHandle == response.optString("userHandle") }
                    ?.let { a to it }
            }
        } ?: return error(404, "not_found")
        val check = Signature.getInstance("SHA256withECDSA")
        check.initVerify(p.key)
        check.update(bytes(response.getString("authenticatorData")))
        check.update(MessageDigest.getInstance("SHA-256").digest(client))
        if (!check.verify(bytes(response.getString("signature")))) return error(401, "bad_registration")
        return session(account.address, now, JSONObject())
    }

    private fun recoverFinish(host: String, b: JSONObject, now: Long): MockResponse {
        val h = take(b.optString("challenge_id", ""), "recover", now) ?: return error(410, "expired")
        val address = b.optString("wallet", "")
        if (!signed(address, recoverText(host, address, h.challenge), b.optString("signature", ""))) {
            return error(401, "invalid_signature")
        }
        synchronized(stub.lock) {
            if (accounts.values.none { it.address == address }) return error(404, "not_found")
        }
        return session(address, now, JSONObject())
    }

    /**
     * Imports the signing wallet under "username": a wallet that already has an account here is
     * answered "existing" (its passkey signs in); one that never signed in here is no Wik wallet;
     * otherwise the first finish, without a passkey, is refused for want of one, and the finish
     * carrying the registration makes the account ("created").
     */
    private fun importFinish(host: String, b: JSONObject, now: Long): MockResponse {
        val h = take(b.optString("hold_id", ""), "import", now) ?: return error(410, "expired")
        val address = b.optString("wallet", "")
        val name = b.optString("username", "")
        val c = b.optJSONObject("credential")
        val p = c?.let { registered(it, h, "", now) ?: return error(400, "bad_registration") }
        if (!signed(address, importText(host, name, p?.credId.orEmpty(), h.challenge), b.optString("signature", ""))) {
            return error(401, "invalid_signature")
        }
        synchronized(stub.lock) {
            if (accounts.values.any { it.address == address }) return ok(JSONObject().put("outcome", "existing"))
            if (address !in stub.accounts) return error(404, "not_a_wik_wallet")
            if (!NAME.matches(name)) return error(400, "bad_username")
            if (taken(name, now)) return error(409, "username_taken")
            if (p == null) return error(400, "bad_registration")
            accounts[name.lowercase()] = Account(name, address).also { it.passkeys.add(p) }
        }
        return session(address, now, JSONObject().put("outcome", "created"))
    }

    /** True when [name] has an account or another live create hold. Call under WikStub.lock. */
    private fun taken(name: String, now: Long): Boolean =
        name.lowercase() in accounts ||
            holds.values.any { it.kind == "create" && it.expiresAt > now && it.name.equals(name, ignoreCase = true) }

    /** Spends the live hold [id] of [kind]; null when there is none. */
    private fun take(id: String, kind: String, now: Long): Hold? = synchronized(stub.lock) {
        holds.remove(id)?.takeIf { it.kind == kind && it.expiresAt > now }
    }

    /**
     * The passkey registration [c] made on [h]'s challenge, with the public key its response
     * carries, or null when it is no creation on that challenge or carries no readable key.
     */
    private fun registered(c: JSONObject?, h: Hold, label: String, now: Long): Passkey? = try {
        val response = c!!.getJSONObject("response")
        if (!clientData(bytes(response.getString("clientDataJSON")), "webauthn.create", h)) null
        else {
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(bytes(response.getString("publicKey"))))
            Passkey(synchronized(stub.lock) { ++lastPasskey }, c.getString("id"), h.userHandle, key, label, now)
        }
    } catch (e: Exception) {
        null
    }

    /** True when the client data JSON [client] is of [type] on [h]'s challenge. */
    private fun clientData(client: ByteArray, type: String, h: Hold): Boolean {
        val d = JSONObject(String(client, Charsets.UTF_8))
        return d.optString("type") == type && d.optString("challenge") == h.challenge
    }

    /** True when [signature] (base64, either alphabet) is [address]'s Ed25519 signature of [text]. */
    private fun signed(address: String, text: String, signature: String): Boolean {
        val key = Base58.decode(address)?.takeIf { it.size == 32 } ?: return false
        val sig = try { bytes(signature) } catch (e: IllegalArgumentException) { return false }
        val message = text.toByteArray(Charsets.UTF_8)
        val signer = Ed25519Signer()
        signer.init(false, Ed25519PublicKeyParameters(key, 0))
        signer.update(message, 0, message.size)
        return sig.size == 64 && signer.verifySignature(sig)
    }

    /** Opens a session for the account of [address] (made on its first sign-in) and answers it in [o]. */
    private fun session(address: String, now: Long, o: JSONObject): MockResponse {
        val account = synchronized(stub.lock) {
            stub.accounts.getOrPut(address) { address }
                .also { stub.defaultRoom().members.putIfAbsent(it, WikStub.ROLE_MEMBER) }
        }
        val (token, s) = stub.signIn.open(account, address, now)
        return ok(o.put("token", token).put("token_expires_in", (s.expiresAt - now) / 1000).put("account", account))
    }

    private fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    companion object {
        /** A hold or challenge must be used within five minutes. */
        const val HOLD_TTL_MS = 5L * 60 * 1000

        /** A username as the app checks it. */
        private val NAME = Regex("^[A-Za-z][A-Za-z0-9_]{2,19}$")

        private fun b64u(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

        /** The bytes of base64 text in either alphabet, padded or not. */
        private fun bytes(s: String): ByteArray = Base64.getUrlDecoder().decode(s.replace('+', '-').replace('/', '_'))

        /** The setup text the account key signs, as the app's AccountKeys.popText writes it. */
        fun popText(host: String, username: String, credId: String, challenge: String): String =
            "Create a Wik account\nServer: $host\nUsername: $username\nPasskey: $credId\nChallenge: $challenge\n" +
                "This makes this key the key of the account. It moves nothing."

        /** The recovery text, as the app's WikAccountApi.recoverText writes it. */
        fun recoverText(host: String, wallet: String, challenge: String): String =
            "Recover a Wik account\nServer: $host\nWallet: $wallet\nChallenge: $challenge\n" +
                "This signs in as the account's wallet: a full wallet session (payments, linked wallets, main wallet)."

        /** The import text, as the app's WikAccountApi.importText writes it. */
        fun importText(host: String, username: String, credId: String, challenge: String): String =
            "Import a Wik key\nServer: $host\nUsername: $username\nPasskey: $credId\nChallenge: $challenge\nThis moves nothing."
    }
}
