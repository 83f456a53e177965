/*
 * Decides whether a request leaves its own server for the pay hub, and keeps hub I/O failures
 * traceable. The path is tested against anchored regexes first; only a match triggers reading the
 * stored family list and normalising the origin. The hub origin is resolved lazily, only when the
 * normalised origin is a family member, and the reroute is logged with the path redacted. atHub
 * turns I/O failures of hub calls into HubUnreachable, which unreachableText finds in the cause
 * chain to name the hub instead of the original host.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.io.IOException

object HubOnly {

    /** The exact `error` code the backend returns for a hub-only verb off it. */
    const val ERR = "hub_only"

    /**
     * The family gate, as anchored, case-sensitive regex sources. A path the client
     * doesn't list here just isn't routed.
     */
    val GATE_SOURCES: List<String> =
        listOf(
            "^\\/shop\\/api(?:\\/|$)", "^\\/vanity(?:\\/|$)", "^\\/quests(?:\\/|$)",
            // The room-scoped treasury summary.
            "^\\/rooms\\/[^/]+\\/treasury\\/?$",
            "^\\/dm(?:\\/|$)", "^\\/friends(?:\\/|$)", "^\\/push(?:\\/|$)", "^\\/usernames(?:\\/|$)",
            "^\\/apps(?:\\/|$)", "^\\/xfer(?:\\/|$)",
            "^\\/review(?:\\/|$)",
            "^\\/setup(?:\\/|$)",
        )

    /** Client-only routes that are routed to the hub as well. */
    val CLIENT_ONLY: List<String> = listOf("^\\/unfurl(?:\\/|$)")

    /**
     * Compiled once when the object initialises; gate and client-only sources are tested the same
     * way, so a pattern added to either list is routed.
     */
    private val PATTERNS: List<Regex> = (GATE_SOURCES + CLIENT_ONLY).map { Regex(it) }

    /**
     * Is [path] (origin-relative, may carry a `?query`) a hub-only verb?
     * Case-sensitive anchored prefix match: strip the query off, then test with
     * [Regex.containsMatchIn] so the anchored `^` does the prefix check.
     *  The trailing `(?:\/|$)` is the `/` boundary: it matches the slash or the end
     *  without capturing it.
     *  Deliberately not [Regex.matches]: that is a full-string match, which the
     *  anchored prefixes would fail.
     */
    fun isHubOnlyPath(path: String): Boolean {
        // Cuts at the first '?', so "/friendsx?a" tests as "/friendsx" and fails the "/friends"
        // boundary, while "/friends?a" tests as "/friends" and matches.
        val p = path.substringBefore('?')
        return PATTERNS.any { it.containsMatchIn(p) }
    }

    /**
     * Where this request goes: the hub for a hub-only verb on a family server,
     * else [origin] unchanged.
     *
     * Routes only when BOTH [isHubOnlyPath] and [isFamily] agree.
     */
    fun route(origin: String, path: String, isFamily: (String) -> Boolean, hub: () -> String): String =
        if (isHubOnlyPath(path) && isFamily(origin)) hub() else origin

    /**
     * Route a request for [path] on [origin]: a hub-only verb on a stored family server
     * goes to the resolved hub; every other request keeps [origin] unchanged.
     */
    fun routed(context: Context, origin: String, path: String): String {
        if (isHubOnlyPath(path)) {
            val appContext = context.applicationContext
            // The stored list is read fresh on every hub-only request, so a family change takes
            // effect on the next call.
            val family =
                FamilyServers.readStore(
                    appContext.getSharedPreferences("wik_family", Context.MODE_PRIVATE).getString("list", "") ?: "",
                ).map { it.origin }.toSet()
            // The family lookup and PayHub.origin both receive the normalised origin, not the raw
            // one.
            val normalised = RoomRegistry.normaliseUrl(origin)
            val routedOrigin =
                route(
                    origin = normalised,
                    path = path,
                    isFamily = { it in family },
                    hub = { PayHub.origin(appContext, normalised) },
                )
            // Only a result that differs from the normalised origin is logged and returned;
            // otherwise control falls through to the final return.
            if (routedOrigin != normalised) {
                Log.i(
                    "WikHub",
                    "hub-only ${MsgLink.redactInvite(path.substringBefore('?'))} " +
                        "from family ${RoomRegistry.hostOf(normalised)} -> ${RoomRegistry.hostOf(routedOrigin)}",
                )
                return routedOrigin
            }
        }
        // Falls back to the caller's raw origin, not the normalised one.
        return origin
    }

    /** The wire `error` the hub names when a hub-only verb is sent to a family host. */
    fun isHubOnly(e: ApiError): Boolean = e.code == 410 && e.error == ERR

    /**
     * Run [f], converting an I/O failure into [HubUnreachable] — but only when [on] says the
     * call was routed to the hub. Otherwise [f] runs bare and keeps its real error.
     */
    fun <T> atHub(on: Boolean, hub: String, f: () -> T): T {
        // Unrouted calls skip the try, so their IOException reaches the caller unwrapped.
        if (!on) return f()
        return try {
            f()
        } catch (e: IOException) {
            // An existing HubUnreachable is rethrown as is, so nested atHub calls don't wrap it
            // twice and the innermost hub name survives.
            throw if (e is HubUnreachable) e else HubUnreachable(hub, e)
        }
    }

    /**
     * The error text for [e]: names the host that could not be reached, which is the hub
     * when [e] carries a [HubUnreachable], else the host of [origin].
     */
    fun unreachableText(
        e: Throwable?,
        origin: String,
    ): String = tr(R.string.common_could_not_reach_format, RoomRegistry.hostOf(unreachableHost(e, origin)))

    /**
     * The unreachable host for [e]: a [HubUnreachable] within the first eight links of the
     * cause chain carries its hub; anything else falls back to [origin].
     */
    fun unreachableHost(
        e: Throwable?,
        origin: String,
    ): String =
        generateSequence(e) { it.cause }
            .take(8)
            .filterIsInstance<HubUnreachable>()
            .firstOrNull()
            ?.hub
            ?: origin
}
