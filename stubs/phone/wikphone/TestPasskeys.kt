/*
 * Stand-in for the phone's passkey provider (kept in stubs/: the device's authenticator, which the
 * app reaches through androidx.credentials and the framework's CredentialManager), for the start and
 * the tests. A test or the start names [TestPasskeys.Shadow] in its @Config shadows; a test also holds
 * [TestPasskeys] as a rule (which forgets the passkeys before each test). A creation request gets a
 * new P-256 passkey and the WebAuthn registration JSON ("none" attestation whose authData carries
 * the COSE key; the SPKI key also as response.publicKey); a sign-in request gets an assertion by the
 * newest passkey for its rp id that it allows, signed over authenticatorData and the client data
 * hash, or "no credential".
 */
package wikphone

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The phone's passkeys; a rule that starts each test with none. */
object TestPasskeys : ExternalResource() {
    /** One passkey: its base64url credential id, rp id, the user handle it was made for, and its keys. */
    class Cred(val id: String, val rpId: String, val userHandle: String, val keys: KeyPair)

    /** The passkeys made so far, oldest first. */
    val creds = ArrayList<Cred>()

    override fun before() = creds.clear()

    /** Makes a passkey for the creation request [req] and gives its registration response JSON. */
    fun register(req: JSONObject): String {
        val rpId = req.getJSONObject("rp").getString("id")
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val rawId = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
        val c = Cred(b64(rawId), rpId, req.getJSONObject("user").getString("id"), keys)
        creds.add(c)
        val w = (keys.public as ECPublicKey).w
        // COSE EC2 key: kty 2, alg -7 (ES256), crv 1 (P-256), x, y.
        val cose = bytes(0xA5, 1, 2, 3, 0x26, 0x20, 1, 0x21, 0x58, 32) + fixed(w.affineX) + bytes(0x22, 0x58, 32) + fixed(w.affineY)
        // rpIdHash, flags UP|UV|AT, sign count 0, zero AAGUID, credential id, key.
        val authData = sha256(rpId.toByteArray()) + bytes(0x45, 0, 0, 0, 0) + ByteArray(16) +
            bytes(0, rawId.size) + rawId + cose
        val att = bytes(0xA3) + text("fmt") + text("none") + text("attStmt") + bytes(0xA0) + text("authData") +
            bytes(0x58, authData.size) + authData
        return credential(c.id, JSONObject()
            .put("clientDataJSON", b64(client("webauthn.create", req.getString("challenge"))))
            .put("attestationObject", b64(att))
            .put("authenticatorData", b64(authData))
            .put("publicKey", b64(keys.public.encoded))
            .put("publicKeyAlgorithm", -7)
            .put("transports", JSONArray().put("internal")))
    }

    /** The assertion JSON for the sign-in request [req], or null when no passkey here fits it. */
    fun assertion(req: JSONObject): String? {
        val allow = req.optJSONArray("allowCredentials") ?: JSONArray()
        val ids = (0 until allow.length()).map { allow.getJSONObject(it).getString("id") }
        val c = creds.lastOrNull { it.rpId == req.getString("rpId") && (ids.isEmpty() || it.id in ids) } ?: return null
        val client = client("webauthn.get", req.getString("challenge"))
        val authData = sha256(c.rpId.toByteArray()) + bytes(0x05, 0, 0, 0, 1)
        val sig = Signature.getInstance("SHA256withECDSA").run {
            initSign(c.keys.private)
            update(authData)
            update(sha256(client))
            sign()
        }
        return credential(c.id, JSONObject().put("clientDataJSON", b64(client)).put("authenticatorData", b64(authData))
            .put("signature", b64(sig)).put("userHandle", c.userHandle))
    }

    /** The framework's credential manager, answered by this phone's passkeys. */
    @Implements(value = android.credentials.CredentialManager::class, minSdk = 34)
    class Shadow {
        @Implementation
        fun createCredential(
            context: Context, request: CreateCredentialRequest, cancel: CancellationSignal?, executor: Executor,
            callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
        ) {
            val json = register(JSONObject(request.credentialData.getString(REQUEST_JSON)!!))
            val data = Bundle().apply { putString(REGISTRATION_JSON, json) }
            executor.execute { callback.onResult(CreateCredentialResponse(data)) }
        }

        @Implementation
        fun getCredential(
            context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
            callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
        ) {
            val json = assertion(JSONObject(request.credentialOptions.first().credentialRetrievalData.getString(REQUEST_JSON)!!))
            executor.execute {
                if (json == null) callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL))
                else callback.onResult(GetCredentialResponse(Credential(PUBLIC_KEY, Bundle().apply { putString(ASSERTION_JSON, json) })))
            }
        }
    }

    private const val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
    private const val REGISTRATION_JSON = "androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"
    private const val ASSERTION_JSON = "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"
    private const val PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"

    private fun credential(id: String, response: JSONObject): String =
        JSONObject().put("id", id).put("rawId", id).put("type", "public-key").put("response", response)
            .put("authenticatorAttachment", "platform").put("clientExtensionResults", JSONObject()).toString()

    private fun client(type: String, challenge: String): ByteArray =
        JSONObject().put("type", type).put("challenge", challenge).put("origin", "android:apk-key-hash:test")
            .toString().toByteArray()

    private fun b64(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    private fun bytes(vararg v: Int): ByteArray = ByteArray(v.size) { v[it].toByte() }
    /** A CBOR text string shorter than 24 bytes. */
    private fun text(s: String): ByteArray = bytes(0x60 + s.length) + s.toByteArray()
    /** [n] as 32 big-endian bytes. */
    private fun fixed(n: BigInteger): ByteArray = n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
}
