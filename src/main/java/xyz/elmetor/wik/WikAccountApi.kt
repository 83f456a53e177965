package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Wire-level client for the account hub: call shapes and wire-error → string
 * keys.
 */
object WikAccountApi {
    /** Route paths on the account hub. */
    const val P_CAPS = "/auth/account/caps"
    const val P_CREATE_BEGIN = "/auth/account/create/begin"
    const val P_CREATE_FINISH = "/auth/account/create/finish"
    const val P_IMPORT_BEGIN = "/auth/account/import/begin"
    const val P_IMPORT_FINISH = "/auth/account/import/finish"
    const val P_LOGIN_BEGIN = "/auth/account/login/begin"
    const val P_LOGIN_FINISH = "/auth/account/login/finish"
    const val P_STEPUP_BEGIN = "/auth/account/stepup/begin"
    const val P_STEPUP_FINISH = "/auth/account/stepup/finish"
    const val P_RECOVER_BEGIN = "/auth/account/recover/begin"
    const val P_RECOVER_FINISH = "/auth/account/recover/finish"
    const val P_PASSKEYS = "/auth/account/passkeys"
    const val P_ADD_BEGIN = "/auth/account/passkey/add/begin"
    const val P_ADD_FINISH = "/auth/account/passkey/add/finish"

    /** Machine error codes the client itself uses. */
    const val C_PASSKEY_FAILED = "bad_registration"
    const val C_BAD_WORDS = "bad_words"
    const val C_SERVER_CHANGED = "server_id_changed"
    const val C_CANCELLED = "passkey_cancelled"
    const val C_UNREACHABLE = "network_failure"
    const val C_HUB_UNREACHABLE = "hub_unreachable"

    /** Message key for anything unmapped. */
    const val KEY_FALLBACK = "account_err_passkey_failed"

    @Volatile
    private var table: ErrorTable? = null

    /** Message key for a wire code; [KEY_FALLBACK] for anything unmapped. */
    fun keyOf(code: String): String = table?.keyOf(code) ?: KEY_FALLBACK

    /** @return R.string id for a msg key; the generic passkey error if unknown. */
    fun stringRes(key: String): Int = when (key) {
        KEY_FALLBACK -> R.string.account_err_passkey_failed
        "account_err_server_changed" -> R.string.account_err_server_changed
        "account_err_bad_words" -> R.string.account_err_bad_words
        "account_err_passkey_cancelled" -> R.string.account_err_passkey_cancelled
        "account_err_not_here" -> R.string.account_err_not_here
        "account_err_needs_wallet" -> R.string.account_err_needs_wallet
        "account_err_stepup" -> R.string.account_err_stepup
        "account_err_taken" -> R.string.account_err_taken
        "account_err_not_admitted" -> R.string.account_err_not_admitted
        "account_err_hub_unreachable" -> R.string.account_err_hub_unreachable
        "account_err_unreachable" -> R.string.account_err_unreachable
        "account_err_bad_username" -> R.string.account_err_bad_username
        "account_err_reserved" -> R.string.account_err_reserved
        "account_err_expired" -> R.string.account_err_expired
        "account_err_rate" -> R.string.account_err_rate
        "error_missing_token" -> R.string.error_missing_token
        "error_invalid_token" -> R.string.error_invalid_token
        "error_not_whitelisted" -> R.string.error_not_whitelisted
        "error_account_on_hold" -> R.string.error_account_on_hold
        else -> R.string.account_err_passkey_failed
    }

    /** Loads the error table once from app resources. */
    fun load(ctx: Context) {
        if (table != null) return
        val json = ctx.resources.openRawResource(R.raw.account_errors)
            .use { it.readBytes().toString(Charsets.UTF_8) }
        table = ErrorTable.parse(json)
    }

    /** Installs an already parsed table. */
    internal fun use(t: ErrorTable) { table = t }

    data class Passkey(
        val id: Long,
        val label: String,
        val createdAt: Long,
        val lastUsedAt: Long,
        val current: Boolean,
    )

    /** Maps wire codes to message keys. Parsing refuses a doc without its
     * `codes` section. */
    class ErrorTable(
        val codes: Map<String, String>,
        val existing: Map<String, String>,
        val client: Map<String, String>,
    ) {
        fun keyOf(code: String): String =
            codes[code] ?: existing[code] ?: client[code] ?: KEY_FALLBACK

        companion object {
            fun parse(json: String): ErrorTable {
                val root = MiniJson.parse(json) as? Map<*, *>
                    ?: throw IllegalArgumentException("account_errors.json")
                fun sec(key: String): Map<String, String> =
                    (root[key] as? Map<*, *>).orEmpty().mapNotNull { (k, v) ->
                        val ks = k as? String ?: return@mapNotNull null
                        val vs = v as? String ?: return@mapNotNull null
                        ks to vs
                    }.toMap()
                val table = ErrorTable(sec("codes"), sec("existing"), sec("client"))
                require(table.codes.isNotEmpty()) { "account_errors.json has no codes" }
                return table
            }
        }
    }

    // --- wire -----------------------------------------------------------------

    /** Hub origin, from [WikConstants.ACCOUNT_HUB_ORIGIN]. */
    fun hubOrigin(): String = WikConstants.ACCOUNT_HUB_ORIGIN.trimEnd('/')
    /** Host the credentials are written for; null when the origin gives none. */
    fun rpId(): String? = PasskeyJson.rpIdOf(hubOrigin())

    /** Allowed form of a username. */
    val NAME_RE = Regex("^[A-Za-z][A-Za-z0-9_]{2,19}$")

    /** Display-label policy: drop C0 controls + DEL (so an inserted newline or
     * tab can't break a single-line row), trim, cap at 40 chars. */
    fun labelOf(s: String): String =
        s.filter { it.code >= 0x20 && it != '\u007F' }.trim().take(40)

    /** Largest answer body that is read; a bigger one counts as no body. */
    const val ANSWER_MAX_BYTES = 256L * 1024
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(WikWrites.interceptor)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** Outcome of a call, already classified. `retryMs` is 0 unless the hub
     * sent one. */
    sealed class Answer {
        data class Ok(val body: Map<*, *>, val raw: String) : Answer()
        data class Err(val status: Int, val code: String, val retryMs: Long = 0L) : Answer()
        object Unreachable : Answer()
    }

    /** Next step of an import, from the hub's answer. */
    enum class ImportStep { ADOPT, LOGIN, RESEND_LATER, NAME, FAILED }

    fun recoverText(rpId: String, wallet: String, challengeB64u: String): String =
        "Recover a Wik account\nServer: " + rpId + "\nWallet: " + wallet + "\nChallenge: " + challengeB64u +
            "\nThis signs in as the account's wallet: a full wallet session (payments, linked wallets, main wallet)."

    fun recoverFinishBody(challengeId: String, wallet: String, signature: ByteArray): String =
        MiniJson.obj(
            "challenge_id" to challengeId,
            "wallet" to wallet,
            "signature" to Base64.getEncoder().encodeToString(signature),
        ).json

    fun importText(rpId: String, username: String, credId: String, challengeB64u: String): String =
        "Import a Wik key\nServer: " + rpId + "\nUsername: " + username + "\nPasskey: " + credId +
            "\nChallenge: " + challengeB64u + "\nThis moves nothing."

    /** The credential is only sent when there is one. */
    fun importFinishBody(holdId: String, wallet: String, popSig: ByteArray, credential: String?, username: String): String {
        val sig = Base64.getUrlEncoder().withoutPadding().encodeToString(popSig)
        if (credential == null) {
            return MiniJson.obj(
                "hold_id" to holdId,
                "wallet" to wallet,
                "signature" to sig,
                "username" to username,
            ).json
        }
        return MiniJson.obj(
            "hold_id" to holdId,
            "wallet" to wallet,
            "signature" to sig,
            "credential" to MiniJson.Raw(credential),
            "username" to username,
        ).json
    }

    fun importStep(a: Answer): ImportStep = when (a) {
        is Answer.Unreachable -> ImportStep.RESEND_LATER
        is Answer.Ok -> when (a.body["outcome"]) {
            "created", "signed_in" ->
                // A 200 without a usable token is a failure.
                if ((a.body["token"] as? String).isNullOrBlank()) ImportStep.FAILED
                else ImportStep.ADOPT
            "existing" -> ImportStep.LOGIN
            else -> ImportStep.FAILED
        }
        is Answer.Err -> when (a.code) {
            "username_taken",
            "import_name_required",
            "bad_username",
            "username_reserved" -> ImportStep.NAME
            else -> ImportStep.FAILED
        }
    }

    /** Trims a typed name and drops a leading `@`. */
    fun cleanName(typed: String): String = typed.trim().removePrefix("@")

    /** The `via` field of the token's payload; empty when there is none or the
     * payload doesn't decode. */
    fun viaOf(token: String): String {
        val payload = token.split('.').getOrNull(1) ?: return ""
        val decoded = try {
            String(
                Base64.getUrlDecoder().decode(payload.trimEnd('=')),
                Charsets.UTF_8,
            )
        } catch (e: IllegalArgumentException) { return "" }
        return ((MiniJson.parse(decoded) as? Map<*, *>)?.get("via") as? String).orEmpty()
    }

    /** True when importing this token needs a wallet first. */
    fun needsWalletFirst(token: String): Boolean = viaOf(token).isNotEmpty()

    /** Turns a status and body text into an [Answer]. Only a 200 with a JSON
     * object is [Answer.Ok]. */
    fun classify(status: Int, text: String?): Answer {
        val map = text?.let { MiniJson.parse(it) } as? Map<*, *>
        if (status == 200) {
            return if (map != null && text != null) Answer.Ok(map, text) else Answer.Err(status, "bad_request")
        }
        // Only a non-empty code of at most 64 chars is taken from the body.
        val code = (map?.get("error") as? String)?.takeIf { it.isNotEmpty() && it.length <= 64 }
            ?: if (status == 404) "not_found" else "bad_request"
        val retryMs = map?.get("retry_ms") as? Long ?: 0L
        return Answer.Err(status, code, retryMs)
    }

    /** One call. Classifies the outcome to an [Answer]; IO failures become
     * [Answer.Unreachable]. */
    fun call(method: String, path: String, body: String? = null, bearer: String = ""): Answer {
        val origin = hubOrigin()
        if (rpId() == null) return Answer.Err(0, "not_found")
        val b = Request.Builder().url(origin + path).header("Cache-Control", "no-store")
        if (bearer.isNotBlank()) b.header("Authorization", "Bearer $bearer")
        val req = when (method) {
            "GET" -> b.get().build()
            "DELETE" -> b.delete(body?.toRequestBody(JSON)).build()
            else -> b.post((body ?: "{}").toRequestBody(JSON)).build()
        }
        return try {
            http.newCall(req).execute().use { resp ->
                // A hard body ceiling covers chunked and lying responses alike.
                val raw = try {
                    val src = resp.body!!.source()
                    if (resp.body!!.contentLength() > ANSWER_MAX_BYTES ||
                        src.request(ANSWER_MAX_BYTES + 1)
                    ) null else src.buffer.readUtf8()
                } catch (e: IOException) {
                    null
                }
                classify(resp.code, raw).also { a ->
                    if (a is Answer.Err)
                        Log.i("WikAccount", "account $method $path -> ${resp.code} ${a.code}")
                }
            }
        } catch (e: IOException) {
            Log.i("WikAccount", "account $method $path unreachable (${e.javaClass.simpleName})")
            Answer.Unreachable
        }
    }

    /** True when the hub's caps answer reports the capability. Blocks on the
     * network. */
    fun available(): Boolean = try {
        val answer = call("GET", P_CAPS)
        answer is Answer.Ok && (answer.body["accounts"] as? Long) == 1L
    } catch (e: Exception) {
        Log.i("WikAccount", "caps probe failed (${e.javaClass.simpleName})")
        false
    }

    fun str(m: Map<*, *>, k: String): String = m[k] as? String ?: ""

    fun long_(m: Map<*, *>, k: String): Long = m[k] as? Long ?: 0L

    /** Credential ids with their known transports; entries without an id are
     * skipped. */
    fun creds(m: Map<*, *>, k: String): List<Pair<String, List<String>>> =
        (m[k] as? List<*>).orEmpty().mapNotNull { e ->
            val c = e as? Map<*, *> ?: return@mapNotNull null
            val id = c["id"] as? String ?: return@mapNotNull null
            id to (c["transports"] as? List<*>).orEmpty()
                .mapNotNull { it as? String }
                .filter { it in PasskeyJson.TRANSPORTS }
        }

    /** The account's passkeys; entries without an id are skipped. */
    fun passkeysOf(m: Map<*, *>): List<Passkey> =
        (m["passkeys"] as? List<*>).orEmpty().mapNotNull { e ->
            val p = e as? Map<*, *> ?: return@mapNotNull null
            val id = p["id"] as? Long ?: return@mapNotNull null
            Passkey(
                id,
                p["label"] as? String ?: "",
                p["created_at"] as? Long ?: 0L,
                p["last_used_at"] as? Long ?: 0L,
                p["current"] == true,
            )
        }

    fun createFinishBody(holdId: String, wallet: String, popSig: ByteArray, credential: String, label: String): String =
        MiniJson.obj(
            "hold_id" to holdId,
            "wallet" to wallet,
            "signature" to Base64.getEncoder().encodeToString(popSig),
            "credential" to MiniJson.Raw(credential),
            "label" to label,
        ).json
}
