/*
 * Persists one wallet authorization in private SharedPreferences as a versioned JSON string. set
 * serializes it with toJson, and clear removes it. get parses it back with toStoredAuthorization
 * and treats a missing, wrong-version or malformed payload as no authorization. Public key bytes
 * are stored as Base64 text, and nullable fields are left out of the JSON and read back as null
 * when absent.
 */
package com.talletec.seekerconnect.android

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
 * Each distinct name is a separate preferences file, so two caches with the same name share one
 * stored authorization.
 */
class SharedPreferencesAuthorizationCache(
    context: Context,
    name: String = "SeekerConnectAuthorizationCache",
) : AuthorizationCache {
    /**
     * Uses the application context so the cache does not hold on to an activity.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    override suspend fun get(): StoredAuthorization? {
        val payload = preferences.getString(KEY, null) ?: return null
        return try {
            // A payload whose version is not 1, for example 2, yields null, and the stored entry
            // is left as is.
            val json = JSONObject(payload).takeIf { it.getInt("version") == VERSION } ?: return null
            json.toStoredAuthorization()
        } catch (_: JSONException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * following get sees the new value.
     */
    override suspend fun set(authorization: StoredAuthorization) {
        preferences.edit()
            .putString(KEY, authorization.toJson().toString())
            .apply()
    }

    override suspend fun clear() {
        preferences.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "authorization"
        const val VERSION = 1

        /**
         * putOpt omits a null label, walletUriBase and capability limits. NO_WRAP keeps the Base64
         * on one line, so key bytes 1, 2, 3 become AQID.
         */
        fun StoredAuthorization.toJson(): JSONObject =
            JSONObject()
                .put("version", VERSION)
                .put(
                    "accounts",
                    JSONArray(
                        accounts.map { account ->
                            JSONObject()
                                .put("address", account.address)
                                .put("publicKey", Base64.encodeToString(account.publicKey, Base64.NO_WRAP))
                                .putOpt("label", account.label)
                        },
                    ),
                )
                .put("authToken", authToken)
                .putOpt("walletUriBase", walletUriBase)
                .put("chain", chain)
                .put(
                    "capabilities",
                    JSONObject()
                        .putOpt("maxMessagesPerRequest", capabilities.maxMessagesPerRequest)
                        .putOpt("maxTransactionsPerRequest", capabilities.maxTransactionsPerRequest)
                        .put("supportedTransactionVersions", JSONArray(capabilities.supportedTransactionVersions))
                        .put("features", JSONArray(capabilities.features))
                        .put("supportsSignAndSendTransactions", capabilities.supportsSignAndSendTransactions),
                )

        /**
         * Every getX call throws JSONException when its key is missing, so all non-nullable fields
         * must be present for get to succeed.
         */
        fun JSONObject.toStoredAuthorization(): StoredAuthorization {
            val capabilitiesJson = getJSONObject("capabilities")
            return StoredAuthorization(
                accounts = getJSONArray("accounts").objects().map { account ->
                    SeekerAccount(
                        address = account.getString("address"),
                        publicKey = Base64.decode(account.getString("publicKey"), Base64.NO_WRAP),
                        label = account.optStringOrNull("label"),
                    )
                },
                authToken = getString("authToken"),
                walletUriBase = optStringOrNull("walletUriBase"),
                chain = getString("chain"),
                capabilities = SeekerWalletCapabilities(
                    maxMessagesPerRequest = capabilitiesJson.optIntOrNull("maxMessagesPerRequest"),
                    maxTransactionsPerRequest = capabilitiesJson.optIntOrNull("maxTransactionsPerRequest"),
                    // Versions are kept as their raw JSON values (e.g. strings or numbers).
                    supportedTransactionVersions = capabilitiesJson
                        .getJSONArray("supportedTransactionVersions")
                        .let { versions ->
                            List(versions.length()) { index ->
                                versions.get(index)
                            }
                        },
                    features = capabilitiesJson.getJSONArray("features").let { features ->
                        List(features.length()) { index ->
                            features.getString(index)
                        }
                    },
                    supportsSignAndSendTransactions = capabilitiesJson.getBoolean(
                        "supportsSignAndSendTransactions",
                    ),
                ),
            )
        }

        /**
         * Throws JSONException if any element is not an object.
         */
        fun JSONArray.objects(): List<JSONObject> =
            List(length()) { index ->
                getJSONObject(index)
            }

        /**
         * Maps an absent key back to null, mirroring putOpt in toJson.
         */
        fun JSONObject.optStringOrNull(key: String): String? =
            if (has(key)) getString(key) else null

        /**
         * A present but non-numeric value still throws, which get reports as null.
         */
        fun JSONObject.optIntOrNull(key: String): Int? =
            if (has(key)) getInt(key) else null
    }
}
