/*
 * Wraps this app's calls to its own servers, one origin at a time. Avatar changes are recorded
 * first. They are then pushed, or repaired, under a per-origin identity lock, so two writes to the
 * same origin never overlap. A session is carried onto a server only after a GET /rooms with that
 * token answers with rooms_enabled, and only then is the token stored as the server's own. Score,
 * badge and favourite calls are thin wrappers over call, and the price helpers parse the strict
 * base-plus-decimals wire format.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.math.BigDecimal
import java.math.BigInteger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object WikApi {
    /**
     * Whole-string match: a nonzero first digit, then digits. "120" passes, while "012", "+5",
     * "1,000" and "0" itself do not.
     */
    private val BASE_RE = Regex("""[1-9][0-9]*""")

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
    private suspend fun publishAvatarNow(ctx: Context, why: String) {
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
            val result = call(app, origin, "GET", "/rooms", token = token)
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
            val result = call(app, origin, "GET", "/rooms", token = token)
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

}
