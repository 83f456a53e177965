/*
 * Plans and stores a sign-in run across several servers. knownOf groups the configured urls into
 * ordered Server steps. withOffered and queueOf turn those steps into a queue of servers that
 * still lack a live url, and withOwnStep and siblingsOf reshape the queue as steps finish. Small
 * predicates map errors to kinds and kinds to outcomes, and decide whether a run continues, which
 * account a step expects and whether an answer is discarded. save stores a Run as JSON under one
 * preference key. load returns it only while readable and fresh, and deletes it otherwise.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offers "sign in" on every configured trusted server in turn -- and the loop's
 * progress survives the wallet leaving the foreground.
 *
 * Pure policy + persistence. [Run] carries one sign-in attempt; it is saved to
 * shared preferences and dropped once it is older than [RUN_TTL_MS].
 */
object SignInLoop {

    const val CARRY_ACCEPTED = 1
    const val CARRY_REFUSED = 2
    const val CARRY_UNREACHED = 3
    const val HUB_MARK = "hub"
    /**
     * Only one run is stored at a time, so each save overwrites the previous run.
     */
    private const val KEY = "run_v1"
    const val KIND_CANCELLED = "cancelled"
    const val KIND_NETWORK = "network"
    const val KIND_OTHER = "other"
    const val KIND_OTHER_ACCOUNT = "other_account"
    const val KIND_REFUSED = "refused"
    private const val PREFS = "wik_signin_loop"
    /**
     * The limit is 900000 ms, which is 15 minutes; isFresh compares a run's age against it.
     */
    const val RUN_TTL_MS = 900000L
    const val VIA_CERTIFIED = "mwa_certified"
    const val VIA_CHOOSER = "mwa_chooser"

    /** Trimmed, without trailing slashes. */
    private fun clean(u: String): String = u.trim().trimEnd('/')

    /**
     * The known servers in sign-in order: the hub (its urls grouped, or the held hub
     * origin), then the own server reachable by [lan] or [external], then every other
     * configured url on its own.
     */
    fun knownOf(
        configured: List<String>,
        lan: String,
        external: String,
        hubOrigin: String,
        hubHeld: Boolean,
        isHub: (String) -> Boolean,
    ): List<Server> {
        val all = configured.map { clean(it) }.filter { it.isNotBlank() }.distinct()
        val hubs = all.filter { isHub(it) }
        // A hub url is never counted as the own server, even if it equals lan or external.
        val own = all.filter { u -> !isHub(u) && (u == clean(lan) || u == clean(external)) }
        val rest = all.filter { u -> !isHub(u) && u !in own }
        val out = ArrayList<Server>()
        // Configured hub urls take precedence; the held hub origin is used only when no configured
        // url is a hub.
        if (hubs.isNotEmpty()) {
            // All hub urls form one step. For configured [h, lan/, x], where h is a hub and lan
            // matches, the result is [Server([h],true), Server([lan],false), Server([x],false)].
            out.add(Server(hubs, true))
        } else if (hubHeld && clean(hubOrigin).isNotBlank()) {
            out.add(Server(listOf(clean(hubOrigin)), true))
        }
        if (own.isNotEmpty()) {
            out.add(Server(own, false))
        }
        for (u in rest) {
            out.add(Server(listOf(u), false))
        }
        return out
    }

    /** Appends each offered url that is neither live nor already queued. */
    fun withOffered(
        queue: List<Server>,
        offered: List<String>,
        live: (String) -> Boolean,
        isHub: (String) -> Boolean,
    ): List<Server> {
        // Seeding with every queued url skips offered urls already in any server, and seen.add
        // also drops repeats within offered.
        val seen = queue.flatMap { it.urls }.toMutableSet()
        val out = queue.toMutableList()
        for (u in offered.map { clean(it) }) {
            if (u.isNotBlank() && !live(u) && seen.add(u)) {
                out.add(Server(listOf(u), isHub(u)))
            }
        }
        return out
    }

    /**
     * The servers still to sign in: those without a live url. When [first] is given its
     * server leads (with [first] as its first url); an unknown [first] is the only step.
     */
    fun queueOf(
        known: List<Server>,
        live: (String) -> Boolean,
        first: String?,
        isHub: (String) -> Boolean,
    ): List<Server> {
        val start = first?.let { clean(it) } ?: ""
        if (start.isNotBlank()) {
            val hit = known.firstOrNull { start in it.urls }
                ?: return listOf(Server(listOf(start), isHub(start)))
            // The identity check excludes exactly the hit object. The hit is kept even when live,
            // while the other servers are kept only when none of their urls is live.
            val others = known.filter { s -> s !== hit && s.urls.none { live(it) } }
            // The hit server's urls are reordered so start comes first; for [a, b, c] with start b
            // this gives [b, a, c].
            return listOf(hit.copy(urls = listOf(start) + hit.urls.filter { it != start })) + others
        }
        return known.filter { s -> s.urls.none { live(it) } }
    }

    /**
     * KIND_CANCELLED and KIND_OTHER both become ABORTED, which continues() treats as the end of
     * the run.
     */
    fun outcomeOfFailure(kind: String): Outcome = when (kind) {
        KIND_NETWORK -> Outcome.UNREACHABLE
        KIND_REFUSED -> Outcome.REFUSED
        KIND_OTHER_ACCOUNT -> Outcome.OTHER_ACCOUNT
        else -> Outcome.ABORTED
    }

    /**
     * This when has no else branch, so every AuthError subtype must be listed, and a new subtype
     * needs a branch here.
     */
    fun kindOf(error: AuthModule.AuthError): String = when (error) {
        is AuthModule.AuthError.NetworkError -> KIND_NETWORK
        is AuthModule.AuthError.AuthFailed,
        is AuthModule.AuthError.OnHold -> KIND_REFUSED
        is AuthModule.AuthError.OtherAccount -> KIND_OTHER_ACCOUNT
        is AuthModule.AuthError.UserCancelled -> KIND_CANCELLED
        is AuthModule.AuthError.WalletNotInstalled,
        is AuthModule.AuthError.Unknown -> KIND_OTHER
    }

    /** The other allowed urls of a non-hub server after [signed] was signed in. */
    fun siblingsOf(s: Server, signed: String, allowed: (String) -> Boolean): List<String> {
        // Hub steps never yield siblings.
        if (s.hub) return emptyList()
        // signed is cleaned, but the server's urls are compared as stored.
        return s.urls.filter { u -> u != clean(signed) && allowed(u) }
    }

    /** Moves [url] out of the server at [index] into its own step right after it. */
    fun withOwnStep(queue: List<Server>, index: Int, url: String): List<Server> {
        val out = queue.toMutableList()
        // An index outside the queue returns the queue unchanged.
        val at = out.getOrNull(index) ?: return queue
        out[index] = at.copy(urls = at.urls.filter { it != url })
        // The new step is always non-hub and directly follows its source step. It is added even
        // when url was not in that step.
        out.add(index + 1, Server(listOf(url), false))
        return out
    }

    /**
     * READY, UNREACHABLE, REFUSED and OTHER_ACCOUNT let the run go on.
     */
    fun continues(o: Outcome): Boolean = o != Outcome.ABORTED && o != Outcome.BUSY

    fun discardsOtherAccount(isHub: Boolean, expected: String?, answered: String, pendingLink: Boolean): Boolean {
        if (!isHub && !pendingLink) {
            // For example, expected "a" and answered "b" discards the answer, but a blank answer
            // or blank expectation never does.
            if (!expected.isNullOrBlank() && answered.isNotBlank() && answered != expected) {
                return true
            }
        }
        return false
    }

    /**
     * An unnamed answer becomes blank, so discardsOtherAccount cannot count it as a mismatch.
     */
    fun answeredAccount(named: Boolean, account: String): String = if (named) account else ""

    /**
     * The first named answer sets the expectation, and an existing expectation is kept.
     */
    fun expectedAfterReady(current: String, named: Boolean, account: String): String =
        if (current.isBlank() && named) account else current

    /**
     * Returns whether an account was noted; unnamed answers call keep instead.
     */
    fun noteVerify(named: Boolean, account: String, note: (String) -> Unit, keep: () -> Unit): Boolean {
        if (!named) {
            keep()
            return false
        }
        note(account)
        return true
    }

    fun noteSignIn(
        f: VerifyFacts,
        ownerOf: () -> String?,
        setNamed: (Boolean) -> Unit,
        pendingKept: () -> Unit,
        note: (String) -> Unit,
        keep: () -> Unit,
    ): Boolean {
        // The named flag is recorded before the pending-link check, so it is set on every path.
        setNamed(f.named)
        // When the owner matches the pending link, only pendingKept runs, and neither note nor
        // keep is called.
        if (f.pendingLink != null && ownerOf() == f.pendingLink) {
            pendingKept()
            return false
        }
        return noteVerify(f.named, f.account, note, keep)
    }

    /**
     * The account this step should answer with: the run's expectation, else the owner of
     * the first held known or trusted url that is not one of this server's own urls.
     */
    fun expectedFrom(
        runExpected: String,
        knownUrls: List<String>,
        otherUrls: List<String>,
        trusted: (String) -> Boolean,
        server: String,
        ownUrls: List<String>,
        held: (String) -> Boolean,
        ownerOf: (String) -> String?,
    ): String? {
        if (runExpected.isNotBlank()) return runExpected
        // The server url itself counts as one of its own urls, and all of them are compared
        // cleaned.
        val own = (ownUrls + server).map { clean(it) }.toSet()
        // Known urls are tried before trusted other urls, and the first held url with a non-blank
        // owner wins; held and ownerOf receive the url uncleaned.
        for (u in knownUrls + otherUrls.filter { trusted(it) }) {
            if (clean(u) !in own && held(u)) {
                val who = ownerOf(u)
                if (!who.isNullOrBlank()) return who
            }
        }
        return null
    }

    /** The results worth telling the user about. */
    fun saidOf(results: List<Pair<String, Outcome>>): List<Pair<String, Outcome>> =
        results.filter {
            // READY, BUSY and ABORTED results are left out.
            it.second == Outcome.UNREACHABLE || it.second == Outcome.REFUSED ||
                it.second == Outcome.OTHER_ACCOUNT
        }

    fun save(ctx: Context, run: Run) {
        val o = JSONObject()
        // These short keys must match the ones load reads.
        o.put("id", run.id)
        o.put("at", run.startedAt)
        o.put("via", run.via)
        o.put("i", run.index)
        o.put("cur", run.current)
        o.put("exp", run.expected)
        o.put("wo", run.walletOpened)
        val q = JSONArray()
        for (server in run.queue) {
            q.put(JSONObject().put("hub", server.hub).put("urls", JSONArray(server.urls)))
        }
        o.put("q", q)
        val r = JSONArray()
        for ((key, outcome) in run.results) {
            // Outcomes are stored by enum name, so renaming a constant makes load skip matching
            // entries.
            r.put(JSONObject().put("k", key).put("o", outcome.name))
        }
        o.put("r", r)
        // apply writes asynchronously, so the call returns before the value reaches disk.
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, o.toString()).apply()
    }

    /** The saved run if it is readable and fresh; anything else is dropped. */
    fun load(ctx: Context): Run? {
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY, null) ?: return null
        val run = try {
            val o = JSONObject(raw)
            // "q", "urls" and "id" are read with get methods, so a missing one throws and the
            // whole run is dropped. Other fields fall back to defaults.
            val q = o.getJSONArray("q")
            val queue = (0 until q.length()).map { i ->
                val s = q.getJSONObject(i)
                val urls = s.getJSONArray("urls")
                Server((0 until urls.length()).map { urls.getString(it) }, s.optBoolean("hub", false))
            }
            val r = o.optJSONArray("r") ?: JSONArray()
            val results = (0 until r.length()).mapNotNull { i ->
                val e = r.getJSONObject(i)
                // Entries whose outcome name is unknown are skipped and do not fail the load.
                Outcome.values().firstOrNull { it.name == e.optString("o") }
                    ?.let { e.optString("k") to it }
            }.toMutableList()
            Run(
                o.getString("id"),
                o.optLong("at", 0L),
                o.optString("via"),
                queue,
                o.optInt("i", 0),
                o.optString("cur"),
                o.optString("exp"),
                results,
                o.optBoolean("wo", false),
            )
        } catch (e: Exception) {
            Log.w("WikAuth", "signin run unreadable (${e.javaClass.simpleName}) -- dropped")
            null
        }
        // Stale runs and unreadable runs both reach the removal below.
        if (run != null && isFresh(run.startedAt, System.currentTimeMillis())) {
            return run
        }
        if (run != null) {
            Log.i("WikAuth", "signin run ${run.id} is stale -- dropped, not continued")
        }
        prefs.edit().remove(KEY).apply()
        return null
    }

    fun clear(ctx: Context, why: String) {
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The log line appears only when a stored run was actually removed.
        if (prefs.contains(KEY)) {
            prefs.edit().remove(KEY).apply()
            Log.i("WikAuth", "signin run cleared why=$why")
        }
    }

    /**
     * A step adopts the app session when it is the hub step or when no hub step has been READY yet
     * in this run.
     */
    fun adoptsAppSession(stepIsHub: Boolean, hubReadyInRun: Boolean): Boolean = stepIsHub || !hubReadyInRun

    fun freshChoiceFor(walletOpened: Boolean): Boolean = !walletOpened

    /**
     * startedAt must be positive, and a clock earlier than startedAt counts as stale. A run
     * started at 1000 is stale at 901000, because 900000 is not below the limit.
     */
    fun isFresh(startedAt: Long, now: Long): Boolean =
        startedAt > 0L && now >= startedAt && now - startedAt < RUN_TTL_MS

    fun keepsGrant(readyInRun: Boolean): Boolean = readyInRun

    fun mayTeachPicture(fromHub: Boolean, rememberedIsPlaceholder: Boolean): Boolean =
        fromHub || rememberedIsPlaceholder

    /**
     * Only a refused carry moves the sibling url into its own step.
     */
    fun siblingIsOwnStep(carry: Int): Boolean = carry == CARRY_REFUSED

    enum class Outcome { READY, UNREACHABLE, REFUSED, OTHER_ACCOUNT, BUSY, ABORTED }

    class Run(
        val id: String,
        val startedAt: Long,
        val via: String,
        var queue: List<Server>,
        var index: Int,
        var current: String,
        var expected: String,
        val results: MutableList<Pair<String, Outcome>>,
        var walletOpened: Boolean = false,
    ) {
        /**
         * Reads the current queue each time, so it follows any reassignment of queue.
         */
        val size: Int
            get() = queue.size

        fun readyInRun(): Boolean = results.any { it.second == Outcome.READY }

        /**
         * A READY result counts as the hub only when its key equals HUB_MARK.
         */
        fun hubReadyInRun(): Boolean = results.any { it.second == Outcome.READY && it.first == HUB_MARK }
    }

    /**
     * Being a data class gives copy, which queueOf and withOwnStep use, and value equality.
     */
    data class Server(val urls: List<String>, val hub: Boolean)

    class VerifyFacts(val named: Boolean, val account: String, val pendingLink: String?)
}
