/*
 * Keeps this phone's push registration in step with the server sessions. WikPush remembers the
 * Firebase token and, per server origin, a redacted mark of what was registered there (token,
 * account and app code), so a reconcile pass only POSTs /push/token where that mark changed and
 * forgets the records of servers whose session is gone. Passes run one at a time under passLock;
 * a repair pass re-reads the token from Firebase when one is due, and a failed registration arms
 * one minute-later retry; onAuthRefused forgets the record of a server whose session ended and
 * deletes the token there. Also maps push type strings to PushRoute values and builds the short
 * redacted mark from a token, wallet and code.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

internal fun pushRoute(t: String): PushRoute? = when (t) {
    "call_end" -> PushRoute.CALL_END
    "chk" -> PushRoute.CHK
    "call" -> PushRoute.CALL
    "note" -> PushRoute.NOTE
    else -> null
}

/** Redacted event mark: token change is distinguishable without storing the
 * token or using a stable installation identifier. */
fun pushTokenMark(token: String, wallet: String, code: Int): String =
    try {
        val d = java.security.MessageDigest.getInstance("SHA-256")
            .digest((token + "|" + wallet + "|" + code).toByteArray())
        // Keeps 8 digest bytes as 16 lowercase hex characters; the 0xff mask turns a signed byte
        // such as -1 into ff.
        d.take(8).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
    } catch (_: Exception) { token.take(6) + "|" + wallet.hashCode() + "|" + code }

/** Push registration: the Firebase token and its registration at each server with a session. */
object WikPush {
    private const val TAG = "WikPush"
    private const val PREFS = "wik_push"
    private const val KEY_TOKEN = "token"
    private const val KEY_REPAIRED_AT = "repaired_at"
    // JSON objects keyed by WikPrefs.serverOrigin: origin -> account, origin -> registered mark.
    private const val KEY_ACCOUNTS = "accounts"
    private const val KEY_REGISTERED = "registered"
    // A repair re-reads the Firebase token this long after the last one, since a rotated token
    // is not always announced to a process that was not running.
    private const val REPAIR_EVERY_MS = 24L * 60 * 60 * 1000
    private const val RETRY_WHY = "repair_retry"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Single writer of the registration: every repair and reconcile pass runs under it. */
    val passLock = Mutex()

    /** True while a repair pass is queued or running; [repairResume] clears it. */
    val repairQueued = AtomicBoolean(false)

    /** Set by [WikMessagingService] once a push has arrived in this process. */
    val pushSeen = AtomicBoolean(false)

    // Each queued reconcile takes the next ticket; a pass whose ticket is no longer the latest
    // leaves the work to the later one.
    private val tickets = AtomicInteger(0)

    @Volatile private var retry: Job? = null

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun json(ctx: Context, key: String): JSONObject = try {
        JSONObject(prefs(ctx).getString(key, "") ?: "")
    } catch (_: Exception) { JSONObject() }

    private fun appCode(ctx: Context): Int = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode.toInt()
    } catch (_: Exception) { 0 }

    /**
     * Queues one push-repair pass ([repairResume]) when no token is known yet or the last repair
     * is older than a day, unless one is already queued.
     */
    fun repairIfDue(activity: Activity) {
        val app = activity.applicationContext
        val p = prefs(app)
        val due = p.getString(KEY_TOKEN, "").isNullOrBlank() ||
            System.currentTimeMillis() - p.getLong(KEY_REPAIRED_AT, 0L) > REPAIR_EVERY_MS
        if (!due || !repairQueued.compareAndSet(false, true)) return
        scope.launch { repairResume(app) }
    }

    /**
     * Records the account [origin] answered for. A different account than the one noted makes
     * the registration there out of date, so a reconcile pass is queued.
     */
    fun noteAccount(ctx: Context, origin: String, account: String, why: String) {
        if (origin.isBlank() || account.isBlank()) return
        val app = ctx.applicationContext
        val key = WikPrefs.serverOrigin(origin)
        val accounts = json(app, KEY_ACCOUNTS)
        if (accounts.optString(key, "") == account) return
        prefs(app).edit().putString(KEY_ACCOUNTS, accounts.put(key, account).toString()).apply()
        Log.i(TAG, "account noted server=${RoomRegistry.hostOf(origin)} why=$why")
        reconcile(app, why)
    }

    /** The Firebase Messaging handle, or null when Firebase is not set up in this process. */
    fun firebase(why: String): FirebaseMessaging? = try {
        FirebaseMessaging.getInstance()
    } catch (e: IllegalStateException) {
        Log.w(TAG, "firebase not set up why=$why: ${e.message}")
        null
    }

    /**
     * Re-reads the current token from Firebase and keeps it when it changed; the next reconcile
     * then registers it wherever the old one was. Call under [passLock].
     */
    suspend fun repair(app: Context, handle: FirebaseMessaging, why: String) {
        val token = handle.token.await()
        val p = prefs(app)
        val changed = token != p.getString(KEY_TOKEN, "")
        val e = p.edit().putLong(KEY_REPAIRED_AT, System.currentTimeMillis())
        if (changed) e.putString(KEY_TOKEN, token)
        e.apply()
        Log.i(TAG, "push repair why=$why token=${if (changed) "changed" else "same"} " +
            "mark=${pushTokenMark(token, "", appCode(app))}")
    }

    /** Queues one reconcile pass ([ReconcileAction]) with the stored token. */
    fun reconcile(app: Context, why: String) {
        val ticket = tickets.incrementAndGet()
        scope.launch { ReconcileAction(why, app, null, null, ticket).run() }
    }

    /**
     * Firebase handed over a new [token]: one reconcile pass keeps it and registers it wherever
     * the old one was registered.
     */
    fun onNewToken(app: Context, token: String) {
        val ticket = tickets.incrementAndGet()
        scope.launch { ReconcileAction("new_token", app, token, null, ticket).run() }
    }

    /**
     * The session at [origin] ended: refused there, or left behind by an account change. Its
     * registration record is forgotten, so a later session registers again, and the push token is
     * deleted there in the background ([AuthRefusedAction]). The delete is sent under
     * [previousJwt] when given (the app session the registration belonged to), else under the
     * session that was refused: the server's own token when [own], else the carried app session.
     * Call before that session is removed.
     */
    fun onAuthRefused(app: Context, origin: String, own: Boolean, previousJwt: String? = null) {
        val ctx = app.applicationContext
        val key = WikPrefs.serverOrigin(origin)
        val registered = json(ctx, KEY_REGISTERED)
        if (registered.has(key)) {
            registered.remove(key)
            prefs(ctx).edit().putString(KEY_REGISTERED, registered.toString()).apply()
        }
        val token = prefs(ctx).getString(KEY_TOKEN, "") ?: ""
        val bearer = previousJwt?.takeIf { it.isNotBlank() }
            ?: if (own) WikPrefs.tokenFor(ctx, origin) else WikPrefs.getJwtToken(ctx)
        if (token.isBlank() || bearer.isBlank()) {
            Log.i(TAG, "token delete server=${RoomRegistry.hostOf(origin)} skipped: " +
                if (token.isBlank()) "no push token" else "no session")
            return
        }
        scope.launch { AuthRefusedAction(ctx, origin, token, bearer).run() }
    }

    /**
     * The socket at [origin] authenticated: a reconcile pass registers this phone's token there
     * when its record is missing or out of date.
     */
    fun onAuthOk(app: Context, origin: String) {
        Log.i(TAG, "auth ok server=${RoomRegistry.hostOf(origin)}")
        reconcile(app.applicationContext, "auth_ok")
    }

    /**
     * The Telecom state of call [callId]'s connection. No call is handed to Telecom yet (the call
     * engine comes later), so it is always "none".
     */
    @Suppress("UNUSED_PARAMETER")
    fun telecomState(callId: String): String = "none"

    /** How many Telecom connections are live: none yet, as [telecomState] says. */
    fun liveConnections(): Int = 0

    /** Arms one minute-later retry pass ([ArmRetryAction]) unless one is already waiting. */
    @Synchronized
    fun armRetry(app: Context) {
        if (retry?.isActive == true) return
        retry = scope.launch { ArmRetryAction(app).run() }
    }

    /**
     * One convergence pass; call under [passLock]. [given] is a token just handed over by
     * Firebase (kept before the pass), [refresh] an origin registered again even when its record
     * matches, and [ticket] the pass's queue ticket (-1: never left to a later pass). Registers
     * the token at every origin with a live session whose record differs, and forgets the records
     * of origins without one (their bearer is gone, so nothing can be sent there).
     */
    fun reconcileNow(app: Context, why: String, given: String?, refresh: String?, ticket: Int) {
        if (ticket >= 0 && ticket != tickets.get() && given.isNullOrBlank() && refresh.isNullOrBlank()) {
            Log.i(TAG, "reconcile why=$why left to a later pass")
            return
        }
        val p = prefs(app)
        if (!given.isNullOrBlank() && given != p.getString(KEY_TOKEN, "")) {
            p.edit().putString(KEY_TOKEN, given).apply()
        }
        val token = p.getString(KEY_TOKEN, "") ?: ""
        if (token.isBlank()) {
            Log.i(TAG, "reconcile why=$why: no push token yet")
            return
        }
        val code = appCode(app)
        val forced = refresh?.takeIf { it.isNotBlank() }?.let { WikPrefs.serverOrigin(it) }
        val accounts = json(app, KEY_ACCOUNTS)
        val was = json(app, KEY_REGISTERED)
        val now = JSONObject()
        val live = HashSet<String>()
        var failed = false
        for (origin in WikPrefs.sessionOrigins(app)) {
            // An expired session reads as blank: counted as no session.
            val bearer = WikPrefs.tokenFor(app, origin)
            if (bearer.isBlank()) continue
            live.add(origin)
            val mark = pushTokenMark(token, accounts.optString(origin, ""), code)
            if (was.optString(origin, "") == mark && origin != forced) {
                now.put(origin, mark)
                continue
            }
            val host = RoomRegistry.hostOf(origin)
            try {
                WikApi.call(app, origin, "POST", "/push/token",
                    JSONObject().put("token", token).put("app_code", code), bearer)
                now.put(origin, mark)
                Log.i(TAG, "token register server=$host why=$why mark=$mark ok")
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                failed = true
                Log.w(TAG, "token register server=$host why=$why refused ${e.code} ${e.error}")
            } catch (e: Exception) {
                failed = true
                Log.w(TAG, "token register server=$host why=$why failed ${e.javaClass.simpleName}")
            }
        }
        for (origin in was.keys()) {
            if (origin !in live) Log.i(TAG, "token record dropped server=${RoomRegistry.hostOf(origin)} why=$why: no session")
        }
        p.edit().putString(KEY_REGISTERED, now.toString()).apply()
        // A retry pass that fails again does not re-arm, so a down server costs one retry.
        if (failed && why != RETRY_WHY) armRetry(app)
    }
}
