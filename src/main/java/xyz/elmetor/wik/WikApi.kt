/*
 * Sends JSON requests to wik origins over OkHttp and turns the answers into JSONObject values or
 * wall items. `call` picks the target, which HubOnly may reroute when no bearer is given, and
 * hands it to `callAt`. When the server answers with a hub-only error, `call` retries once at the
 * PayHub origin. I/O failures at a rerouted or hub target become HubUnreachable. `callAt` attaches
 * the stored token, caps the body size, reports each answer to ServerSessionVerdict and throws
 * ApiError on failure, while `socialOrigin` picks and memoises an origin whose /health advertises
 * the social feature.
 */
package xyz.elmetor.wik

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object WikApi {

    const val HYPE_V2 = "v2"
    const val PRICES_V2 = "prices_v2"
    const val SHOP_LOG = "WikShop"
    const val WALL_ORIGIN_TIMEOUT_MS = 8000L
    private const val JSON_CALL_TIMEOUT_S = 60L

    @Volatile
    private var identityPostForTest: ((String, Map<String, String>) -> JSONObject)? = null

    private const val IDENTITY_TAG = "WikIdentity"
    /**
     * SupervisorJob keeps one failed job from cancelling its siblings, and the handler logs any
     * failure that escapes a job.
     */
    private val identityScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoroutineExceptionHandler { _, e -> Log.e(IDENTITY_TAG, "publish failed: $e") },
    )
    private val identityLocks = ConcurrentHashMap<String, Mutex>()
    /**
     * Anchored at both ends, so only a whole string of 1 to 40 ASCII digits matches.
     */
    private val BASE_RE = Regex("^[0-9]{1,40}$")

    /**
     * Built once on first use, and every request passes through WikWrites.interceptor; the 8 s
     * read timeout applies to each read, not to the whole exchange.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(WikWrites.interceptor)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }
    /**
     * newBuilder shares the interceptor and connection pool with `http` and adds a 60 s limit on
     * the entire call.
     */
    private val jsonHttp: OkHttpClient by lazy {
        http.newBuilder().callTimeout(JSON_CALL_TIMEOUT_S, TimeUnit.SECONDS).build()
    }
    /**
     * 8 MiB, that is 8,388,608 bytes; the health probe allows only 65,536.
     */
    private const val JSON_BODY_MAX_BYTES = 8L * 1024 * 1024
    private const val HEALTH_BODY_MAX_BYTES = 64L * 1024

    fun call(context: Context, origin: String, method: String, path: String,
             body: JSONObject? = null, bearer: String? = null): JSONObject {
        // Only calls without an explicit bearer are eligible for hub routing and for the hub-only
        // fallback below.
        val sendRoom = bearer == null
        val routed = if (sendRoom) HubOnly.routed(context, origin, path) else origin
        // The reference check is a fast path; even a different string counts as a reroute only if
        // it normalises to a different URL than the origin.
        val hubRewritten = routed !== origin &&
            RoomRegistry.normaliseUrl(routed) != RoomRegistry.normaliseUrl(origin)
        try {
            // Direct calls let IOException propagate unchanged.
            if (!hubRewritten) return callAt(context, routed, method, path, body, bearer)
            // A rerouted call that cannot reach its target surfaces as HubUnreachable.
            try {
                return callAt(context, routed, method, path, body, bearer)
            } catch (e: IOException) {
                throw if (e is HubUnreachable) e else HubUnreachable(routed, e)
            }
        } catch (e: ApiError) {
            // An ApiError from either branch lands here and is rethrown untouched unless it is a
            // hub-only refusal on an unbearered call.
            if (!sendRoom || !HubOnly.isHubOnly(e)) throw e
            val hub = PayHub.origin(context, routed)
            // Retrying at the same normalised origin would only repeat the refusal, so at most one
            // hop to the hub is made.
            if (RoomRegistry.normaliseUrl(hub) == RoomRegistry.normaliseUrl(routed)) throw e
            Log.i(
                "WikHub",
                "410 hub_only from ${RoomRegistry.hostOf(routed)} " +
                    "${MsgLink.redactInvite(path.substringBefore('?'))} -> asked at ${RoomRegistry.hostOf(hub)}",
            )
            try {
                // Passing a null bearer makes callAt use the token stored for the hub origin; an
                // ApiError from this retry propagates as is.
                return callAt(context, hub, method, path, body, null)
            } catch (io: IOException) {
                throw if (io is HubUnreachable) io else HubUnreachable(hub, io)
            }
        }
    }

    // Reads the body as text, refusing bodies over cap without reading them.
    private fun cappedText(resp: Response, cap: Long, path: String): String {
        // A missing body reads as an empty string.
        val b = resp.body ?: return ""
        val declared = b.contentLength()
        val source = b.source()
        // contentLength is -1 when undeclared, so then only the probe decides: request(cap + 1)
        // returns true only if more than cap bytes exist, so a body of exactly cap bytes passes.
        if (declared > cap || source.request(cap + 1)) {
            Log.w(
                "WikApi",
                "${MsgLink.redactInvite(path)} answered ${resp.code} with a body over $cap B " +
                    "(declared $declared) -- refused unread",
            )
            throw ApiError(resp.code, "response_too_large")
        }
        // Once the probe returned false the source is exhausted, so the buffer already holds the
        // whole body.
        return source.buffer.readUtf8()
    }

    private fun callAt(context: Context, origin: String, method: String, path: String,
                       body: JSONObject?, bearer: String?): JSONObject {
        // An explicit bearer wins over the stored token; a blank result sends neither the
        // Authorization nor the build header.
        val holder = bearer ?: WikPrefs.tokenFor(context.applicationContext, origin)
        val req = Request.Builder().url("$origin$path")
        if (holder.isNotBlank()) req.header("Authorization", "Bearer $holder")
        if (holder.isNotBlank()) req.header("X-Wik-Build", "183")
        // The language header goes only on POST /messages, and only when ConnectionModule supplies
        // one for this origin.
        if (method == "POST" && path == "/messages") {
            val lang = ConnectionModule.langWire(origin)
            if (lang != null) req.header("X-Wik-Lang", lang)
        }
        val reqBody = body?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
        // OkHttp requires a body for PUT, POST and PATCH, so an empty one without a media type
        // stands in when none is given.
        when (method) {
            "GET" -> req.get()
            "PUT" -> req.put(reqBody ?: "".toRequestBody(null))
            "POST" -> req.post(reqBody ?: "".toRequestBody(null))
            "PATCH" -> req.patch(reqBody ?: "".toRequestBody(null))
            "DELETE" -> if (reqBody != null) req.delete(reqBody) else req.delete()
            else -> throw IllegalArgumentException("WikApi.call: unknown method $method")
        }
        jsonHttp.newCall(req.build()).execute().use { resp ->
            val text = cappedText(resp, JSON_BODY_MAX_BYTES, path)
            // A parse failure yields an empty object so that error answers still produce an
            // ApiError with a code.
            var unreadable = false
            val obj = try {
                JSONObject(text)
            } catch (e: Exception) {
                unreadable = true
                JSONObject()
            }
            if (!resp.isSuccessful) {
                try {
                    ServerSessionVerdict.answered(
                        context, origin, path, resp.code, obj.optString("error", ""), holder.isNotBlank(),
                    )
                } catch (e: Exception) {
                    Log.w("WikAuth", "verdict not recorded: ${e.javaClass.simpleName}")
                }
                // A 401 on a stored token, as opposed to a caller's bearer, is additionally
                // reported as a hub refusal; failures in reporting are only logged.
                if (resp.code == 401 && bearer == null && holder.isNotBlank()) {
                    try {
                        ServerSessionVerdict.hubRefusedToken(context, origin, path, holder)
                    } catch (e: Exception) {
                        Log.w("WikAuth", "hub refusal not recorded: ${e.javaClass.simpleName}")
                    }
                }
                // The error code comes from the body's "error" field, else e.g. a 503 with an HTML
                // body gives "http_503"; the parsed object rides along.
                throw ApiError(resp.code, obj.optString("error", "http_${resp.code}"), obj)
            }
            // A successful answer with non-blank, non-JSON text is reported as 404 not_found,
            // while a blank one returns an empty JSONObject.
            if (unreadable && text.isNotBlank()) {
                Log.w(
                    "WikApi",
                    "$method ${MsgLink.redactInvite(path)} answered ${resp.code} with a " +
                        "body that is not JSON (${text.length} chars)",
                )
                throw ApiError(404, "not_found")
            }
            try {
                // Unlike the failure path, success flags the token only when the stored token was
                // used.
                ServerSessionVerdict.answered(
                    context, origin, path, resp.code, "",
                    holder.isNotBlank() && bearer == null,
                )
            } catch (e: Exception) {
                Log.w("WikAuth", "verdict not recorded: ${e.javaClass.simpleName}")
            }
            return obj
        }
    }

    private val socialMemo = SocialPick.Memo()

    /**
     * Three outcomes: null means unknown (5xx or any exception), true only when features.social is
     * true, and false otherwise, including an empty body, read as "{}", or unparsable JSON.
     */
    private fun hasSocial(origin: String): Boolean? =
        try {
            jsonHttp.newCall(Request.Builder().url("$origin/health").build()).execute().use { resp ->
                if (resp.code >= 500) return@use null
                val text = cappedText(resp, HEALTH_BODY_MAX_BYTES, "/health").ifEmpty { "{}" }
                (try { JSONObject(text) } catch (e: Exception) { JSONObject() })
                    .optJSONObject("features")?.optBoolean("social") == true
            }
        } catch (e: Exception) {
            null
        }

    fun isSignedLive(context: Context, origin: String): Boolean {
        val app = context.applicationContext
        // SocialPick.wasSigned combines a "live" stored session state with whether the server has
        // refused this origin.
        return SocialPick.wasSigned(
            WikPrefs.sessionStateOf(app, origin) == "live",
            ServerSessionVerdict.isRefused(origin),
        )
    }

    fun forgetSocialOrigin(why: String = "refused") {
        // Nothing is logged when no origin had been chosen.
        val forgotten = socialMemo.forget() ?: return
        Log.i("WikAuth", "social origin ${RoomRegistry.hostOf(forgotten)} forgotten why=$why")
    }

    fun socialOrigin(context: Context): String? {
        // A memoised choice returns without any network traffic.
        socialMemo.chosen?.let { return it }
        // The generation is read before listing and probing, and pick receives it with the
        // candidates.
        val gen = socialMemo.gen()
        val app = context.applicationContext
        // Duplicates are removed after normalisation, so two spellings of one origin are probed
        // once.
        val known = RoomRegistry.knownOrigins(app)
            .map { RoomRegistry.normaliseUrl(it) }
            .filter { it.isNotBlank() }
            .distinct()
        val signed: (String) -> Boolean = { o -> isSignedLive(app, o) }
        val ordered = SocialPick.order(known, RoomRegistry::isHubOrigin, RoomRegistry::isLanUrl, signed)
        // pick probes candidates with hasSocial; `restored` reports whether the result came from
        // memory and is only logged.
        val (pick, restored) = socialMemo.pick(ordered, SystemClock.elapsedRealtime(), gen, ::hasSocial)
        if (pick != null) {
            Log.i(
                "WikAuth",
                "social origin chosen host=${RoomRegistry.hostOf(pick)} why=" +
                    SocialPick.why(RoomRegistry.isHubOrigin(pick), RoomRegistry.isLanUrl(pick), signed(pick)) +
                    " of ${ordered.size} known remembered=$restored",
            )
        }
        return pick
    }

    /**
     * Each call makes a full GET /me; errors propagate as ApiError.
     */
    fun myAvatar(context: Context, origin: String): String =
        call(context, origin, "GET", "/me").optString("avatar", "")

    fun referral(context: Context, origin: String): Referral? =
        Referral.from(call(context, origin, "GET", "/me"))

    /**
     * A post that fails to parse becomes null so the wall item itself still loads.
     */
    private fun postOf(o: JSONObject, origin: String): WsMessage.HistoryItem? =
        try {
            PostWire.historyItem(o, origin)
        } catch (e: Exception) {
            Log.w("WikApi", "wall post ${o.optString("id")} unreadable: $e")
            null
        }

    private fun parseItem(o: JSONObject, origin: String): WallItem {
        // File items take their text from the caption, where org.json would turn a JSON null into
        // the string "null", hence the isNull check; other items use "text".
        val isFile = o.optString("kind") == "file"
        // Parsing is not pure: learning the sender colour also feeds PeopleLooks for this origin.
        return WallItem(
            id = o.optString("id"),
            seq = o.optLong("seq", 0L),
            isFile = isFile,
            text = if (isFile) (if (!o.isNull("caption")) o.optString("caption", "") else "") else PostWire.str(o, "text"),
            filename = PostWire.str(o, "filename"),
            itemCount = o.optJSONArray("items")?.length() ?: 0,
            postedAt = o.optLong("ts", 0L),
            senderColor = PeopleColors.learnFrom(o, "sender_account", "sender_color")
                .also { PeopleLooks.learnFrom(o, "sender_account", "sender_look", origin) },
            senderUser = PostWire.str(o, "sender_user"),
            senderAvatar = PostWire.str(o, "sender_avatar"),
            room = RoomRegistry.ServerRoom.from(o.optJSONObject("room")),
            num = o.optLong("num", 0L),
            contentType = PostWire.str(o, "mime_type"),
            post = postOf(o, origin),
            reactOptIn = o.optBoolean("wall_react", false),
            colorAccount = PostWire.str(o, "color_account"),
        )
    }

    /**
     * Non-object entries are skipped, and items and json grow together so json[i] is always the
     * raw form of items[i].
     */
    private fun parsePage(d: JSONObject, origin: String): WallPage {
        val arr = d.optJSONArray("items") ?: JSONArray()
        val items = ArrayList<WallItem>(arr.length())
        val json = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let {
                items.add(parseItem(it, origin))
                json.add(it.toString())
            }
        }
        // `mine` records only whether the key is present, not its value.
        val mine = d.has("mine")
        return WallPage(
            items, d.optLong("next", 0L), d.optBoolean("more", false),
            d.optString("scope", ""), d.optString("rooms", ""), mine, json,
        )
    }

    /**
     * Re-parsing a stored row repeats the colour and look learning; any failure yields null
     * instead of throwing.
     */
    fun wallItemOf(wire: String, origin: String): WallItem? =
        try {
            parseItem(JSONObject(wire), origin)
        } catch (e: Exception) {
            Log.w("WikApi", "stored wall row unreadable: ${e.message}")
            null
        }

}
