/*
 * Runs a one-time background check of the build's account hub after a sign-in. Cheap checks run on
 * the caller's thread. A coroutine then fetches the hub's health endpoint, verifies which origin
 * actually answered, reads a size-limited body and turns it into a room entry. A per-hub flag in
 * private shared preferences records that the offer was made, so later sign-ins skip the network
 * call.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Adds this build's account hub to the room list once, in the background, after a
 * sign-in at an account hub.
 *
 * Nothing is persisted until health says yes: a hub whose [RoomRegistry.entryFromHealth]
 * comes back null never lands in the list.
 */
object AccountHubEntry {

    private const val PREFS = "wik_account_hub_entry"
    /**
     * Prefix for the per-hub flag key; the normalised hub URL is appended, so each hub origin gets
     * its own once-only flag.
     */
    private const val K_OFFERED = "offered:"

    /** Whether this build is built to offer the account hub at all. */
    fun offersIn(accountHub: String): Boolean = !RoomRegistry.isHubOrigin(accountHub)

    /**
     * Whether the offer is still open for this hub. [listed] — a room already carries it;
     * [offeredBefore] — the offer is made once; [forgotten] — someone
     * deliberately removed that exact room.
     */
    fun shouldOffer(listed: Boolean, offeredBefore: Boolean, forgotten: Boolean): Boolean =
        !listed && !offeredBefore && !forgotten

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later offers can still
     * run on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * 65536 bytes; for example, a 65537-byte health body makes cappedText return null and no entry
     * is added.
     */
    private const val HEALTH_BODY_MAX_BYTES = 64L * 1024L

    /** The body as text, or null if it is longer than [cap] bytes. */
    private fun cappedText(r: Response, cap: Long): String? {
        val body = r.body ?: return null
        val source = body.source()
        // contentLength is -1 when unknown, which passes the first test. request(cap + 1) returns
        // false only when the source ends before cap + 1 bytes, so a false result means the whole
        // body, at most cap bytes, is already buffered and can be read in one go.
        if (body.contentLength() <= cap && !source.request(cap + 1L)) {
            return source.buffer.readUtf8()
        }
        return null
    }

    /**
     * Offer the build's hub after a successful sign-in, in the background. Fire-and-forget:
     * sign-in does not wait for this.
     */
    fun offer(ctx: Context, server: String) {
        // The application context is used because the coroutine outlives this call.
        val appCtx = ctx.applicationContext
        val hub = WikConstants.ACCOUNT_HUB_ORIGIN.trimEnd('/')
        if (!offersIn(hub)) return
        // Only a sign-in at an account hub leads to the offer.
        if (!RoomRegistry.isAccountHubOrigin(server)) return

        val prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = K_OFFERED + RoomRegistry.normaliseUrl(hub)
        val listed = RoomRegistry.findByUrl(appCtx, hub) != null
        val offeredBefore = prefs.getBoolean(key, false)
        // forgotten is passed as false here because the room id that check needs is only known
        // from the health body.
        if (!shouldOffer(listed, offeredBefore, false)) return

        scope.launch {
            try {
                http.newCall(Request.Builder().url("$hub/health").build()).execute().use { res ->
                    // A redirect to anywhere else is not an account hub answering.
                    val served = res.request.url.let { "${it.scheme}://${it.host}" +
                        (if (it.port == 443) "" else ":${it.port}") }
                    // served is the scheme and host of the final request after redirects, with the
                    // port appended unless it is 443. This makes it match a hub origin written
                    // without a port; any other origin, or a non-2xx code, stops here without
                    // setting the flag.
                    if (!res.isSuccessful || !served.equals(hub, ignoreCase = true)) {
                        Log.i("WikAccount", "account hub entry not added: health ${res.code} at ${RoomRegistry.hostOf(served)}")
                        return@launch
                    }
                    cappedText(res, HEALTH_BODY_MAX_BYTES)?.let { body ->
                        val entry = RoomRegistry.entryFromHealth(
                            hub,
                            try { JSONObject(body) } catch (_: Exception) { null },
                            body,
                        ) ?: return@launch
                        // A forgotten room is not brought back; the offer still counts as made.
                        if (RoomRegistry.isForgotten(appCtx, hub, entry.serverRoomId)) {
                            prefs.edit().putBoolean(key, true).apply()
                            return@launch
                        }
                        // The list is checked again because it may have changed while the request
                        // was in flight. An existing room is left untouched, yet the flag is still
                        // set below.
                        if (RoomRegistry.findByUrl(appCtx, hub) == null) RoomRegistry.upsert(appCtx, entry)
                        prefs.edit().putBoolean(key, true).apply()
                        Log.i("WikAccount", "account hub entry added: ${RoomRegistry.hostOf(hub)}")
                    } ?: Log.i("WikAccount", "account hub entry not added: health body over the cap")
                }
            } catch (t: Exception) {
                // Silent by design: only logged.
                Log.i("WikAccount", "account hub entry not added (${t.javaClass.simpleName})")
            }
        }
    }
}
