/*
 * The WebAuthn JSON around Credential Manager passkeys. getOptions writes the request a sign-in
 * sheet is opened with; registration and assertion check the JSON the OS answers with and hand
 * back that text, unchanged, as the credential the hub verifies, together with its credential id.
 * A response missing a part the hub needs gives null, which PasskeyClient reports as a shape
 * failure. rpIdOf derives the relying-party id from the hub origin.
 */
package xyz.elmetor.wik

import java.net.URI
import java.net.URISyntaxException
import org.json.JSONArray
import org.json.JSONObject

/** WebAuthn request and response JSON for the account hub's passkeys. */
object PasskeyJson {

    /** The WebAuthn authenticator transports; hub-listed transports outside this set are dropped. */
    val TRANSPORTS = setOf("usb", "nfc", "ble", "smart-card", "hybrid", "internal")

    /** The relying-party id for [origin]: its host, or null when the origin has none. */
    fun rpIdOf(origin: String): String? = try {
        URI(origin).host?.takeIf { it.isNotEmpty() }
    } catch (e: URISyntaxException) {
        null
    }

    /**
     * The request JSON for a sign-in sheet limited to [credentialIds] (each id with its
     * transports), for the hub's base64url [challenge].
     */
    fun getOptions(
        rpId: String,
        challenge: String,
        credentialIds: List<Pair<String, List<String>>>,
        timeoutMs: Long,
    ): String {
        val allow = JSONArray()
        for ((id, transports) in credentialIds) {
            val c = JSONObject().put("type", "public-key").put("id", id)
            // An empty list would say "no transport works"; leaving it out lets the OS try all.
            if (transports.isNotEmpty()) c.put("transports", JSONArray(transports))
            allow.put(c)
        }
        return JSONObject()
            .put("challenge", challenge)
            .put("rpId", rpId)
            .put("allowCredentials", allow)
            .put("timeout", timeoutMs)
            // The gate asks whether it is really the user, so presence alone is not enough.
            .put("userVerification", "required")
            .toString()
    }

    /**
     * The credential and its id from a registration response, or null when it lacks the id or
     * the client data and attestation the hub verifies.
     */
    fun registration(json: String): Pair<String, String>? {
        val (id, response) = parts(json) ?: return null
        if (!has(response, "clientDataJSON") || !has(response, "attestationObject")) return null
        return json to id
    }

    /**
     * The credential and its id from a sign-in response, or null when it lacks the id, client
     * data, authenticator data or signature — or the user handle when [needUserHandle], since
     * the hub then finds the account by it.
     */
    fun assertion(json: String, needUserHandle: Boolean): Pair<String, String>? {
        val (id, response) = parts(json) ?: return null
        if (!has(response, "clientDataJSON") || !has(response, "authenticatorData") ||
            !has(response, "signature")
        ) return null
        if (needUserHandle && !has(response, "userHandle")) return null
        return json to id
    }

    /** A public-key credential's id and its response object, or null for any other shape. */
    private fun parts(json: String): Pair<String, Map<*, *>>? {
        val m = MiniJson.parse(json) as? Map<*, *> ?: return null
        if (m["type"] != "public-key") return null
        val id = m["id"] as? String ?: return null
        if (id.isEmpty()) return null
        val response = m["response"] as? Map<*, *> ?: return null
        return id to response
    }

    private fun has(m: Map<*, *>, k: String): Boolean = (m[k] as? String).orEmpty().isNotEmpty()
}
