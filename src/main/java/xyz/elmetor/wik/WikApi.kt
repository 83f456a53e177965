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
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.math.BigDecimal
import java.math.BigInteger
import java.net.URLEncoder
import java.time.Instant
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object WikApi {

    const val HYPE_V2 = "v2"
    const val PRICES_V2 = "prices_v2"
    const val SHOP_LOG = "WikShop"
    const val WALL_ORIGIN_TIMEOUT_MS = 8000L
    private const val JSON_CALL_TIMEOUT_S = 60L

    /** Test seam: when set, replaces the POST in setIdentity and nothing around it. */
    @Volatile
    internal var identityPostForTest: ((String, Map<String, String>) -> JSONObject)? = null

    private const val IDENTITY_TAG = "WikIdentity"
    /**
     * SupervisorJob keeps one failed job from cancelling its siblings, and the handler logs any
     * failure that escapes a job.
     */
    private val identityScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoroutineExceptionHandler { _, e -> Log.e(IDENTITY_TAG, "publish failed: $e") },
    )
    /**
     * Entries are only ever added, one Mutex per normalised origin, and none is removed.
     */
    private val identityLocks = ConcurrentHashMap<String, Mutex>()
    /**
     * Whole-string match: a nonzero first digit, then digits. "120" passes, while "012", "+5",
     * "1,000" and "0" itself do not.
     */
    private val BASE_RE = Regex("""[1-9][0-9]*""")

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

    /** [call] with GET and no body, under the session stored for [origin]. */
    fun get(context: Context, origin: String, path: String): JSONObject =
        call(context, origin, "GET", path)

    /** [call] with POST and an empty body, under the session stored for [origin]. */
    fun post(context: Context, origin: String, path: String): JSONObject =
        call(context, origin, "POST", path)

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
        val (pick, restored) = socialMemo.pick(ordered, SystemClock.elapsedRealtime(), gen) { hasSocial(it) == true }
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
            fileCount = o.optJSONArray("items")?.length() ?: 0,
            ts = o.optLong("ts", 0L),
            account = PeopleColors.learnFrom(o, "sender_account", "sender_color")
                .also { PeopleLooks.learnFrom(o, "sender_account", "sender_look", origin) },
            user = PostWire.str(o, "sender_user"),
            avatar = PostWire.str(o, "sender_avatar"),
            room = RoomRegistry.ServerRoom.from(o.optJSONObject("room")),
            num = o.optLong("num", 0L),
            mimeType = PostWire.str(o, "mime_type"),
            post = postOf(o, origin),
            canReact = o.optBoolean("wall_react", false),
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

    /*
     * Talks to each origin's server through the shared call helper and turns its JSON replies into the
     * object's value types: walls, located posts, rooms, link unfurls, bookmarks and reactions.
     * wallRound is the one concurrent path: it sends one wall read per origin to a lazily built daemon
     * pool, then collects them in order under a single 8 s deadline, so a slow origin becomes a
     * WallMiss rather than holding up the rest. identify and bookmarkWord catch failures and turn them
     * into a null or a text to show, while the other calls let any exception from call reach their
     * caller. bookmarkWord changes BookmarkStore only after the server accepted the change.
     */
    // This file is one part of the WikApi object. It holds the wall gathering, room lookup,
    // unfurl, bookmark and reaction calls, along with the miss holder they use. The other
    // members of the object are declared in the other parts.
    //
    // Members used here but declared elsewhere:
    //   fun call(context: Context, origin: String, method: String, path: String, body: JSONObject? = null, arg: String? = null): JSONObject
    //   private fun parsePage(d: JSONObject, origin: String): WallPage
    //   class DmThread
    //   class Located
    //   class Reacted
    //   class UnfurlPost
    //   class Unfurled
    //   class WallPage

    /** One origin's wall that could not be read in a round, with the reason. */
    class WallMiss(val origin: String, val error: Throwable)

    /**
     * A null object gives null. A missing "peer" object, or missing peer fields, become empty
     * strings through orEmpty, and a missing note becomes "".
     */
    private fun parseThread(o: JSONObject?): DmThread? {
        if (o == null) return null
        val peer = o.optJSONObject("peer")
        return DmThread(
            id = o.optString("id"),
            status = o.optString("status"),
            note = o.optString("note", ""),
            mine = o.optBoolean("mine", false),
            peerAccount = peer?.optString("account", "").orEmpty(),
            peerName = peer?.optString("name", "").orEmpty(),
            peerAvatar = peer?.optString("avatar", "").orEmpty(),
            room = RoomRegistry.ServerRoom.from(o.optJSONObject("room")),
            unread = o.optInt("unread", 0),
        )
    }

    /** The paging suffix every wall read shares: empty unless [before] is positive. */
    private fun pageQuery(before: Long): String = if (before > 0) "&before=$before" else ""

    /**
     * scope and rooms are placed into the query as they stand. For example, mine=false,
     * scope="all", rooms="a", before=0 gives "/wall?scope=all_but_me&rooms=a&mine=0".
     */
    fun wall(context: Context, origin: String, scope: String, rooms: String, mine: Boolean, before: Long): WallPage {
        // Not my own wall: an "all" scope is sent as "all_but_me".
        val del = if (!mine && scope == "all") "all_but_me" else scope
        // "&mine=0" is added only when the wall is not my own, so mine=true, scope="x", rooms="a",
        // before=1700 gives "/wall?scope=x&rooms=a&before=1700".
        val q = "/wall?scope=$del&rooms=$rooms" + (if (mine) "" else "&mine=0") + pageQuery(before)
        return parsePage(call(context, origin, "GET", q), origin)
    }

    /** The raw text of the family list a hub serves at GET /config/servers. */
    fun familyListText(context: Context, hub: String): String = call(context, hub, "GET", "/config/servers").toString()

    /** The raw text of an origin's GET /health answer. */
    fun healthText(context: Context, origin: String): String = call(context, origin, "GET", "/health").toString()

    /** Known origins, normalised, that hold a token and are signed in live, without repeats. */
    fun wallOrigins(context: Context): List<String> {
        val app = context.applicationContext
        // Normalising comes before the filter and distinct, so two spellings of one origin
        // collapse to a single entry, and an origin that normalises to blank is dropped before its
        // token is looked up.
        return RoomRegistry.knownOrigins(app)
            .map { RoomRegistry.normaliseUrl(it) }
            .filter { it.isNotBlank() && WikPrefs.tokenFor(app, it).isNotBlank() && isSignedLive(app, it) }
            .distinct()
    }

    /**
     * The pool is built on the first wallRound call. A cached pool starts threads as they are
     * needed and reuses idle ones, and the threads are daemons so they do not keep the process
     * alive.
     */
    private val wallPool: ExecutorService by lazy {
        Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "wik-wall-gather").apply { isDaemon = true }
        }
    }

    /** Reads every asked origin's wall at once. Each origin maps to its WallPage, or to a WallMiss
     *  when it failed or did not answer within the round's shared 8 s deadline. */
    fun wallRound(context: Context, asks: List<Pair<String, Long>>, scope: String, rooms: String, mine: Boolean): Map<String, Any> {
        val app = context.applicationContext
        // Every read is submitted before any result is awaited, so the reads run side by side and
        // the total wait is bounded by one deadline rather than the sum of all of them.
        val futures = asks.map { (origin, before) ->
            origin to wallPool.submit(Callable { wall(app, origin, scope, rooms, mine, before) })
        }
        // Entries keep the order of asks. If an origin is asked twice, its later result overwrites
        // the earlier one.
        val out = LinkedHashMap<String, Any>()
        val deadline = System.currentTimeMillis() + WALL_ORIGIN_TIMEOUT_MS
        for ((origin, future) in futures) {
            out[origin] = try {
                // The wait is whatever time is left of the shared deadline. Once the deadline has
                // passed, each later origin still gets 1 ms, so reads that have already finished
                // are still collected instead of being counted as misses.
                future.get((deadline - System.currentTimeMillis()).coerceAtLeast(1L), TimeUnit.MILLISECONDS)
            } catch (e: ExecutionException) {
                // The cause is unwrapped so the miss carries the exception the wall call itself
                // threw.
                WallMiss(origin, e.cause ?: e)
            } catch (e: TimeoutException) {
                // Cancelling with interruption asks the worker to stop, so a late read does not
                // keep holding a pool thread.
                future.cancel(true)
                WallMiss(origin, e)
            } catch (e: InterruptedException) {
                future.cancel(true)
                // The interrupt flag is set again so the caller can still see that it was
                // interrupted.
                Thread.currentThread().interrupt()
                WallMiss(origin, e)
            }
        }
        // Every asked origin has an entry. Each value is either a WallPage or a WallMiss, so
        // callers must check its type.
        return out
    }

    /** Asks for access by message or room id; [key] must be "msg" or "room". */
    fun askAccess(context: Context, origin: String, key: String, value: String): Boolean {
        // A bad key throws IllegalArgumentException before any request is sent.
        require(key == "msg" || key == "room") { "askAccess key $key" }
        return call(context, origin, "POST", "/locate/access", JSONObject().put(key, value)).optBoolean("sent", false)
    }

    fun locate(context: Context, origin: String, id: String): Located {
        val d = call(context, origin, "GET", "/locate/$id")
        val roomSlug = d.optString("room", "")
        val roomName = d.optString("room_name", roomSlug)
        // The room has no id. Its name falls back to the slug, and it counts as the default room
        // when the reply names no slug.
        val room = RoomRegistry.ServerRoom("", roomSlug, roomName, "", "personal", isDefault = roomSlug.isBlank())
        // The id falls back to the asked id when the reply has none, and num is 0 when it is
        // missing.
        return Located(room, d.optString("id", "").ifBlank { id }, d.optLong("num", 0L))
    }

    /** Resolves a room without an id through the origin's /health; null when the server names no room. */
    fun identify(context: Context, origin: String, room: RoomRegistry.ServerRoom): RoomRegistry.ServerRoom? {
        // A room that already has an id is returned without any request.
        if (room.id.isNotBlank()) return room
        // Lowercasing with Locale.ROOT keeps the slug the same whatever the device's locale is.
        val slug = room.slug.trim().lowercase(Locale.ROOT)
        return try {
            val d = call(context, origin, "GET",
                "/health" + if (slug.isNotBlank()) "?room=" + URLEncoder.encode(slug, "UTF-8") else "")
            val here = d.optJSONObject("room")
            val hereId = if (here != null) str(here, "id") else ""
            // With a slug, the answer is taken from "target_room". Without one, it is the server's
            // own "room".
            val found = RoomRegistry.ServerRoom.from(if (slug.isNotBlank()) d.optJSONObject("target_room") else here)
            if (found != null && found.id.isNotBlank()) {
                // Blank name and icon are filled from the asked room. For example, slug "news"
                // with target_room id "r2" and room id "r2" gives isDefault true.
                found.copy(
                    name = found.name.ifBlank { room.name },
                    icon = found.icon.ifBlank { room.icon },
                    isDefault = found.isDefault || (hereId.isNotBlank() && found.id == hereId),
                )
            } else {
                // The caller gets null and no exception, both here and on any failure below.
                Log.w("WikRooms", "identify ${RoomRegistry.hostOf(origin)} slug=${slug.ifBlank { "-" }}: the server named no room id -- nothing is created")
                null
            }
        } catch (e: Exception) {
            Log.w("WikRooms", "identify ${RoomRegistry.hostOf(origin)} slug=${slug.ifBlank { "-" }} failed: $e -- nothing is created")
            null
        }
    }

    /** The string at [key], or "" when it is missing or JSON null. */
    private fun str(o: JSONObject, key: String): String = if (o.isNull(key)) "" else o.optString(key, "")

    /**
     * The asked url is URL-encoded into the query. A blank url falls back to the asked one, and a
     * blank kind falls back to "none". The values are passed by position, so their order must
     * follow Unfurled's constructor. posted_at becomes null when it is JSON null, missing or not
     * positive.
     */
    fun unfurl(context: Context, origin: String, url: String): Unfurled {
        val d = call(context, origin, "GET", "/unfurl?url=" + URLEncoder.encode(url, "UTF-8"))
        val post = d.optJSONObject("post")
        return Unfurled(
            str(d, "url").ifBlank { url },
            str(d, "kind").ifBlank { "none" },
            str(d, "reason"),
            str(d, "site"),
            str(d, "title"),
            str(d, "description"),
            str(d, "author"),
            str(d, "name"),
            str(d, "handle"),
            str(d, "thumb"),
            str(d, "avatar"),
            str(d, "media"),
            str(d, "embed"),
            post?.let {
                // A post is built only when the reply holds a "post" object; otherwise the field
                // is null.
                UnfurlPost(str(it, "id"), it.optLong("num", 0L), str(it, "room_slug"), str(it, "mime"), str(it, "filename"))
            },
            d.optLong("fetched_at", 0L),
            if (d.isNull("posted_at")) null else d.optLong("posted_at", 0L).takeIf { it > 0L },
            str(d, "room_icon"),
            str(d, "video"),
            PeopleLooks.cardLook(d, "look", origin),
            str(d, "text"),
        )
    }

    /**
     * The id is URL-encoded into the path, the reply is ignored, and any error from call reaches
     * the caller.
     */
    fun deletePost(context: Context, origin: String, id: String) {
        call(context, origin, "DELETE", "/messages/" + URLEncoder.encode(id, "UTF-8"))
    }

    fun bookmarkSet(context: Context, origin: String, id: String, on: Boolean) {
        // Turning the bookmark on sends PUT and turning it off sends DELETE, both on the same
        // path.
        call(context, origin, if (on) "PUT" else "DELETE", "/bookmarks/$id")
    }

    /** Sets the bookmark on the server and, when that worked, locally; returns "" or the text to show. */
    fun bookmarkWord(context: Context, origin: String, id: String, on: Boolean): String {
        val app = context.applicationContext
        val word = try {
            bookmarkSet(app, origin, id, on)
            ""
        } catch (e: ApiError) {
            // A 404 means the message is gone. Any other server error is shown with its error
            // text.
            if (e.code == 404) tr(R.string.chat_link_message_gone_toast)
            else tr(R.string.chat_not_done_toast_format, WikErrors.text(e.error))
        } catch (e: Exception) {
            // Any other failure is logged and shown as the host being unreachable.
            Log.w("WikApi", "bookmark on ${RoomRegistry.hostOf(origin)} failed: $e")
            tr(R.string.common_could_not_reach_format, RoomRegistry.hostOf(origin))
        }
        // The local store changes only when the server accepted the change, so a failure leaves
        // local state as it was.
        if (word.isBlank()) BookmarkStore.set(app, origin, id, on)
        return word
    }

    fun react(context: Context, origin: String, postId: String, emoji: String, label: String): Reacted {
        // The postId goes into the path without encoding. The "reactions_full" error is turned
        // into a flag, and the whole raw reply is kept as text.
        val d = call(context, origin, "POST", "/wall/react/$postId", JSONObject().put("emoji", emoji).put("label", label))
        return Reacted(
            PostWire.reactionsOf(d.optJSONObject("reactions")),
            d.optString("error", "") == "reactions_full",
            PostWire.reactionsOf(d.optJSONObject("reaction_accounts")),
            PostWire.reactionFacesOf(d.optJSONObject("reaction_faces"), origin),
            d.toString(),
        )
    }

    /**
     * Returns "" when the reply has no "wallet".
     */
    fun myAccount(context: Context, origin: String): String =
        call(context, origin, "GET", "/me").optString("wallet", "")

    /*
     * Wraps HTTP calls to a host's wall, bookmark, people, review, room and direct-message endpoints.
     * Each call goes through call with a method and path, and fields are read from the JSON reply with
     * a fallback default for each. Only bookmarks works across hosts: it polls every known origin that
     * has a token, merges the posts into one list sorted by bookmark time, and counts how many hosts
     * were polled and how many answered 404. Profiles, threads and wall pages are built by parseThread
     * and parsePage, and paging cursors come from pageQuery. Errors from call reach the caller
     * everywhere except bookmarks, which skips a host that fails.
     */
    /**
     * Calls to a host's wall, bookmark, people, review, room and direct-message
     * endpoints.
     */

    /** Every bookmarked post, across all servers the caller holds a token for,
     *  newest-bookmarked first.
     *
     *  One fetch per server. A post whose payload carries no usable room gets
     *  it resolved through [identify], once per distinct room id; the post is
     *  kept either way. */
    fun bookmarks(context: Context): BookmarkGather {
        // The application context is used for every registry, prefs and call lookup below.
        val app = context.applicationContext
        // Origins are normalised before the token check and distinct(), so origins that normalise
        // to the same string are fetched once, and an origin with no stored token is never polled.
        val origins = RoomRegistry.knownOrigins(app)
            .map(RoomRegistry::normaliseUrl)
            .filter { it.isNotBlank() && WikPrefs.tokenFor(app, it).isNotBlank() }
            .distinct()
        // Tagged with when they were bookmarked, for the newest-first sort.
        val collected = ArrayList<Pair<Long, WallItem>>()
        // Only an origin that answered gets a key in held, even when it holds no bookmarks, so a
        // missing key means that host's fetch failed.
        val held = HashMap<String, HashSet<String>>()
        var gone = 0
        // Every attempted origin counts toward polled, but only 404 answers count toward gone. For
        // example, with three origins where one returns 404 and one times out, polled is 3, gone
        // is 1 and held has one key.
        var polled = 0
        for (origin in origins) {
            polled++
            val resp = try {
                call(app, origin, "GET", "/bookmarks")
            } catch (e: ApiError) {
                // Any other ApiError code, or any other exception, skips the origin without
                // counting it.
                if (e.code == 404) gone++
                continue
            } catch (_: Exception) {
                continue
            }
            // A reply without a bookmarks array reads as empty, so the origin still gets an empty
            // set in held.
            val arr = resp.optJSONArray("bookmarks") ?: JSONArray()
            val postIds = HashSet<String>(arr.length())
            val rooms = HashMap<String, RoomRegistry.ServerRoom?>()
            for (i in 0 until arr.length()) {
                val b = arr.optJSONObject(i) ?: continue
                val postId = b.optString("post_id", "")
                // Blank post ids are neither kept nor tiled. A repeated id collapses in the set
                // but still yields its own tile.
                if (postId.isBlank()) continue
                postIds += postId
                val roomId = b.optString("room", "")
                val fileName = b.optString("file_name", "")
                // The room name falls back to the room id when the host sends none.
                val roomName = b.optString("room_name", roomId)
                val post = b.optJSONObject("post")
                // Prefer the room carried by the post; otherwise resolve the
                // bookmark's own room, once per room id.
                val room = post
                    ?.let { p -> RoomRegistry.ServerRoom.from(p.optJSONObject("room")) }
                    ?.takeIf { sr -> sr.id.isNotBlank() }
                    ?: if (roomId in rooms) rooms[roomId] else run {
                        // The rooms map is per origin, so each room id is passed to identify at
                        // most once per host, even when it names no room. The placeholder carries
                        // the room id as its slug, and it is the default room only when that is blank.
                        identify(
                            app, origin,
                            RoomRegistry.ServerRoom(
                                id = "", slug = roomId, name = roomName, icon = "",
                                kind = "personal", isDefault = roomId.isBlank(),
                            ),
                        ).also { rooms[roomId] = it }
                    }
                // A missing bookmarked_at reads as 0, so that bookmark sorts after any with a
                // positive timestamp.
                val bookmarkedAt = b.optLong("bookmarked_at", 0L)
                val hasFile = fileName.isNotBlank()
                // A bookmark payload carries at most a file name, so the size is 0 and the count
                // is 1 or 0.
                val tile = WallItem(
                    id = postId,
                    seq = 0L,
                    text = PostWire.str(b, "text"),
                    isFile = hasFile,
                    filename = fileName,
                    fileCount = if (hasFile) 1 else 0,
                    ts = b.optLong("created_at", 0L),
                    account = PeopleLooks.learnFrom(b, "sender_account", "sender_look", origin),
                    user = PostWire.str(b, "sender_name"),
                    avatar = PostWire.str(b, "sender_avatar"),
                    room = room,
                    num = b.optLong("num", 0L),
                    origin = origin,
                    post = post?.let { postOf(it, origin) },
                    canReact = post?.optBoolean("wall_react", false) == true,
                    colorAccount = PostWire.str(b, "color_account"),
                )
                collected += bookmarkedAt to tile
            }
            held[origin] = postIds
        }
        // The sort is stable, so bookmarks with equal timestamps keep fetch order: origin order
        // first, then array order.
        collected.sortByDescending { it.first }
        // All bookmarks go into a single page built with the fixed values 0L and false.
        return BookmarkGather(
            page = WallPage(collected.map { it.second }, 0L, false),
            servers = polled, unsupported = gone, idsByOrigin = held,
        )
    }

    /**
     * A user's page: the public profile plus one page of its posts, older
     * than [before].
     */
    fun userPage(context: Context, origin: String, account: String, before: Long): Pair<Profile, WallPage> {
        // Asks for 30 posts, with pageQuery adding the cursor for before.
        val resp = call(context, origin, "GET", "/wall/user/$account?limit=30" + pageQuery(before))
        // The profile's account is the learned look, or the requested account when that comes back
        // blank.
        val look = PeopleColors.learnFrom(resp, "account", "color").ifBlank { account }
        // An absent friend field is passed to WikFriends.stateOf as none.
        val state = resp.optString("friend", "none")
        val dm = resp.optJSONObject("dm")
        // The thread's peer is named after the account asked for.
        if (dm != null) dm.put("peer", JSONObject().put("account", account))
        val profile = Profile(
            account = look,
            name = resp.optString("name", ""),
            avatar = resp.optString("avatar", ""),
            bio = resp.optString("bio", ""),
            me = resp.optBoolean("me", false),
            following = resp.optBoolean("following", false),
            followsMe = resp.optBoolean("follows_me", false),
            blocked = resp.optBoolean("blocked", false),
            followers = resp.optInt("followers", 0),
            followingCount = resp.optInt("following_count", 0),
            dm = parseThread(dm),
            friend = WikFriends.stateOf(state),
        )
        // The profile and the page are both read from the same single response.
        return profile to parsePage(resp, origin)
    }

    /**
     * The caller's following and followers. A missing following list reads as
     * empty; a missing followers list stays `null`.
     */
    fun graph(context: Context, origin: String): Graph {
        val resp = call(context, origin, "GET", "/wall/following")
        // Both lists come from one request to the following endpoint.
        return Graph(accounts(resp.optJSONArray("following")) ?: emptyList(), accounts(resp.optJSONArray("followers")))
    }

    /**
     * A null array gives null. Otherwise the list has exactly one entry per index, with an empty
     * string as the fallback, so blank accounts are kept here.
     */
    fun accounts(arr: JSONArray?): List<String>? {
        if (arr == null) return null
        return List(arr.length()) { arr.optString(it, "") }
    }

    /**
     * One list of [account]'s people (`GET /wall/user/<account>/<which>`).
     * Entries without an account are dropped; [People.total] is the server's
     * count, or the list's size when it sends none.
     */
    fun people(context: Context, origin: String, account: String, which: String): People {
        val resp = call(context, origin, "GET", "/wall/user/$account/$which")
        val arr = resp.optJSONArray("people") ?: JSONArray()
        // Entries that are not objects are dropped before mapping, and entries whose learned
        // account is blank are dropped after it.
        val people = List(arr.length()) { arr.optJSONObject(it) }
            .filterNotNull()
            .map { p ->
                Person(
                    account = PeopleColors.learnFrom(p, "account", "color"),
                    name = p.optString("name", ""),
                    avatar = p.optString("avatar", ""),
                    me = p.optBoolean("me", false),
                    following = p.optBoolean("following", false),
                    followsMe = p.optBoolean("follows_me", false),
                )
            }.filter { it.account.isNotBlank() }
        // The more flag defaults to false when the host omits it.
        return People(people, resp.optInt("total", people.size), resp.optBoolean("more", false))
    }

    /** Follow ([on] = true) or unfollow ([on] = false) [account]. */
    fun setFollow(context: Context, origin: String, account: String, on: Boolean) {
        // One path serves both actions; only the HTTP method differs.
        call(context, origin, if (on) "POST" else "DELETE", "/wall/follow/$account")
    }

    /** Block ([on] = true) or unblock ([on] = false) [account]. */
    fun setBlock(context: Context, origin: String, account: String, on: Boolean) {
        call(context, origin, if (on) "POST" else "DELETE", "/wall/block/$account")
        // Only a block makes the local store forget this sender.
        if (on) RoomStore.forgetSenderOf(context, origin, account)
    }

    /**
     * Block [account] and report it in one call. Returns whether the host
     * says the report was stored.
     */
    fun reportUser(
        context: Context,
        origin: String,
        account: String,
        text: String,
        roomId: String? = null,
    ): Boolean {
        // room_id is added only when roomId is non-null, so an empty string is still sent.
        val report = JSONObject().put("text", text)
        if (roomId != null) report.put("room_id", roomId)
        // The same block path as setBlock, but with a report body, so the block and the report
        // happen in one request.
        val resp = call(
            context, origin, "POST",
            "/wall/block/$account",
            JSONObject().put("report", report),
        )
        // This runs whenever call returns, whatever the reported flag says. If call throws, the
        // local store is left untouched.
        RoomStore.forgetSenderOf(context, origin, account)
        // The block is done either way; only the report may be missing.
        val kept = resp.optBoolean("reported", false)
        if (!kept) Log.w("WikApps", "block + report: blocked, the report was NOT stored (reported=${resp.opt("reported")})")
        else Log.i("WikApps", "block + report: stored")
        return kept
    }

    /** Report a message (`POST /review/report`). A reply without a valid
     *  report id fails with `bad_shape`. */
    fun reportMessage(
        context: Context,
        origin: String,
        messageId: String,
        reason: String,
    ): MsgReport {
        val j = call(
            context, origin, "POST",
            "/review/report",
            JSONObject().put("message_id", messageId).put("reason", reason),
        )
        /**
         * A report_id that is not a string, such as a number, becomes empty and fails the check
         * below.
         */
        val id = j.opt("report_id") as? String ?: ""
        /**
         * The host's reply was accepted, so the error carries code 200; callers must not treat the
         * code alone as an HTTP failure.
         */
        if (!WikReview.isReportId(id)) throw ApiError(200, "bad_shape")
        /**
         * Only a JSON boolean true counts as a duplicate; the string "true" reads as false.
         */
        return MsgReport(reportId = id, duplicate = j.opt("duplicate") == true)
    }

    // ── the review queue ────────────────────────────────────────────

    /** `GET /review/caps`. */
    fun reviewCaps(context: Context, origin: String): JSONObject =
        call(context, origin, "GET", "/review/caps")

    /** One page of reports with the given [status]. */
    fun reviewList(context: Context, origin: String, status: String, before: Long): JSONObject =
        call(context, origin, "GET",
            "/review/reports?status=${Uri.encode(status)}${pageQuery(before)}")

    /**
     * Declared for the put call that builds the body; the return type is whatever call returns.
     */
    @Throws(JSONException::class)
    fun reviewOpen(context: Context, origin: String, id: String, messageId: String) =
        call(context, origin, "POST", reviewPath(id, "/open"),
            JSONObject().put("message_id", messageId))

    /** Close a report with an [outcome]. */
    fun reviewClose(
        context: Context, origin: String, id: String, messageId: String, outcome: String,
    ): JSONObject = call(context, origin, "POST", reviewPath(id, "/close"),
        JSONObject().put("message_id", messageId).put("outcome", outcome))

    /** `POST /review/reports/<id>/hold`. */
    fun reviewHold(context: Context, origin: String, id: String, messageId: String) =
        call(context, origin, "POST", reviewPath(id, "/hold"),
            JSONObject().put("message_id", messageId))

    /** `GET /review/verify`. */
    fun reviewVerify(context: Context, origin: String): JSONObject =
        call(context, origin, "GET", "/review/verify")

    /**
     * Builds the path for a review action on one report; every verb passed in starts with a slash.
     */
    private fun reviewPath(id: String, verb: String): String {
        // The id is encoded before it goes into the path.
        val enc = Uri.encode(id)
        return "/review/reports/$enc$verb"
    }

    /**
     * Returns the bio the host echoes back, or an empty string when the reply has none.
     */
    @Throws(JSONException::class)
    fun setBio(context: Context, origin: String, bio: String): String =
        call(context, origin, "POST", "/wall/bio", JSONObject().put("bio", bio))
            .optString("bio", "")

    /** The rooms `GET /rooms` lists on one host; entries that don't parse are
     *  skipped. */
    fun myRooms(context: Context, origin: String): List<RoomRegistry.ServerRoom> {
        val j = call(context, origin, "GET", "/rooms")
        val arr = j.optJSONArray("rooms") ?: JSONArray()
        val out = ArrayList<RoomRegistry.ServerRoom>()
        for (i in 0 until arr.length()) {
            // An index that holds no object, or one that ServerRoom.from rejects, is skipped
            // without error.
            RoomRegistry.ServerRoom.from(arr.optJSONObject(i))?.let { out += it }
        }
        return out
    }

    /** Mark a room read on the host; returns the unread count it answers. */
    fun markRoomRead(context: Context, origin: String, roomKey: String): Int {
        // The room key is URI-encoded, so characters like a slash stay within one segment.
        val j = call(
            context,
            origin,
            "POST",
            "/rooms/${Uri.encode(roomKey)}/read",
        )
        // A reply without an unread field reads as 0.
        return j.optInt("unread", 0)
    }

    // ── direct messages ─────────────────────────────────────────────

    fun dmList(context: Context, origin: String): List<DmThread> {
        // Threads that parseThread rejects are dropped. Each kept thread's peer avatar and account
        // are passed to AvatarRepair.note before the list is returned.
        val j = call(context, origin, "GET", "/dm")
        val arr = j.optJSONArray("threads") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            parseThread(arr.optJSONObject(i))?.also {
                AvatarRepair.note(context, origin, it.peerAvatar, it.peerAccount)
            }
        }
    }

    /**
     * Returns null when the reply has no thread object or parseThread rejects it.
     */
    fun dmRequest(context: Context, origin: String, account: String, note: String): DmThread? {
        val j = call(
            context, origin, "POST",
            "/dm/request/$account", JSONObject().put("note", note),
        )
        return parseThread(j.optJSONObject("thread"))
    }

    /**
     * The verb becomes the last path segment after the thread id, and the reply's thread is parsed
     * as in dmRequest.
     */
    fun dmAnswer(context: Context, origin: String, threadId: String, verb: String): DmThread? {
        val j = call(context, origin, "POST", "/dm/$threadId/$verb")
        return parseThread(j.optJSONObject("thread"))
    }

    /*
     * Wraps a host's REST routes for contacts, friend verbs, room score, capabilities, avatar and
     * picture uploads, and identity publishing. Most routes go through `call` and hand back its parsed
     * JSONObject. The picture uploads build their own multipart OkHttp request and register it with
     * AccountScope while it runs. For identity, publishIdentity starts publishIdentityNow in a
     * background scope. For each host holding a server token, that function takes the host's Mutex,
     * asks DisplayPrefs what is owed, renames the keys through identityField, posts them through
     * setIdentity and records them as stored. identityLocked uses the same per-origin mutexes, so
     * other identity writers never overlap with publishing.
     */

    /**
     * GET /friends/contacts: one Contact per row. `friend` arrives as a string on the wire
     * and becomes a friend state here. Every avatar id is handed to AvatarRepair as it is read.
     */
    fun contacts(context: Context, origin: String): List<Contact> {
        // A reply without a `contacts` array is reported as ApiError(404, "not_found").
        val arr = call(context, origin, "GET", "/friends/contacts").optJSONArray("contacts")
            ?: throw ApiError(404, "not_found")
        // Sized to the row count, but rows that are not objects or that have no account are
        // skipped, so the list can be shorter.
        val out = ArrayList<Contact>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val peer = o.optJSONObject("peer") ?: JSONObject()
            val account = PeopleColors.learnFrom(peer, "account", "color")
            // A peer reported with NO account identity is malformed -- drop it rather than let "" linger.
            if (account.isBlank()) { Log.w("WikFriends", "a contact without an account dropped"); continue }
            val name = peer.optString("name", "")
            val avatar = peer.optString("avatar", "")
            // Every kept row is noted, including rows whose avatar is the "" default.
            AvatarRepair.note(context, origin, avatar, account)
            // A DM thread without its own peer object gets one built from this contact.
            val dmPeer = o.optJSONObject("dm")?.also {
                // This mutates the `dm` object inside the parsed reply before parseThread reads
                // it, and an existing peer is left untouched; with no `dm` at all, parseThread
                // receives null.
                if (it.optJSONObject("peer") == null) it.put("peer", JSONObject().put("account", account).put("name", name).put("avatar", avatar))
            }
            // Missing fields default to friend state "none", last_at 0 and unread 0.
            out += Contact(account, name, avatar, WikFriends.stateOf(o.optString("friend", "none")), parseThread(dmPeer),
                o.optLong("last_at", 0L), o.optInt("unread", 0))
        }
        return out
    }

    /** Applies a friend verb ("request", "accept", "decline" or "remove") to [account];
     *  any other verb is an IllegalArgumentException. */
    fun friend(context: Context, origin: String, verb: String, account: String) {
        // request, accept and decline are POSTs on their own paths, remove is a DELETE, and every
        // reply is discarded.
        when (verb) {
            "request" -> call(context, origin, "POST", "/friends/request/$account")
            "accept" -> call(context, origin, "POST", "/friends/accept/$account")
            "decline" -> call(context, origin, "POST", "/friends/decline/$account")
            "remove" -> call(context, origin, "DELETE", "/friends/$account")
            else -> throw IllegalArgumentException("WikApi.friend: unknown verb $verb")
        }
    }

    /** This user's score in one room (GET /score/rooms/:id). */
    fun roomScore(context: Context, origin: String, roomId: String): JSONObject =
        call(context, origin, "GET", "/score/rooms/$roomId")

    /** Upload a picture (multipart field `file`, type image/png) to `path` under the origin --
     *  used for room icons, folder icons and the avatar. The reply is read up to 8 MB and
     *  parsed as JSON (an unparsable body becomes an empty object).
     *  Throws ApiError on non-2xx. */
    fun uploadPicture(context: Context, origin: String, path: String, png: ByteArray): JSONObject {
        // With no token, or a blank one, the request goes out without the Authorization header and
        // without the build header.
        val token = WikPrefs.tokenFor(context.applicationContext, origin)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "picture.png", png.toRequestBody("image/png".toMediaType())).build()
        val b = Request.Builder().url(origin + path).post(body)
        if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
        if (!token.isNullOrBlank()) b.header("X-Wik-Build", "183")
        // The call object is created first so that its cancel can be handed to AccountScope before
        // it executes.
        val call = jsonHttp.newCall(b.build())
        // The call is registered as in flight for this origin, with a way to cancel it, until it has executed.
        val flight = AccountScope.inFlight(origin) { call.cancel() }
        // The finally block runs landed even when execute throws, so the in-flight registration
        // never outlives the call.
        val response = try { call.execute() } finally { AccountScope.landed(flight) }
        return response.use { resp ->
            val text = cappedText(resp, JSON_BODY_MAX_BYTES, path)
            // The body is parsed before the status check so that an error reply can supply its
            // `error` text.
            val data = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            // For example, a 413 with an empty body becomes ApiError(413, "http_413").
            if (!resp.isSuccessful) throw ApiError(resp.code, data.optString("error", "http_${resp.code}"))
            // use closes the response on both the success path and the throwing path.
            data
        }
    }

    /** Upload a picture as a room's icon (the shared uploadPicture path). */
    fun uploadRoomIcon(context: Context, origin: String, roomKey: String, png: ByteArray): JSONObject =
        uploadPicture(context, origin, "/rooms/${Uri.encode(roomKey)}/icon", png)

    /**
     * Upload a picture for a folder (POST /rooms/:id/folders/:fid/icon) -- the same multipart
     * field `file` and the same ApiError-on-non-2xx as the room route; both ids are Uri-encoded.
     */
    fun uploadFolderIcon(context: Context, origin: String, roomKey: String, folderId: String, png: ByteArray): JSONObject =
        uploadPicture(context, origin, "/rooms/${Uri.encode(roomKey)}/folders/${Uri.encode(folderId)}/icon", png)

    /** The signed-in caller's capability levels (the `caps` object of GET /me), or null when
     *  the reply has none. */
    fun myCaps(context: Context, origin: String): JSONObject? =
        call(context, origin, "GET", "/me").optJSONObject("caps")

    /** Upload an avatar image for ME on THIS host (POST /me/avatar) -- field `file`.
     *  Returns the `avatar` value of the reply, or "" when it has none. */
    fun uploadAvatar(context: Context, origin: String, png: ByteArray): String =
        uploadPicture(context, origin, "/me/avatar", png).optString("avatar", "")

    /** Drop ME's avatar on THIS host (DELETE /me/avatar). */
    fun removeAvatar(context: Context, origin: String) {
        call(context, origin, "DELETE", "/me/avatar")
    }

    // --- Identity on the host ---
    /**
     * Maps a local identity key to the field name the host expects: display_name becomes
     * "name", post_color becomes "color", the decor and font keys and the post look keys
     * keep their own names. Any other key is an IllegalArgumentException.
     */
    internal fun identityField(key: String): String = when (key) {
        "display_name" -> "name"
        "post_color" -> "color"
        "decor_header", "decor_body",
        "font_family", "decor_frame", "decor_ring",
        "decor_ink" -> key
        in DisplayPrefs.POST_LOOK_KEYS -> key
        else -> throw IllegalArgumentException(key)
    }

    /** One lock per normalised origin, so identity writes to the same host never overlap. */
    private fun identityLock(origin: String): Mutex =
        identityLocks.getOrPut(RoomRegistry.normaliseUrl(origin)) { Mutex() }

    /** Runs [block] while holding the identity lock of [origin]. */
    internal suspend fun <T> identityLocked(origin: String, block: () -> T): T {
        val mutex = identityLock(origin)
        // A kotlinx Mutex is not reentrant, so [block] must not reach another identity lock for
        // the same origin.
        mutex.lock()
        try { return block() } finally { mutex.unlock() }
    }

    /** Sends [fields] to POST /me/identity on one host and returns the host's reply.
     *  When the test hook is installed, it answers instead and nothing is sent. */
    fun setIdentity(context: Context, origin: String, fields: Map<String, String>): JSONObject {
        // The hook answers before any body is built and receives the already-renamed keys.
        identityPostForTest?.let { return it(origin, fields) }
        // Each map entry becomes one string property of the JSON body.
        val body = org.json.JSONObject().apply { for ((k, v) in fields) put(k, v) }
        return call(context, origin, "POST", "/me/identity", body)
    }

    /** Starts sending every owed identity field to the hosts that are owed it, in the background. */
    fun publishIdentity(context: Context, why: String) {
        // Only the application context is captured, so the coroutine keeps no Activity alive.
        val app = context.applicationContext
        // Returns at once, and exceptions are handled inside publishIdentityNow and publishAvatarNow.
        // The nullable context picks the fuller extension (WikApiPublishIdentity.kt): the fields,
        // then the avatar.
        identityScope.launch { publishIdentity(app as Context?, why) }
    }

    /**
     * For every known host with a server token, sends the identity fields still owed to it,
     * under that host's identity lock. Fields are recorded as stored only after the host
     * accepted them; a refusal or a failure to reach the host is logged and they stay owed.
     */
    internal suspend fun publishIdentityNow(ctx: Context, why: String) {
        // Hosts with a blank server token are skipped entirely and are left out of the servers
        // count as well.
        val origins = RoomRegistry.knownOrigins(ctx).filter { !WikPrefs.getServerToken(ctx, it).isBlank() }
        // Counts the hosts that had owed fields, whether or not sending to them succeeded.
        var owed = 0
        for (origin in origins) {
            // Each host's lock is released in the finally below, so a slow or failing host blocks
            // only its own writers.
            val mutex = identityLock(origin)
            mutex.lock()
            try {
                // The owed fields are read under the lock, so no other identity writer can change
                // them between this read and identityStored.
                val fields = DisplayPrefs.identityOwedTo(ctx, origin)
                if (fields.isNotEmpty()) {
                    owed++
                    val host = RoomRegistry.hostOf(origin)
                    // The log lists the local key names, before any renaming.
                    val keys = fields.joinToString(",") { it.key }
                    try {
                        // Keys are renamed for the host, so display_name=X is sent as name=X. An
                        // IllegalArgumentException from identityField for an unmapped key lands in
                        // the generic catch below, and those fields stay owed.
                        val reply = setIdentity(ctx, origin, fields.associate { identityField(it.key) to it.value })
                        // The fields are recorded with their local keys, and only after
                        // setIdentity has returned without throwing.
                        DisplayPrefs.identityStored(ctx, origin, fields)
                        Log.i("WikIdentity", "stored on $host why=$why keys=$keys color=${reply.optString("color", "?")}")
                    } catch (e: ApiError) {
                        Log.w("WikIdentity", "refused by $host why=$why keys=$keys code=${e.code} error=${e.error} -- still owed")
                    } catch (e: Exception) {
                        Log.w("WikIdentity", "could not reach $host why=$why keys=$keys (${e.javaClass.simpleName}) -- still owed")
                    }
                }
            } finally {
                mutex.unlock()
            }
        }
        // This line is logged only when no host owed anything, and that includes the case where no
        // host has a token (servers=0).
        if (owed == 0) Log.i("WikIdentity", "nothing owed why=$why servers=${origins.size}")
    }

    /*
     * Wraps this app's calls to its own servers, one origin at a time. Avatar changes are recorded
     * first. They are then pushed, or repaired, under a per-origin identity lock, so two writes to the
     * same origin never overlap. A session is carried onto a server only after a GET /rooms with that
     * token answers with rooms_enabled, and only then is the token stored as the server's own. Score,
     * badge and favourite calls are thin wrappers over call, and the price helpers parse the strict
     * base-plus-decimals wire format.
     */

    /* record the picked image, then publish the identity with the pick (or
       the removal) as the reason */
    fun publishAvatarPick(context: Context, png: ByteArray?, storedOn: String) {
        val app = context.applicationContext
        // The pick is saved before publishing starts. A null png means removal and is published
        // with the reason avatar-remove.
        DisplayPrefs.avatarPicked(app, png, storedOn)
        Log.i("WikIdentity", "avatar picked on ${RoomRegistry.hostOf(storedOn)}" +
                if (png == null) " removed" else " bytes=${png.size}")
        publishIdentity(app, if (png == null) "avatar-remove" else "avatar-pick")
    }

    /* store an avatar for a stale-token repair on one origin, under its
       identity lock. A stale account stops the repair before and after the
       upload. On 404 this origin has no such route: record that. Any other
       refusal or an unreachable server records nothing. Every failure
       returns null. */
    suspend fun repairAvatar(context: Context, origin: String, png: ByteArray,
                     repairGen: Long, tokenAtFailure: String): String? = identityLock(origin).withLock {
        val app = context.applicationContext
        val host = RoomRegistry.hostOf(origin)
        // Checked before the upload, so a stale account makes no network call at all.
        if (AccountScope.isStale(origin, repairGen, "avatar repair")) return null
        val avatar = try {
            uploadAvatar(app, origin, png)
        } catch (e: ApiError) {
            Log.w("WikIdentity", "avatar repair refused by $host code=${e.code} " +
                    "error=${e.error} -- nothing recorded")
            if (e.code == 404) {
                DisplayPrefs.avatarRepairNoRoute(app, origin, tokenAtFailure)
            }
            return null
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.w("WikIdentity", "avatar repair could not reach $host " +
                    "(${e.javaClass.simpleName}) -- nothing recorded")
            return null
        }
        // Checked again after the upload. If the account went stale while the request was in
        // flight, the server's answer is dropped and null is returned.
        if (AccountScope.isStale(origin, repairGen, "avatar repair answer")) return null
        return avatar
    }

    /* publish the owed avatar (or its removal) to every known origin that
       holds a server token, one origin at a time under its identity lock.
       A 404 records that the route is missing; any other failure leaves the
       avatar owed. */
    internal suspend fun publishAvatarNow(ctx: Context, why: String) {
        // Origins are handled in sequence, and each lock is released before the next origin is
        // tried. Origins with a blank server token are skipped entirely.
        for (origin in RoomRegistry.knownOrigins(ctx)
            .filter { WikPrefs.getServerToken(ctx, it).isNotBlank() }) {
            identityLock(origin).withLock {
            // A null owed value means this origin is already current, so only this origin's block
            // ends.
            val want = DisplayPrefs.avatarOwedTo(ctx, origin) ?: return@withLock
            val host = RoomRegistry.hostOf(origin)
            val label = if (want.png == null) "remove" else "bytes=${want.png.size}"
            try {
                val avatar = if (want.png == null) {
                    // A removal has no avatar value of its own, so the log shows an empty one.
                    removeAvatar(ctx, origin); ""
                } else {
                    uploadAvatar(ctx, origin, want.png)
                }
                // Reached only when the upload or removal returned normally. It is tied to the
                // revision read above, so a pick made later is still owed.
                DisplayPrefs.avatarStored(ctx, origin, want.rev)
                Log.i("WikIdentity", "avatar stored on $host why=$why $label avatar=$avatar")
            } catch (e: ApiError) {
                Log.w("WikIdentity", "avatar refused by $host why=$why $label " +
                        "code=${e.code} error=${e.error} -- still owed")
                if (e.code == 404) {
                    // this server has no such route for this revision
                    DisplayPrefs.avatarNoRoute(ctx, origin, want.rev)
                }
            } catch (e: Exception) {
                Log.w("WikIdentity", "avatar could not reach $host why=$why " +
                        "(${e.javaClass.simpleName}) -- still owed")
            }
            }
        }
    }

    fun userScore(context: Context, origin: String, account: String): JSONObject =
        call(context, origin, "GET", "/score/users/$account")

    /* mark this server's newly revealed badges as seen */
    @Throws(JSONException::class)
    fun badgesSeen(context: Context, origin: String, ids: List<String>) {
        // The body is {"badges": [...ids]}; an empty list still posts an empty array.
        call(context, origin, "POST", "/score/seen",
            JSONObject().put("badges", JSONArray(ids)))
    }

    /* true when this origin already holds a server token, or once the app
       session token was carried to a configured server and verified through
       /rooms; only then is it kept as the server's own. The jwt_exp text is
       only logged. */
    fun carrySession(context: Context, origin: String): Boolean {
        val app = context.applicationContext
        val host = WikPrefs.serverOrigin(origin)
        // a server token already in this origin's vault is kept as-is
        if (WikPrefs.tokenFor(app, host).isNotBlank()) return true
        // Without a valid app session nothing is sent. The log tells a missing token apart from an
        // expired one, using the stored expiry.
        if (!WikPrefs.isJwtValid(app)) {
            ServerSessionVerdict.logOnce(app,
                "carry-exit|$host|no-app-session",
                "carry not offered server=${RoomRegistry.hostOf(host)} " +
                    "why=${if (WikPrefs.getJwtToken(app).isBlank()) "no app session" else
                        "app session expired at ${ServerSessionVerdict.iso(WikPrefs.getJwtExpiry(app))}"}",
                false)
            return false
        }
        // Both checks must pass: the host is a configured own server, and the current app token
        // may be carried to it.
        if (!RoomRegistry.isConfiguredOwnOrigin(app, host) ||
            !RoomRegistry.mayCarryAppSession(app, host,
                WikPrefs.getJwtToken(app))) {
            ServerSessionVerdict.logOnce(app,
                "carry-exit|$host|not-configured",
                "carry not offered server=${RoomRegistry.hostOf(host)} " +
                    "why=not a configured server",
                false)
            return false
        }
        val token = WikPrefs.getJwtToken(app)
        // The log key includes the app-session expiry, so each new session logs its offer once.
        ServerSessionVerdict.logOnce(app,
            "carry-offer|$host|${WikPrefs.getJwtExpiry(app)}",
            "carry offered server=${RoomRegistry.hostOf(host)} route=http " +
                "token=carried(app-session expiry ${ServerSessionVerdict.iso(WikPrefs.getJwtExpiry(app))} " +
                "jwt_exp ${ServerSessionVerdict.jwtExpIso(token)})",
            false)
        return try {
            val result = call(app, origin, "GET", "/rooms", bearer = token)
            // A 200 answer that lacks rooms_enabled is turned into an error. It then takes the
            // refused path, and nothing is stored.
            if (!result.has("rooms_enabled")) throw ApiError(200, "not_the_rooms_route")
            // The app token is stored for this origin under its app-session expiry, and is tagged
            // with its source.
            WikPrefs.setServerToken(app, origin, token, WikPrefs.getJwtExpiry(app),
                "WikApi.carrySession", "app-session")
            Log.i("WikRooms", "session carried to ${RoomRegistry.hostOf(host)} over http " +
                    "-- accepted, kept as its own")
            ServerSessionVerdict.log(app,
                "carry accepted server=${RoomRegistry.hostOf(host)} " +
                    "route=http kept as its own")
            true
        } catch (e: Exception) {
            // ApiError reasons combine the code with the error word passed through safeWord. Any
            // other failure is named by its exception class.
            val reason = when (e) {
                is ApiError -> "${e.code} ${ServerSessionVerdict.safeWord(e.error)}"
                else -> e.javaClass.simpleName
            }
            Log.i("WikRooms", "session carried to ${RoomRegistry.hostOf(host)} over http " +
                    "-- refused ($reason), nothing kept")
            // The key holds the expiry and the reason, so each distinct refusal is logged once per
            // session.
            ServerSessionVerdict.logOnce(app,
                "carry-refused|$host|${WikPrefs.getJwtExpiry(app)}|$reason",
                "carry refused server=${RoomRegistry.hostOf(host)} " +
                    "route=http answer=$reason nothing kept")
            false
        }
    }

    /* offer a sibling's own token to a configured own origin; it enters the
       vault only if /rooms accepts it. 1 accepted, 2 not offered or refused,
       3 server error or no answer. */
    fun carryOwnToken(context: Context, origin: String, token: String,
                      expiryMs: Long): Int {
        val app = context.applicationContext
        // A blank token or a server that is not configured returns 2 without any request.
        if (token.isBlank() || !RoomRegistry.isConfiguredOwnOrigin(app, origin)) return 2
        return try {
            val result = call(app, origin, "GET", "/rooms", bearer = token)
            if (!result.has("rooms_enabled")) throw ApiError(200, "not_the_rooms_route")
            WikPrefs.setServerToken(app, origin, token, expiryMs,
                "WikApi.carryOwnToken", "own:sibling")
            Log.i("WikAuth", "signin sibling ${RoomRegistry.hostOf(origin)} accepted the " +
                    "token -- kept as its own")
            1
        } catch (e: ApiError) {
            Log.i("WikAuth", "signin sibling ${RoomRegistry.hostOf(origin)} refused the " +
                    "token (${e.code}) -- nothing kept")
            // Server-side codes count as no answer. For example, 503 gives 3, while 401, 404 or
            // the synthetic 200 gives 2.
            if (e.code >= 500) 3 else 2
        } catch (e: Exception) {
            Log.i("WikAuth", "signin sibling ${RoomRegistry.hostOf(origin)} did not answer " +
                    "(${e.javaClass.simpleName})")
            3
        }
    }

    /* this server's favourite room ids, blank entries dropped */
    fun favouriteRoomIds(context: Context, origin: String): List<String> =
        call(context, origin, "GET", "/score/favourites")
            .optJSONArray("rooms")
            ?.let { arr -> List(arr.length()) { arr.optString(it, "") }.filter { it.isNotBlank() } }
            ?: emptyList()

    /* star or unstar one room on this server */
    fun setFavourite(context: Context, origin: String, roomId: String, on: Boolean) {
        // The same path serves both actions: POST adds the star and DELETE removes it.
        call(context, origin, if (on) "POST" else "DELETE",
            "/score/rooms/$roomId/favourite")
    }

    /* a base of the strict wire format -- digits, no sign, no separators, no
       leading zeros -- or null */
    fun baseOf(s: String): BigInteger? =
        s.trim().takeIf { it.matches(BASE_RE) }?.let(::BigInteger)

    /* base / 10^decimals as plain text, trailing zeros stripped */
    fun amountText(base: BigInteger, decimals: Int): String {
        // The base is the unscaled value at scale decimals. For example, base 1500000 with 6
        // decimals gives 1.500000, which prints as "1.5". Base 1200 with 2 decimals strips to
        // 1.2E+1, which toPlainString prints as "12".
        return BigDecimal(base, decimals).stripTrailingZeros().toPlainString()
    }

    /* one token price off the wire, or null for anything not usable:
       malformed base, omitted or negative decimals, blank symbol */
    fun shopPriceOf(p: JSONObject?): ShopPrice? {
        if (p == null) return null
        val base = baseOf(str(p, "base")) ?: return null
        // A missing or non-numeric decimals field becomes -1 and is rejected below. Zero is
        // allowed and means whole units.
        val decimals = p.optInt("decimals", -1)
        val symbol = str(p, "symbol")
        if (decimals < 0 || symbol.isBlank()) return null
        // The price counts as live only when source is exactly "live"; any other or absent value
        // gives false.
        return ShopPrice(symbol, base, decimals,
            str(p, "source") == "live")
    }

    /*
     * Wraps the server routes for the shop, vanity items, hype grants, hashtags and hashtag earnings,
     * all sent through call() with an origin, an HTTP method and a path. Replies are either returned
     * as raw JSON or read into app types. The v2 shop resolves the origin through PayHub, loads the
     * token list, then prices up to four tokens through the per-token mine route. shopV2Mine later
     * adds one token's reply to a ShopV2 by building a new one. Hashtag replies that lack a required
     * key become ApiError 404 not_found, so callers see a single error shape for missing data.
     */
    // This file is one part of the WikApi object. This part holds the shop,
    // vanity, hashtag and earnings calls and their parsing helpers.
    // Members used here and declared in other parts:
    //   fun call(context: Context, origin: String, method: String, path: String, body: JSONObject? = null, extra: String? = null): JSONObject
    //   private fun parsePage(d: JSONObject, origin: String): WallPage
    //   private fun pageQuery(before: Long): String
    //   private fun str(o: JSONObject, key: String): String
    //   fun uploadPicture(context: Context, origin: String, path: String, png: ByteArray): JSONObject
    //   class Hashtag
    //   class HashtagEarnings
    //   class HashtagLeader
    //   class HashtagMe
    //   class HashtagProfile
    //   class ShopToken
    //   class ShopV2
    //   class WallPage

    fun shopV2(context: Context, origin0: String): ShopV2 {
        val origin = PayHub.origin(context, origin0)
        val d = call(context, origin, "GET", "/shop/api/v2/tokens")
        // A reply without a tokens array raises ApiError with code 200, because the request itself
        // succeeded but returned the wrong shape.
        val arr = d.optJSONArray("tokens") ?: throw ApiError(200, "not_the_tokens_route")
        HypeLine.noteClasses(arr)
        val tokens = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .mapNotNull { t ->
                val symbol = str(t, "symbol")
                // A missing decimals field yields -1, so such a token is dropped, as is one with a
                // blank symbol.
                val decimals = t.optInt("decimals", -1)
                if (symbol.isBlank() || decimals < 0) {
                    null
                } else {
                    ShopToken(
                        symbol,
                        str(t, "key"),
                        t.optBoolean("native", false),
                        decimals,
                        t.optBoolean("default", false),
                    )
                }
            }
        val target = HypeLine.servedDefaultOf(
            tokens.map { it.symbol to it.isDefault },
            str(d, "default"),
        )
        Log.i(
            "WikShop",
            "v2 default=$target flagged=${tokens.firstOrNull { it.isDefault }?.symbol ?: "none"} top=${str(d, "default").ifBlank { "none" }}",
        )
        // The served default is fetched first; at most four tokens are priced.
        val mine = tokens.sortedBy { if (it.symbol == target) 0 else 1 }.take(4).mapNotNull { t ->
            try {
                // Only ApiError is caught per token, so a refused token is simply left out of the
                // map. Any other exception ends the whole shopV2 call.
                t.symbol to call(
                    context,
                    origin,
                    "GET",
                    "/shop/api/v2/mine?token=${java.net.URLEncoder.encode(t.symbol, "UTF-8")}",
                )
            } catch (e: ApiError) {
                Log.w("WikShop", "v2 mine token=${t.symbol} refused ${e.code} ${e.error} -- left out")
                null
            }
        }.toMap()
        // The 503 code shows whether the server listed no usable tokens or listed some but priced
        // none.
        if (mine.isEmpty()) {
            val code = if (tokens.isEmpty()) "no_active_tokens" else "v2_no_prices"
            Log.w("WikShop", "v2 catalogue: $code (tokens=${tokens.size})")
            throw ApiError(503, code)
        }
        // toMap keeps insertion order, so the fallback is the first priced token in fetch order.
        // Example: tokens A, B, C with target B are fetched as B, A, C; if B is refused, mine is
        // {A, C} and A is chosen.
        val chosen = target.takeIf { it in mine } ?: mine.keys.firstOrNull() ?: ""
        val shop = ShopV2(
            open = d.optBoolean("open", false),
            tokens = tokens,
            defaultSymbol = chosen,
            mine = mine,
            depositTargets = d.optJSONArray("deposit_targets"),
        )
        Log.i("WikShop", "v2 catalogue tokens=${shop.symbols()} items=${shop.items(chosen).size}")
        return shop
    }

    /**
     * Builds a new ShopV2 whose mine map has this token's reply added, replacing any earlier reply
     * for the same symbol. The reply's shape is not checked.
     */
    fun shopV2Mine(context: Context, origin0: String, s: ShopV2, symbol: String): ShopV2 {
        val origin = PayHub.origin(context, origin0)
        val d = call(
            context,
            origin,
            "GET",
            "/shop/api/v2/mine?token=${java.net.URLEncoder.encode(symbol, "UTF-8")}",
        )
        Log.i("WikShop", "v2 catalogue token=$symbol items=${d.optJSONArray("items")?.length() ?: 0}")
        return ShopV2(
            open = s.open,
            tokens = s.tokens,
            defaultSymbol = s.defaultSymbol,
            mine = s.mine + (symbol to d),
            depositTargets = s.depositTargets,
        )
    }

    /**
     * Loads a fresh v2 shop and merges hype items across currencies. The item list comes from the
     * default currency, and each item gets a prices_v2 object keyed by currency symbol.
     */
    fun shopV2Hype(context: Context, origin0: String): JSONObject {
        val origin = PayHub.origin(context, origin0)
        val shop = shopV2(context, origin)
        val currencies = shop.symbols().filter { shop.priced(it) }
        val merged = JSONArray()
        for (item in shop.items(shop.defaultSymbol).filter { str(it, "group") == "hype" }) {
            val key = str(item, "key")
            val prices = JSONObject()
            var available = false
            for (sym in currencies) {
                // A currency contributes only when it has an item with the same key, a price
                // object and available set to true.
                val match = shop.items(sym).firstOrNull { str(it, "key") == key } ?: continue
                val price = match.optJSONObject("price") ?: continue
                if (!match.optBoolean("available", false)) continue
                prices.put(sym, price)
                available = true
            }
            // The item is copied through a string round trip, so the shop's stored JSON is left
            // unchanged. Example: item k is available with a price in A but unavailable in B,
            // giving prices_v2 {A: price} and available true.
            merged.put(JSONObject(item.toString()).put("prices_v2", prices).put("available", available))
        }
        return JSONObject()
            .put("open", shop.open)
            .put("v2", true)
            .put("default", shop.defaultSymbol)
            .put("currencies", JSONArray(currencies))
            .put("items", merged)
            .also { out -> shop.depositTargets?.let { out.put("deposit_targets", it) } }
    }

    /**
     * With payments_v2 on, a 404 falls through to the v1 hype route. Any other ApiError or
     * exception returns null without trying v1. Failures on the v1 route also give null.
     */
    fun hypeLadder(context: Context, origin0: String): JSONObject? {
        val origin = PayHub.origin(context, origin0)
        if (WikFeatures.isOn("payments_v2", origin)) {
            try {
                return shopV2Hype(context, origin)
            } catch (e: ApiError) {
                if (e.code == 404) {
                    Log.w("WikShop", "v2 hype not on this server (404 ${e.error}) -- the v1 ladder")
                } else {
                    Log.w("WikShop", "v2 hype refused ${e.code} ${e.error} -- none shown")
                    return null
                }
            } catch (e: Exception) {
                Log.w("WikShop", "v2 hype unreachable (${e.javaClass.simpleName}) -- none shown")
                return null
            }
        }
        return try {
            call(context, origin, "GET", "/shop/api/hype")
        } catch (e: Exception) {
            null
        }
    }

    fun vanityCatalogue(context: Context, origin: String): JSONObject =
        call(context, origin, "GET", "/vanity/catalogue")

    fun vanitySupply(context: Context, origin: String): JSONObject =
        call(context, origin, "GET", "/vanity/catalogue/version")

    /**
     * refresh adds the refresh=1 query; otherwise the bare path is requested.
     */
    fun vanityMine(context: Context, origin: String, refresh: Boolean): JSONObject =
        call(context, origin, "GET", "/vanity/mine" + if (refresh) "?refresh=1" else "")

    /**
     * A null item is sent as an explicit JSON null rather than being omitted, so the slot key and
     * the item key are always present.
     */
    fun vanityEquip(context: Context, origin: String, slot: String, item: String?): JSONObject =
        call(
            context,
            origin,
            "POST",
            "/vanity/equip",
            JSONObject().put("slot", slot).put("item", item ?: JSONObject.NULL),
        )

    /**
     * The signature key is added only when a signature is given.
     */
    fun vanityOpen(context: Context, origin: String, asset: String, signature: String? = null): JSONObject =
        call(
            context,
            origin,
            "POST",
            "/vanity/open",
            JSONObject().put("asset", asset).apply { if (signature != null) put("signature", signature) },
        )

    /**
     * The body carries the mode and the amount as value_sol for the room in the path.
     */
    fun grantHype(context: Context, origin: String, roomId: String, mode: String, valueSol: Double): JSONObject =
        call(
            context,
            origin,
            "POST",
            "/score/rooms/$roomId/hype",
            JSONObject().put("mode", mode).put("value_sol", valueSol),
        )

    private fun hashtagIcon(icon: String): String {
        // require throws IllegalArgumentException, not ApiError, so an unrecognised icon surfaces
        // to callers of hashtagOf as that exception.
        require(icon == "hashtag" || IconPackManager.customIconId(icon) != null) { "hashtag icon $icon" }
        return icon
    }

    /**
     * Builds a Hashtag from one JSON object; a blank id or tag is treated as not_found. display
     * falls back to the tag.
     */
    private fun hashtagOf(o: JSONObject): Hashtag {
        val id = o.optString("id", "")
        val tag = o.optString("tag", "")
        if (id.isBlank() || tag.isBlank()) throw ApiError(404, "not_found")
        return Hashtag(
            id,
            tag,
            o.optString("display", "").ifBlank { tag },
            hashtagIcon(o.optString("icon", "")),
            o.optInt("count", 0),
            o.optDouble("trs", 0.0),
            o.optInt("fire", 0),
            o.optBoolean("favourite", false),
            o.optBoolean("founder", false),
            if (o.has("visible_count") && !o.isNull("visible_count")) {
                // visible_count becomes null when the key is absent or JSON null, so zero stays
                // distinct from unknown.
                o.optInt("visible_count", 0)
            } else {
                null
            },
        )
    }

    fun hashtags(context: Context, origin: String, q: String, limit: Int): List<Hashtag> {
        val arr = call(
            context,
            origin,
            "GET",
            "/hashtags?q=${java.net.URLEncoder.encode(q, "UTF-8")}&limit=$limit",
        ).optJSONArray("hashtags") ?: throw ApiError(404, "not_found")
        // Non-object entries are skipped, but one entry with a blank id or tag makes the whole
        // list throw.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map(::hashtagOf)
    }

    /**
     * A present string is parsed as an ISO-8601 instant; a string in another form makes
     * Instant.parse throw.
     */
    private fun isoOrNull(o: JSONObject, key: String): Long? =
        if (o.has(key) && !o.isNull(key)) Instant.parse(o.optString(key, "")).toEpochMilli() else null

    /**
     * Fields are read from a nested hashtag object when there is one, otherwise from the reply
     * itself. Leaders and me are looked up in both places.
     */
    fun hashtag(context: Context, origin: String, key: String): HashtagProfile {
        val data = call(context, origin, "GET", "/hashtags/${Uri.encode(key)}")
        val ht = data.optJSONObject("hashtag") ?: data
        // The leaders array is required. Leaders with a blank account are dropped, and a JSON-null
        // name or icon becomes an empty string.
        val leaders = (ht.optJSONArray("leaders") ?: data.optJSONArray("leaders"))?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { leader ->
                HashtagLeader(
                    leader.optInt("rank", 0),
                    leader.optString("account", ""),
                    if (leader.isNull("name")) "" else leader.optString("name", ""),
                    if (leader.isNull("icon")) "" else leader.optString("icon", ""),
                    leader.optInt("count", 0),
                )
            }.filter { it.account.isNotBlank() }
        } ?: throw ApiError(404, "not_found")
        // A missing me object means no rank, a count of zero and not a leader.
        val me = (ht.optJSONObject("me") ?: data.optJSONObject("me"))?.let { m ->
            HashtagMe(
                if (m.has("rank") && !m.isNull("rank")) m.optInt("rank", 0) else null,
                m.optInt("count", 0),
                m.optBoolean("leader", false),
            )
        } ?: HashtagMe(null, 0, false)
        // If the hashtag object has the key at all, even as null, the top-level value is not
        // consulted. Example: ht holds icon_next_at null while data holds a time, which gives
        // null.
        val iconNextAt = if (ht.has("icon_next_at")) isoOrNull(ht, "icon_next_at") else isoOrNull(data, "icon_next_at")
        return HashtagProfile(
            hashtagOf(ht),
            leaders,
            me,
            iconNextAt,
            ht,
        )
    }

    fun uploadHashtagIcon(context: Context, origin: String, key: String, png: ByteArray): JSONObject =
        uploadPicture(context, origin, "/hashtags/${Uri.encode(key)}/icon", png)

    /**
     * Asks for 30 posts, with pageQuery adding the paging condition derived from before.
     */
    fun hashtagPosts(context: Context, origin: String, key: String, before: Long): WallPage {
        val data = call(
            context,
            origin,
            "GET",
            "/hashtags/${Uri.encode(key)}/posts?limit=30${pageQuery(before)}",
        )
        // The items array is checked before parsing, so a reply without it is reported as
        // not_found.
        if (data.optJSONArray("items") == null) throw ApiError(404, "not_found")
        return parsePage(data, origin)
    }

    fun hashtagEarnings(context: Context, origin: String): HashtagEarnings {
        val data = call(context, origin, "GET", "/me/hashtag-earnings")
        // Both rows and total_by_currency are required. Only the number of rows is kept.
        val arr = data.optJSONArray("rows") ?: throw ApiError(404, "not_found")
        val totals = data.optJSONObject("total_by_currency") ?: throw ApiError(404, "not_found")
        val pairs = buildList {
            val totalKeys = totals.keys()
            while (totalKeys.hasNext()) {
                val sym = totalKeys.next()
                add(sym to totals.optString(sym, ""))
            }
        }.sortedWith { a, b -> a.first.compareTo(b.first, ignoreCase = true) }
        return HashtagEarnings(arr.length(), pairs)
    }

    /*
     * Wraps relay endpoints in functions that each send a request through the shared call helper for a
     * given origin and turn the JSON reply into Kotlin values. Replies are checked before use:
     * unexpected states or services throw, and missing fields become null or an ApiError. Non-object
     * list entries are skipped. The data classes carry results to callers, and a Contact can be built
     * from a DmThread alone.
     */

    /** Favourite hashtags by score; null when the relay returns no
     *  `hashtags` array. */
    fun favouriteHashtags(context: Context, origin: String): List<Hashtag>? {
        val arr = call(context, origin, "GET", "/score/favourites?hashtags=1").optJSONArray("hashtags")
            ?: return null
        // Walks indices 0 until length; a non-object entry gives null and mapNotNull drops it, so
        // [{...}, 3] yields one Hashtag.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map(::hashtagOf)
    }

    // -- Usernames -------------------------------------------------------------

    /** Availability check for a candidate handle. Returns one of available,
     *  held, mine, taken, needs_wallet or invalid; any other state throws. */
    fun usernameCheck(context: Context, origin: String, u: String): String {
        // URLEncoder form-encodes the handle, so a space is sent as "+".
        val o = call(
            context, origin, "GET",
            "/usernames/check?u=" + URLEncoder.encode(u, "UTF-8"),
        )
        // A reply with no state field falls through to else and throws like any unknown state.
        return when (val st = o.optString("state")) {
            "available", "held", "mine", "taken", "needs_wallet", "invalid" -> st
            else -> throw IllegalArgumentException("username state $st")
        }
    }

    /** @name → account id lookup. Throws ApiError(404, "username_unknown")
     *  when the relay returns no account. The name is path-encoded with
     *  Android's Uri.encode. */
    fun usernameAccount(context: Context, origin: String, name: String): String {
        val acct = call(context, origin, "GET", "/usernames/${Uri.encode(name)}")
            .optString("account")
        // isBlank covers both an absent account field and a whitespace-only one.
        if (acct.isBlank()) throw ApiError(404, "username_unknown")
        return acct
    }

    data class Graph(val following: List<String>, val followers: List<String>?)

    /** A contact line: [friend] is "none" when only the DM thread exists. */
    data class Contact(
        val account: String,
        val name: String,
        val avatar: String,
        val friend: String,
        val dm: DmThread?,
        /** Newest activity; 0 when none is known. */
        val lastAt: Long,
        val unread: Int,
    ) {
        companion object {
            /**
             * With only a thread known, friend is "none", lastAt is 0 and unread is taken from the
             * thread.
             */
            fun of(t: DmThread) = Contact(
                t.peerAccount, t.peerName, t.peerAvatar, "none", t, 0L, t.unread
            )
        }
    }

    /** A DM thread row with the peer's account, name and avatar. */
    data class DmThread(
        val id: String,
        val status: String,
        val note: String,
        val mine: Boolean,
        val peerAccount: String,
        val peerName: String,
        val peerAvatar: String,
        val room: RoomRegistry.ServerRoom?,
        val unread: Int = 0,
    )

    /** Domains listed by the relay. Only the sol, sns and skr services are
     *  accepted (any other throws); entries with a blank name are dropped. */
    fun usernameDomains(context: Context, origin: String): List<OwnedDomain> {
        /**
         * Unlike favouriteHashtags, a missing array throws rather than returning null.
         */
        val arr = call(context, origin, "GET", "/usernames/domains").optJSONArray("domains")
            ?: throw ApiError(404, "not_found")
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            val service = it.optString("service")
            // The check runs before the blank-name filter, so one bad service fails the whole list
            // even when that entry's name is blank.
            require(service in setOf("sol", "sns", "skr")) { "domain service $service" }
            OwnedDomain(it.optString("name"), service, it.optString("wallet"))
        }.filter { it.name.isNotBlank() }
    }

    data class BookmarkGather(
        val page: WallPage,
        val servers: Int,
        val unsupported: Int,
        val idsByOrigin: Map<String, Set<String>>,
    )

    /*
     * Declares immutable result types, with no methods or shared state, whose instances hold values
     * that other code reads and compares; Hashtag alone computes values, deriving the count to show
     * and a display title from its own fields.
     */
    /**
     * Serves only as a namespace for the nested types.
     */

    /**
     * Being a data class, two instances are equal when room, id and num all match.
     */
    data class Located(val room: RoomRegistry.ServerRoom, val id: String, val num: Long)
    /**
     * Unlike its siblings this is a plain class, so equality is by reference and no copy or
     * component functions exist.
     */
    class MsgReport(val reportId: String, val duplicate: Boolean)
    /** A domain name with its service and the wallet that holds it. */
    data class OwnedDomain(val name: String, val service: String, val wallet: String)
    /** A list of people with the overall [total] and whether [more] remain. */
    data class People(val people: List<Person>, val total: Int, val more: Boolean)
    /** A hashtag: the tag itself plus its stats. [shownCount] falls back to
     * [count] when [visibleCount] is null. */
    data class Hashtag(
        val id: String,
        val tag: String,
        val display: String,
        val icon: String,
        val count: Int,
        val trs: Double,
        val fire: Int,
        val favourite: Boolean,
        val founder: Boolean,
        val visibleCount: Int? = null
    ) {
        /**
         * Only null falls back: visibleCount 0 with count 12 yields 0, while null yields 12.
         */
        val shownCount: Int get() = visibleCount ?: count

        /** Always "#"-prefixed for display; [display] itself may or may not
         * already carry the prefix. */
        val title: String get() = "#" + display.removePrefix("#")
    }

    /** A hashtag's earnings: a row count and labelled totals. */
    data class HashtagEarnings(val rows: Int, val totals: List<Pair<String, String>>)

    /** One name on a room's leaderboard. */
    data class HashtagLeader(
        val rank: Int,
        val account: String,
        val name: String,
        val icon: String,
        val count: Int
    )

    /** The viewer's own standing: [rank] is null when unranked. */
    data class HashtagMe(val rank: Int?, val count: Int, val leader: Boolean)

    /** A hashtag's profile: the room, its leaderboard and the viewer's
     * standing, plus the raw JSON. */
    data class HashtagProfile(
        val room: Hashtag,
        val leaders: List<HashtagLeader>,
        val me: HashtagMe,
        val iconNextAt: Long?,
        val raw: JSONObject
    )

    /*
     * Holds the data shapes the client uses for server replies about people, profiles, message
     * reactions, referrals and shop prices. Most are plain holders. Referral builds itself from the
     * own-account JSON, and ShopPrice formats itself through PriceText.shownNow. Defaults on
     * Profile.friend and on Reacted's extra fields let callers leave those values out.
     */

    /** One person as the server describes them. */
    data class Person(
        val account: String,
        val name: String,
        val avatar: String,
        val me: Boolean,
        val following: Boolean,
        val followsMe: Boolean,
    )

    /** A person's public page. */
    data class Profile(
        val account: String,
        val name: String,
        val avatar: String,
        val bio: String,
        val me: Boolean,
        val following: Boolean,
        val followsMe: Boolean,
        val blocked: Boolean,
        val followers: Int,
        val followingCount: Int,
        val dm: DmThread?,
        val friend: String = "none",
    )

    /** The reactions on a message: [reactions] keyed by emoji, whether the
     *  lists are [full], [accounts] alongside, and the coin-bet [faces]
     *  (null when there are none). */
    data class Reacted(
        val reactions: Map<String, List<String>>,
        val full: Boolean,
        val accounts: Map<String, List<String>> = emptyMap(),
        val faces: WsMessage.ReactionFaces? = null,
        val raw: String = "",
    )

    /** The user's referral code, its link and how many it brought in. */
    data class Referral(
        val code: String,
        val link: String,
        val count: Int,
    ) {
        /**
         * The factory sits in the companion so callers build a Referral straight from the account
         * JSON.
         */
        companion object {
            /** Reads the "referral" block of the own account; empty when absent. */
            fun from(me: JSONObject): Referral {
                // A missing or non-object "referral" gives an all-empty Referral with count 0, so
                // callers never need a null check.
                val obj = me.optJSONObject("referral") ?: return Referral("", "", 0)

                // JSON null reads as "" rather than the text "null".
                fun text(key: String): String =
                    if (obj.isNull(key)) "" else obj.optString(key, "")

                // The count falls back to 0 when the key is absent or not a number.
                return Referral(text("code"), text("link"), obj.optInt("count", 0))
            }
        }
    }

    /** A price in [base] units at [decimals] precision; [live] marks an
     *  approximate value. */
    data class ShopPrice(
        val symbol: String,
        val base: BigInteger,
        val decimals: Int,
        val live: Boolean,
    ) {
        /** The shown amount followed by the symbol, prefixed with "≈ " when live. */
        fun text(): String {
            // For an approximate price the marker goes first, so a live price in "ETH" reads "≈
            // <amount> ETH".
            val tilde = if (live) "\u2248 " else ""
            // The base units and decimals are passed unchanged, and the amount is turned into text
            // only here.
            return "$tilde${PriceText.shownNow(base, decimals)} $symbol"
        }
    }

    /** One shop token: ticker, its key, whether it is native, its decimals
     *  and whether it is the default. */
    data class ShopToken(
        val symbol: String,
        val key: String,
        val native: Boolean,
        val decimals: Int,
        val isDefault: Boolean,
    )

    /*
     * Holds plain data models for a shop board and for link preview cards, grouped under one object.
     * ShopV2 pairs the listed tokens with the requester's JSON rows keyed by symbol, and its helpers
     * look rows up only in that map. So a symbol can be listed yet unpriced, and a missing row yields
     * false, null or an empty list rather than an error. Unfurled bundles preview text and media
     * fields with an optional UnfurlPost and look; its trailing parameters carry defaults so callers
     * may omit them. No state is shared between these types and no call order is required.
     */
    /**
     * WikApi itself keeps no fields, so its nested types share nothing. For example, ShopV2.items("X")
     * returns an empty list when "X" has no row or its row has no items array. If the row's items
     * array is [obj, 5, obj], the 5 gives null from optJSONObject and is dropped, leaving two objects.
     */

    // ── Shop ──

    /** v2 shop: the listed [tokens], the requester's [mine] rows keyed by
     *  symbol (each may hold an `items` array), and optional deposit targets. */
    class ShopV2(
        val open: Boolean,
        val tokens: List<ShopToken>,
        val defaultSymbol: String,
        /** The requester's row per token, keyed by symbol. */
        val mine: Map<String, JSONObject>,
        val depositTargets: JSONArray? = null,
    ) {
        /** The symbols of [tokens], in the board's own order. */
        fun symbols(): List<String> = tokens.map { it.symbol }

        /** Whether [mine] has a row for [symbol]. */
        fun priced(symbol: String): Boolean = mine.containsKey(symbol)

        /** The requester's row for [symbol], or null when there is none. */
        fun mineIn(symbol: String): JSONObject? = mine[symbol]

        /** The `items` array of the row for [symbol]; entries that aren't
         *  objects are skipped. */
        fun items(symbol: String): List<JSONObject> =
            mine[symbol]?.optJSONArray("items")
                ?.let { a -> (0 until a.length()).mapNotNull { i -> a.optJSONObject(i) } }
                ?: emptyList()
    }

    // ── Unfurl ──

    /** The post details carried by an unfurl result. */
    data class UnfurlPost(val id: String,
                          val num: Long,
                          val roomSlug: String,
                          val mime: String,
                          val filename: String)

    /** A preview card for an unfurled URL. */
    data class Unfurled(val url: String,
                        val kind: String,
                        val reason: String,
                        val site: String,
                        val title: String,
                        val description: String,
                        val author: String,
                        val name: String,
                        val handle: String,
                        val thumb: String,
                        val avatar: String,
                        val media: String,
                        val embed: String,
                        val post: UnfurlPost?,
                        val fetchedAt: Long,
                        val postedAt: Long? = null,
                        val roomIcon: String = "",
                        val video: String = "",
                        val look: PeopleLooks.Look? = null,
                        val text: String = "",
    )

    /**
     * Nested data types that describe wall entries, failed wall fetches and wall pages.
     */

    // One wall entry. [room] is the room the entry comes from, if known.
    data class WallItem(
        val id: String,
        val seq: Long,
        val isFile: Boolean,
        val text: String,
        val filename: String,
        val fileCount: Int,
        val ts: Long,
        val account: String,
        val user: String,    // display name
        val avatar: String,
        val room: RoomRegistry.ServerRoom?,
        val num: Long = 0,
        // Origin label of this entry, or "".
        val origin: String = "",
        // MIME type of the entry's file, or "".
        val mimeType: String = "",
        // The history item this entry was built from, or null.
        val post: WsMessage.HistoryItem? = null,
        val canReact: Boolean = false,
        val colorAccount: String = ""
    )

    // A page of wall entries, the cursor for the next page and whether older pages exist.
    data class WallPage(
        val items: List<WallItem>, val next: Long, val more: Boolean,
        val scope: String = "", // scope this page belongs to
        val rooms: String = "",
        val mineKnown: Boolean = false,
        val wires: List<String> = emptyList(),
    )
}
