/*
 * Stores one wallet authorization grant per instance as a versioned JSON object in app-private
 * SharedPreferences, under the key given to the constructor. Writes go through toJson; reads go
 * through fromJson and are then checked with accepts. A grant that fails to parse or fails that
 * check reads as null instead of throwing. The suspend overrides add no suspension of their own:
 * they delegate to the blocking readNow and clearNow, which callers outside a coroutine use
 * directly.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import com.talletec.seekerconnect.AuthorizationCache
import com.talletec.seekerconnect.SeekerAccount
import com.talletec.seekerconnect.SeekerWalletCapabilities
import com.talletec.seekerconnect.StoredAuthorization

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The Seeker authorization cache: an [AuthorizationCache] that stores the full
 * [StoredAuthorization] (including capabilities) as JSON in the `wik_auth_ext` preferences,
 * under one key per client role (see [keyFor]).
 */
class SeekerCache(
    private val appCtx: Context,
    private val key: String,
) : AuthorizationCache {

    override suspend fun get(): StoredAuthorization? = readNow()
    override suspend fun set(authorization: StoredAuthorization) {
        // Overwrites any earlier grant under this key, and apply updates the in-memory preferences
        // at once while the disk write happens in the background. The grant is not checked here,
        // so an unusable one is stored but reads back as null.
        prefs().edit().putString(key, toJson(authorization).toString()).apply()
    }
    override suspend fun clear() = clearNow()

    fun clearNow() { prefs().edit().remove(key).apply() }

    /**
     * Missing data ends as null, and so do malformed JSON or a missing required field
     * (JSONException) and bad Base64 in a public key (IllegalArgumentException).
     */
    fun readNow(): StoredAuthorization? {
        val raw = prefs().getString(key, null) ?: return null
        return try {
            val o = JSONObject(raw)
            // The version is checked before fromJson runs, so an entry in another layout is
            // dropped without its fields being read. A missing version counts as -1 and is dropped
            // too.
            if (o.optInt("version", -1) != VERSION) return null
            val auth = fromJson(o)
            // For example, a grant on solana:mainnet with two accounts and token "abc" passes.
            // With zero accounts or an all-space token it reads as null, but the entry stays
            // stored until it is cleared.
            if (accepts(VERSION, auth.chain, auth.accounts.size, auth.authToken)) auth else null
        } catch (e: JSONException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun prefs(): SharedPreferences = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS = "wik_auth_ext"

        /** Grant key of the certified client. */
        private const val KEY_MAIN = "seeker_authorization"

        /** Grant key of the chooser client, kept apart from the certified grant. */
        private const val KEY_PAIR = "seeker_authorization_pair"
        // toJson writes this value and both readNow and accepts require it, so changing it makes
        // every existing entry read as null.
        private const val VERSION = 1

        /** The grant key for the certified client (`true`) or the chooser client (`false`). */
        fun keyFor(certifiedFirst: Boolean): String =
            if (certifiedFirst) KEY_MAIN else KEY_PAIR

        // The chain must equal the exact string that SeekerSession.config uses for both client
        // roles.
        fun accepts(version: Int, chain: String, accounts: Int, token: String): Boolean =
            version == VERSION && chain == "solana:mainnet" &&
                accounts > 0 && token.isNotBlank()

        // Nullable values go through putOpt, which leaves the key out when the value is null, so
        // fromJson has to treat an absent key as null. Public keys are encoded as Base64 without
        // line breaks.
        private fun toJson(a: StoredAuthorization): JSONObject = JSONObject()
            .put("version", VERSION)
            .put(
                "accounts",
                JSONArray(a.accounts.map { acc ->
                    JSONObject()
                        .put("address", acc.address)
                        .put(
                            "publicKey",
                            Base64.encodeToString(acc.publicKey, Base64.NO_WRAP),
                        )
                        .putOpt("label", acc.label)
                },),
            )
            .put("authToken", a.authToken)
            .putOpt("walletUriBase", a.walletUriBase)
            .put("chain", a.chain)
            .put(
                "capabilities",
                JSONObject()
                    .putOpt("maxMessagesPerRequest", a.capabilities.maxMessagesPerRequest)
                    .putOpt("maxTransactionsPerRequest", a.capabilities.maxTransactionsPerRequest)
                    .put(
                        "supportedTransactionVersions",
                        JSONArray(a.capabilities.supportedTransactionVersions),
                    )
                    .put("features", JSONArray(a.capabilities.features))
                    .put("supportsSignAndSendTransactions", a.capabilities.supportsSignAndSendTransactions),
            )

        // Required fields are read with get*, which throw JSONException when a field is absent or
        // has the wrong type, and readNow turns that into null. Optional fields are checked with
        // isNull or has first.
        private fun fromJson(o: JSONObject): StoredAuthorization {
            val cj = o.getJSONObject("capabilities")
            val accountsArr = o.getJSONArray("accounts")
            // Each version is read later with get, so it keeps whatever JSON type it was stored
            // with, whether number or string, rather than being coerced.
            val versionsArr = cj.getJSONArray("supportedTransactionVersions")
            val featuresArr = cj.getJSONArray("features")
            return StoredAuthorization(
                accounts = (0 until accountsArr.length()).map { i ->
                    val ao = accountsArr.getJSONObject(i)
                    // A blank label becomes null, so a label saved as an empty string comes back
                    // as no label.
                    SeekerAccount(
                        address = ao.getString("address"),
                        publicKey = Base64.decode(
                            ao.getString("publicKey"),
                            Base64.NO_WRAP,
                        ),
                        label = if (ao.isNull("label")) null else ao.optString("label", "")
                            .takeIf { it.isNotBlank() },
                    )
                },
                authToken = o.getString("authToken"),
                walletUriBase = if (o.isNull("walletUriBase")) {
                    null
                } else {
                    // Absent, JSON null and blank all become null here, matching what putOpt wrote
                    // for a null base.
                    o.optString("walletUriBase", "").takeIf { it.isNotBlank() }
                },
                chain = o.getString("chain"),
                capabilities = SeekerWalletCapabilities(
                    maxMessagesPerRequest = if (cj.has("maxMessagesPerRequest")) {
                        // has is checked first because getInt would throw on the key that toJson
                        // leaves out when the limit is null.
                        cj.getInt("maxMessagesPerRequest")
                    } else {
                        null
                    },
                    maxTransactionsPerRequest = if (cj.has("maxTransactionsPerRequest")) {
                        cj.getInt("maxTransactionsPerRequest")
                    } else {
                        null
                    },
                    supportedTransactionVersions = (0 until versionsArr.length()).map { versionsArr.get(it) },
                    features = (0 until featuresArr.length()).map { featuresArr.getString(it) },
                    supportsSignAndSendTransactions = cj.optBoolean(
                        "supportsSignAndSendTransactions",
                        false,
                    ),
                ),
            )
        }
    }
}
