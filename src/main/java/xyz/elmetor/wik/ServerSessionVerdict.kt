package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remembers which servers refused a stored session, and keeps a short journal
 * of session events.
 *
 * A 401 counts as the server's verdict only when the request went to a route
 * that proves the credential (see [proves]). Any other 401 is logged once and
 * otherwise ignored. A refusal is dropped again when the same server answers a
 * proving route with a 2xx while a token was sent.
 */
object ServerSessionVerdict {

    /** A route where a 401 is an authoritative answer about the credential. */
    private fun proves(path: String): Boolean {
        val p = routeOf(path)
        if (p == "/rooms") return true
        if (p == "/apps") return true
        return listOf("/me", "/wall", "/hashtags").any { p == it || p.startsWith("$it/") }
    }

    /** The path without its query string. */
    private fun routeOf(path: String): String = path.substringBefore('?')

    /** Keeps only harmless characters of a server's word and bounds its length. */
    fun safeWord(body: String): String =
        body.filter { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' || it == '/' || it == ':' }
            .take(WORD_MAX)

    const val TAG = "WikAuth"

    private const val PREFS = "wik_authlog"
    private const val K_JOURNAL = "journal"
    private const val JOURNAL_MAX = 40
    private const val WORD_MAX = 40

    /** Journal lines, oldest first; mirrored to [PREFS] under [K_JOURNAL]. */
    private val journal = ArrayList<String>()

    /** The saved journal is copied into memory once per process. */
    @Volatile private var booted = false
    fun boot(context: Context) {
        if (booted) return
        val read = synchronized(lock) {
            if (booted) return
            booted = true
            try {
                val text = context.applicationContext
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(K_JOURNAL, "").orEmpty()
                if (text.isNotBlank()) {
                    val a = JSONArray(text)
                    for (i in 0 until a.length()) {
                        val s = a.optString(i, "")
                        if (s.isNotBlank()) journal.add(s)
                    }
                    while (journal.size > JOURNAL_MAX) journal.removeAt(0)
                }
            } catch (e: Exception) {
                Log.w(TAG, "journal copy unreadable -- dropped: ${e.javaClass.simpleName}")
            }
            journal.toList()
        }

        // The header names the sites the journal covers; then the lines saved by earlier runs.
        Log.i(TAG, "journal header: lines=${read.size} max=$JOURNAL_MAX " +
            "covered=[$COVERED] -- a session site outside this list is not examined")
        read.forEachIndexed { i, s ->
            Log.i(TAG, "journal ${i + 1}/${read.size} $s")
        }
    }

    /** The session sites whose outcomes the journal records. */
    const val COVERED = "WikPrefs.getServerToken(lapse) WikPrefs.removeServerToken " +
        "WikPrefs.clearAuth WikPrefs.setServerToken WikApi.call(401/2xx) WikApi.carrySession " +
        "ConnectionModule.dial(carry) ConnectionModule.AUTH_OK ConnectionModule.AUTH_FAIL " +
        "CrossroadsActivity.refreshServers(summary); by= names are explicit in AuthModule / " +
        "ConnectionModule / WikApi / CrossroadsActivity / OnboardingActivity and a STACK FRAME " +
        "for MainActivity's clearSession callers and NearbyHostService"

    /** Writes [line] to logcat and, when [keep] is set, to the persisted journal. */
    fun log(context: Context, line: String, keep: Boolean = true) {
        boot(context)
        Log.i(TAG, line)
        if (!keep) return
        val app = context.applicationContext
        val stamped = "${iso(System.currentTimeMillis())} $line"
        val out = synchronized(lock) {
            // A repeated line replaces its earlier copy instead of piling up.
            journal.removeAll { it.substringAfter(' ') == line }
            journal.add(stamped)
            while (journal.size > JOURNAL_MAX) journal.removeAt(0)
            JSONArray(journal).toString()
        }
        try {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(K_JOURNAL, out).apply()
        } catch (e: Exception) {
            Log.w(TAG, "journal not saved: ${e.javaClass.simpleName}")
        }
    }

    /** Keys already logged by [logOnce] in this process. */
    private val onceSaid = HashSet<String>()

    fun logOnce(context: Context, key: String, line: String, keep: Boolean = true) {
        val fresh = synchronized(lock) { onceSaid.add(key) }
        if (fresh) log(context, line, keep)
    }

    /**
     * Logs, once per origin and stored expiry, that a stored session lapsed,
     * together with what was recorded about its expiry and the token's own
     * `exp` claim.
     */
    private val lapsedSaid = HashSet<String>()
    fun lapsed(context: Context, origin: String, entry: JSONObject) {
        val expiry = entry.optLong("expiry", 0L)
        val key = "$origin|$expiry"
        val fresh = synchronized(lock) { lapsedSaid.add(key) }
        if (!fresh) return
        val token = entry.optString("token", "")
        val src = entry.optString("src", "")
        // A blank source means it is not known where the expiry came from.
        val label = if (src.isBlank()) "unknown" else if (src == "app-session") "carried" else ""
        log(context, "session lost server=${RoomRegistry.hostOf(origin)} " +
            "why=expired at ${iso(expiry)} stored_expiry_source=${src.ifBlank { "unknown" }} " +
            "stored_by=${entry.optString("by", "").ifBlank { "unknown" }} " +
            "stored_at=${entry.optLong("at", 0L).let { if (it > 0L) iso(it) else "unknown" }}" +
            jwtExpIso(token) + " token=$label")
    }

    /** The `exp` claim of a JWT as an ISO time, decoded locally; "unreadable"
     *  when the token has no readable claim. */
    fun jwtExpIso(token: String): String = try {
        val parts = token.split('.')
        if (parts.size < 2) "unreadable" else {
            val payload = org.json.JSONObject(String(
                android.util.Base64.decode(parts[1],
                    android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP),
                Charsets.UTF_8))
            val exp = payload.optLong("exp", 0L)
            if (exp > 0) iso(exp * 1000) else "unreadable"
        }
    } catch (e: Exception) { "unreadable" }

    /** One line counting the session states of the given origins; not kept in the journal. */
    fun summary(context: Context, origins: List<String>) {
        val app = context.applicationContext
        val states = origins.map { it to WikPrefs.sessionStateOf(app, it) }
        val n = states.count { it.second == "live" } + states.count { it.second == "expired" }
        fun c(s: String) = states.count { it.second == s }
        log(context, "sessions: stored $n live ${c("live")} expired ${c("expired")} " +
            "none ${c("none")}${origins.size} asked [${states.joinToString(" ")
            { "${RoomRegistry.hostOf(it.first)}=${it.second}" }}] verdicts=${synchronized(lock) { refused.size }}",
            keep = false)
    }

    /** The nearest stack frame outside this object and outside the classes in
     *  [skip], as "Class.method:line", or "unknown". */
    fun callerOutside(vararg skip: String): String {
        val mine = ServerSessionVerdict::class.java.name
        val caller = Throwable().stackTrace.firstOrNull {
            it.className != mine && !it.className.startsWith("$mine\$") &&
                skip.none { s -> it.className == s || it.className.startsWith("$s\$") }
        } ?: return "unknown"
        return "${caller.className.substringAfterLast('.')}.${caller.methodName}:${caller.lineNumber}"
    }

    fun iso(ms: Long): String {
        if (ms <= 0L) return "none"
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(ms))
    }

    /** A server's refusal of its stored session: the word it answered with,
     *  the route that was refused, and when. */
    class Refusal(val origin: String, val word: String, val route: String, val atMs: Long)

    private val lock = Any()
    private val refused = LinkedHashMap<String, Refusal>()

    /** Most refusals kept at once. */
    private const val MAP_MAX = 32

    /** Handles a server answer: a 401 on a proving route records a refusal, a
     *  2xx with a token clears it, and a 401 elsewhere is only logged once. */
    fun answered(context: Context, origin: String, path: String, code: Int, served: String, tokenSent: Boolean) {
        val word = safeWord(served)
        val route = "http ${safeWord(routeOf(path))}"
        if (!proves(path)) {
            if (code == 401) {
                // Only the first path segment, so each unproven route is logged once.
                val root = "/" + safeWord(routeOf(path).trimStart('/').substringBefore('/'))
                logOnce(context, "unlisted|${WikPrefs.serverOrigin(origin)}|$root|$word",
                    "401 ${word.ifBlank { "none" }}${RoomRegistry.hostOf(origin)} $root -- not a verdict (route not proven)")
            }
            return
        }
        if (code == 401) {
            refusedBy(context, origin, word, route)
            return
        }
        if (code in 200..299 && tokenSent) cleared(context, origin, route)
    }

    /** Drops the stored session of a hub that refused [token] over the socket
     *  (blank [path]) or on a proving route. */
    fun hubRefusedToken(context: Context, origin: String, path: String, token: String) {
        if (token.isBlank() || !RoomRegistry.isHubOrigin(origin)) return
        if (path.isBlank() || proves(path)) {
            WikPrefs.dropRefusedSession(context.applicationContext, origin, token,
                "hub refused the token " +
                    if (path.isBlank()) "socket AUTH_FAIL" else "http 401 ${safeWord(routeOf(path))}")
        }
    }

    fun refusedBy(context: Context, origin: String, served: String, route: String) {
        if (origin.isBlank()) return
        val word = safeWord(served)
        val key = WikPrefs.serverOrigin(origin)
        val isNew = synchronized(lock) {
            val wasAbsent = refused.remove(key) == null
            refused[key] = Refusal(key, word, route, System.currentTimeMillis())
            wasAbsent
        }
        val size = synchronized(lock) { refused.size }
        if (size > MAP_MAX) {
            val known = knownOrigins(context)
            synchronized(lock) {
                while (refused.size > MAP_MAX) {
                    // Oldest refusal of a server no room lists, else the oldest one.
                    val drop = refused.keys.firstOrNull { it !in known } ?: refused.keys.first()
                    refused.remove(drop)
                }
            }
        }
        if (isNew) {
            log(context, "verdict set server=${RoomRegistry.hostOf(key)} state=needs_sign_in " +
                "word=${word.ifBlank { "none" }} route=$route")
        }
    }

    fun cleared(context: Context, origin: String, route: String) {
        if (origin.isBlank()) return
        val key = WikPrefs.serverOrigin(origin)
        val refusal = synchronized(lock) { refused.remove(key) } ?: return
        log(context, "verdict cleared server=${RoomRegistry.hostOf(key)} " +
            "was=${refusal.word.ifBlank { "none" }} route=$route")
    }

    fun isRefused(origin: String): Boolean {
        if (origin.isBlank()) return false
        val key = WikPrefs.serverOrigin(origin)
        return synchronized(lock) { refused.containsKey(key) }
    }

    /** Refusals of listed servers, one per server key, leaving out a server
     *  that another of its origins still serves with a live, unrefused session. */
    fun needsSignIn(context: Context): Map<String, Refusal> {
        val app = context.applicationContext
        val known = knownOrigins(app)
        val refusals = synchronized(lock) { refused.values.toList() }
        val ask = LinkedHashMap<String, Refusal>()
        for (r in refusals) {
            if (r.origin !in known) continue
            val key = RoomRegistry.serverKey(r.origin)
            if (ask.containsKey(key)) continue
            val replaced = known.any { other ->
                other != r.origin && RoomRegistry.serverKey(other) == key &&
                    !isRefused(other) &&
                    WikPrefs.sessionStateOf(app, other) == "live"
            }
            if (!replaced) ask[key] = r
        }
        return ask
    }

    /** Whether a sign-in row is shown: a refusal on a refused server, or a
     *  kept record without a session. */
    fun signInRow(
        refused: Boolean,
        refusedServer: Boolean,
        kept: Boolean,
        hasSession: Boolean,
    ): Boolean = refused && refusedServer || kept && !hasSession

    /** Origins of the servers listed by non-nearby rooms. */
    private fun knownOrigins(context: Context): Set<String> {
        val app = context.applicationContext
        return RoomRegistry.load(app).filterNot { it.isNearby }
            .flatMap { it.serverUrls }
            .map { RoomRegistry.normaliseUrl(it) }
            .filter { it.isNotBlank() }
            .map { WikPrefs.serverOrigin(it) }
            .toSet()
    }

    /** The refused origins, sorted and joined, so equal sets compare equal. */
    fun signature(): String =
        synchronized(lock) { refused.keys.sorted().joinToString(",") }
}
