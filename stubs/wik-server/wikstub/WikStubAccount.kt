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
 * WikStubSignIn for the account's address. A session lists its account's passkeys and removes one
 * (GET, DELETE /auth/account/passkeys); stepup/begin and /finish trade a passkey assertion bound to
 * an action and target for a single-use grant, which removing a passkey and asking for the
 * account's deletion (GET, POST /me/delete-request) spend. All state is guarded by WikStub.lock.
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

    /**
     * A begin's hold: what it is for, the name it reserves (a step-up's: the address, action and
     * target it is bound to), its challenge and user handle, its end.
     */
    private class Hold(val kind: String, val name: String, val challenge: String, val userHandle: String, val expiresAt: Long)

    /** Lowercased name to its account. */
    internal val accounts = LinkedHashMap<String, Account>()
    private val holds = HashMap<String, Hold>()
    private val random = SecureRandom()
    private var lastPasskey = 0L
    /** Unspent step-up grants to what they allow: "address action target". */
    private val grants = HashMap<String, String>()
    /** Account to its open deletion request: its 32-hex id and when it was asked for. */
    internal val deletions = HashMap<String, Pair<String, Long>>()

    /** The answer to [r] when it is one of these routes. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? {
        if (u.encodedPath == "/me/delete-request" && (r.method == "GET" || r.method == "POST")) {
            return stub.withSession(r, now) { s -> deletion(s, if (r.method == "POST") body(r) else null, now) }
        }
        if (!u.encodedPath.startsWith("/auth/account/")) return null
        val host = stub.hostOf(r.getHeader("Host").orEmpty())
        val rest = u.encodedPath.removePrefix("/auth/account/")
        if (r.method == "DELETE" && rest.startsWith("passkeys/")) {
            return stub.withSession(r, now) { s -> removePasskey(s, rest.removePrefix("passkeys/"), body(r)) }
        }
        return when (r.method + " " + rest) {
            "GET caps" -> ok(JSONObject().put("accounts", 1))
            "POST create/begin" -> createBegin(body(r).optString("username", ""), now)
            "POST create/finish" -> createFinish(host, body(r), now)
            "POST login/begin" -> hold("login", "", now)
            "POST login/finish" -> loginFinish(body(r), now)
            "POST recover/begin" -> hold("recover", "", now)
            "POST recover/finish" -> recoverFinish(host, body(r), now)
            "POST import/begin" -> hold("import", "", now)
            "POST import/finish" -> importFinish(host, body(r), now)
            "GET passkeys" -> stub.withSession(r, now) { s -> passkeys(s) }
            "POST stepup/begin" -> stub.withSession(r, now) { s -> stepupBegin(s, body(r), now) }
            "POST stepup/finish" -> stub.withSession(r, now) { s -> stepupFinish(s, body(r), now) }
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
     * (login allowing any of the phone's passkeys for this server, a step-up those in [allow]).
     */
    private fun hold(kind: String, name: String, now: Long, allow: JSONArray = JSONArray()): MockResponse {
        val id = UUID.randomUUID().toString()
        val h = Hold(kind, name, b64u(randomBytes(32)), b64u(randomBytes(16)), now + HOLD_TTL_MS)
        synchronized(stub.lock) {
            holds.values.removeAll { it.expiresAt <= now }
            holds[id] = h
        }
        val o = JSONObject().put("challenge", h.challenge).put("expires_in_ms", HOLD_TTL_MS)
        if (kind == "create" || kind == "import") o.put("hold_id", id).put("user_handle", h.userHandle)
        else o.put("challenge_id", id)
        if (kind == "login" || kind == "stepup") o.put("allow", allow)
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
        val account = asserted(b.optJSONObject("credential") ?: return error(400, "bad_registration"), h)
            ?: return error(401, "bad_registration")
        return session(account.address, now, JSONObject())
    }

    /**
     * The account whose passkey made the assertion [c] on [h]'s challenge (ES256 over
     * authenticatorData and the client data hash, the passkey found by its id and user handle), or
     * null when none did.
     */
    private fun asserted(c: JSONObject, h: Hold): Account? {
        val response = c.getJSONObject("response")
        val client = bytes(response.getString("clientDataJSON"))
        if (!clientData(client, "webauthn.get", h)) return null
        val (account, p) = synchronized(stub.lock) {
            accounts.values.firstNotNullOfOrNull { a ->
                a.passkeys.firstOrNull { it.credId == c.optString("id") && it.userHandle == response.optString("userHandle") }
                    ?.let { a to it }
            }
        } ?: return null
        val check = Signature.getInstance("SHA256withECDSA")
        check.initVerify(p.key)
        check.update(bytes(response.getString("authenticatorData")))
        check.update(MessageDigest.getInstance("SHA-256").digest(client))
        return account.takeIf { check.verify(bytes(response.getString("signature"))) }
    }

    /** The Wik account session [s] is signed in as; null for a wallet without one. Call under WikStub.lock. */
    private fun accountOf(s: WikStubSignIn.Session): Account? = accounts.values.firstOrNull { it.address == s.wallet }

    /** The session's account's passkeys, as the app reads them. */
    private fun passkeys(s: WikStubSignIn.Session): MockResponse = synchronized(stub.lock) {
        val a = accountOf(s) ?: return error(404, "not_found")
        val list = JSONArray()
        a.passkeys.forEach { list.put(JSONObject().put("id", it.id).put("label", it.label).put("created_at", it.createdAt)) }
        ok(JSONObject().put("passkeys", list))
    }

    /** Removes passkey [id] of the session's account, spending a "passkey_remove" grant for it. */
    private fun removePasskey(s: WikStubSignIn.Session, id: String, b: JSONObject): MockResponse = synchronized(stub.lock) {
        val a = accountOf(s) ?: return error(404, "not_found")
        if (!spend(b.optString("stepup"), "${a.address} passkey_remove $id")) return error(403, "stepup_required")
        if (!a.passkeys.removeAll { it.id.toString() == id }) return error(404, "not_found")
        ok(JSONObject())
    }

    /** A step-up challenge bound to the body's action and target, allowing the account's passkeys. */
    private fun stepupBegin(s: WikStubSignIn.Session, b: JSONObject, now: Long): MockResponse {
        val allow = JSONArray()
        val a = synchronized(stub.lock) {
            accountOf(s)?.also { it.passkeys.forEach { p -> allow.put(JSONObject().put("id", p.credId)) } }
        } ?: return error(404, "not_found")
        return hold("stepup", "${a.address} ${b.optString("action")} ${b.optString("target")}", now, allow)
    }

    /** A passkey assertion of the session's own account on a step-up challenge earns a grant for what it was bound to. */
    private fun stepupFinish(s: WikStubSignIn.Session, b: JSONObject, now: Long): MockResponse {
        val h = take(b.optString("challenge_id", ""), "stepup", now) ?: return error(410, "expired")
        val a = asserted(b.optJSONObject("credential") ?: return error(400, "bad_registration"), h)
        if (a == null || a.address != s.wallet) return error(401, "stepup_invalid")
        val grant = b64u(randomBytes(24))
        synchronized(stub.lock) { grants[grant] = h.name }
        return ok(JSONObject().put("stepup", grant))
    }

    /** True when [grant] allows [what]; it is spent either way. Call under WikStub.lock. */
    private fun spend(grant: String, what: String): Boolean = grants.remove(grant) == what

    /**
     * The session account's deletion request (v 1: "none", or "open" with its id and time); a
     * POST [b] spending a "delete_request" grant opens one, or answers the open one as a duplicate.
     */
    private fun deletion(s: WikStubSignIn.Session, b: JSONObject?, now: Long): MockResponse = synchronized(stub.lock) {
        var duplicate = false
        if (b != null) {
            if (!spend(b.optString("stepup"), "${s.wallet} delete_request ")) return error(403, "stepup_required")
            duplicate = s.account in deletions
            deletions.getOrPut(s.account) { randomBytes(16).joinToString("") { "%02x".format(it) } to now }
        }
        val (id, at) = deletions[s.account] ?: return ok(JSONObject().put("v", 1).put("status", "none"))
        ok(JSONObject().put("v", 1).put("status", "open").put("id", id).put("requested_at", at).put("duplicate", duplicate))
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
