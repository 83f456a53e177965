/*
 * Keeps this phone's push registration in step with the server sessions. WikPush remembers the
 * Firebase token and, per server origin, a redacted mark of what was registered there (token,
 * account and app code), so a reconcile pass only POSTs /push/token where that mark changed and
 * forgets the records of servers whose session is gone. Passes run one at a time under passLock;
 * a repair pass re-reads the token from Firebase when one is due, and a failed registration arms
 * one minute-later retry; onAuthRefused forgets the record of a server whose session ended and
 * deletes the token there. Also maps push type strings to PushRoute values and builds the short
 * redacted mark from a token, wallet and code. A push is routed by its type: a call push opens a
 * wake socket (WikPushStartSocketCallback, one per server through WakeGate) that the call's offer
 * comes over, a call-end push ends that call, a check push runs WikNotify.checkAll and a note push
 * posts a notice. An incoming call rings through a self-managed Telecom connection
 * (WikConnectionService) whose answer, reject, disconnect, silence, mute and route land here, or
 * through the app's own ring notification where Telecom refuses.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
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
import kotlinx.coroutines.sync.withLock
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
        scope.launch {
            passLock.withLock {
                val registered = json(ctx, KEY_REGISTERED)
                if (registered.has(key)) {
                    registered.remove(key)
                    prefs(ctx).edit().putString(KEY_REGISTERED, registered.toString()).apply()
                }
            }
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

    // ---- the wake: a push for a call opens a socket the call's offer comes over ----

    /** The call id the last call push woke this process for; "" when none is pending. */
    @Volatile var wakeId: String = ""
    /** The wake socket's last state, and whether a call already has a socket of its own. */
    @Volatile var socketState: String = ""
    @Volatile var socketForCall = false
    val main = Handler(Looper.getMainLooper())
    // One wake socket per server at a time; a second push for the same server folds into it.
    private val gate = WakeGate(5000L)
    private val wakes = HashMap<String, ConnectionModule>()

    /**
     * A push arrived ([WikMessagingService]); [data] carries its "type" (a [pushRoute] word) and
     * the "origin", "call_id", "kind", "ref", "title" and "text" its type reads.
     */
    fun onPush(ctx: Context, data: Map<String, String>) {
        val app = ctx.applicationContext
        val origin = data["origin"] ?: ""
        val callId = data["call_id"] ?: ""
        when (pushRoute(data["type"] ?: "")) {
            PushRoute.CALL -> main.post { wake(app, origin, callId) }
            PushRoute.CALL_END -> main.post {
                if (callId == wakeId) wakeId = ""
                WikCall.ended(callId, "remote_end")
                sleep(origin)
            }
            PushRoute.CHK -> scope.launch { WikNotify.checkAll(app, "push") }
            PushRoute.NOTE -> WikNotify.note(app, data["kind"] ?: "", data["ref"] ?: "", data["title"] ?: "",
                data["text"] ?: "", app.packageManager.getLaunchIntentForPackage(app.packageName) ?: Intent())
            null -> Log.w(TAG, "push of unknown type ${data["type"]} dropped")
        }
    }

    // Opens the wake socket to [origin] unless one is open, or the app's own socket is up there.
    private fun wake(app: Context, origin: String, callId: String) {
        if (origin.isBlank()) return
        wakeId = callId
        // The app's own socket is up there: the offer comes over it.
        socketForCall = WikCall.linked(origin)
        if (socketForCall || !gate.arrive(origin)) {
            Log.i(TAG, "wake call=${callId.take(8)}: ${if (socketForCall) "the app's socket is up" else "a wake socket is open"}")
            return
        }
        val info = RoomInfo(origin.trimEnd('/'), "PERSONAL", WikPrefs.getRoutingMode(app))
        val conn = ConnectionModule(app, WikPushStartSocketCallback(AuthModule(app, WikPushStartSocketAuth(origin)),
            info, origin, app, origin), woken = true, callsOnly = true)
        wakes[origin] = conn
        gate.started(origin, System.currentTimeMillis())
        Log.i(TAG, "wake socket server=${RoomRegistry.hostOf(origin)} call=${callId.take(8)}")
        conn.register()
        conn.connect("push")
    }

    // Closes the wake socket to [origin].
    private fun sleep(origin: String) {
        wakes.remove(origin)?.unregister()
        gate.release(origin)
    }

    /** The wake socket for [token] (its origin) was refused ([why]): it is closed. */
    fun failed(token: Any?, why: String) {
        val origin = token as? String ?: return
        Log.w(TAG, "wake socket server=${RoomRegistry.hostOf(origin)} failed: $why")
        sleep(origin)
        if (WikCall.state == WikCall.State.IDLE) wakeId = ""
    }

    // ---- Telecom: an incoming call rings through a self-managed connection ----

    private const val CALL_ID = "xyz.elmetor.wik.push.CALL_ID"
    private val connections = HashMap<String, WikConnection>()

    private fun handle(ctx: Context) =
        PhoneAccountHandle(ComponentName(ctx, WikConnectionService::class.java), "wik")

    /**
     * Call [callId] rings: Telecom is asked for an incoming connection ([WikConnectionService]);
     * where it refuses, the app rings itself.
     */
    fun ringIncoming(ctx: Context, callId: String) {
        val app = ctx.applicationContext
        try {
            val tm = app.getSystemService(TelecomManager::class.java)!!
            tm.registerPhoneAccount(PhoneAccount.builder(handle(app), tr(R.string.push_call_placeholder))
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build())
            // Telecom hands the inner extras to the connection request; the outer copy is for
            // a Telecom that passes the whole bundle.
            val extras = Bundle().apply { putString(CALL_ID, callId) }
            tm.addNewIncomingCall(handle(app), Bundle(extras).apply { putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras) })
        } catch (e: Exception) {
            Log.w(TAG, "telecom refused call=${callId.take(8)}: $e -- ringing here")
            ringHere(app, callId)
        }
    }

    private fun ringHere(app: Context, callId: String) {
        CallService.showRing(app)
        RingPlayer.ring(app, callId)
    }

    /** Telecom made [conn]: it is kept while its call still rings here, else answered as failed. */
    fun onConnectionCreated(service: Context, conn: WikConnection): Boolean {
        if (conn.callId != WikCall.callId || !WikCall.ringingIn()) return false
        synchronized(connections) { connections[conn.callId] = conn }
        return true
    }

    /** Telecom could not make the connection for [callId]: the app rings itself. */
    fun onConnectionFailed(service: Context, callId: String) {
        if (callId == WikCall.callId && WikCall.ringingIn()) ringHere(service.applicationContext, callId)
    }

    /** Telecom asks for the incoming-call screen: the ring notification, and the ring. */
    fun onShowIncomingUi(conn: WikConnection) {
        val app = WikCall.app ?: return
        ringHere(app, conn.callId)
    }

    /** Answered through Telecom. */
    fun telecomAnswer(conn: WikConnection) {
        conn.setActive()
        WikCall.app?.let { WikCall.answer(it) }
    }

    /** Answered from the ring notification: through the connection when Telecom holds one. */
    fun answerFromNote(ctx: Context) {
        val conn = synchronized(connections) { connections[WikCall.callId] }
        if (conn != null) telecomAnswer(conn) else WikCall.answer(ctx.applicationContext)
    }

    /** Rejected through Telecom. */
    fun telecomReject(conn: WikConnection) = WikCall.decline()

    /** Hung up (or aborted) through Telecom. */
    fun telecomDisconnect(conn: WikConnection) = WikCall.hangup("hangup")

    /** Telecom silenced the ringer. */
    fun telecomSilence(conn: WikConnection) = RingPlayer.stopRing("silenced")

    /** Telecom's mute follows into the call. */
    fun telecomMute(conn: WikConnection, muted: Boolean) = WikCall.mute(muted)

    /** Telecom moved the call's audio ([event]); logged. */
    fun telecomRouteChanged(conn: WikConnection, event: String) {
        Log.i(TAG, "telecom route call=${conn.callId.take(8)} event=$event route=${conn.reportedRoute} endpoint=${conn.reportedEndpoint}")
    }

    /** Call [callId] ended ([why]): its connection is disconnected and let go. */
    fun callEnded(callId: String, why: String) {
        if (callId == wakeId) wakeId = ""
        wakes.keys.toList().forEach { sleep(it) }
        val conn = synchronized(connections) { connections.remove(callId) } ?: return
        conn.setDisconnected(DisconnectCause(when (why) {
            "declined" -> DisconnectCause.REJECTED
            "hangup" -> DisconnectCause.LOCAL
            "no_answer" -> DisconnectCause.MISSED
            else -> DisconnectCause.REMOTE
        }))
        conn.destroy()
    }

    /** The ring is over: its notification goes. */
    fun ringDone(ctx: Context) = CallService.cancelRing(ctx)

    /** The Telecom state of call [callId]'s connection: "ringing", "active", or "none". */
    fun telecomState(callId: String): String = when (synchronized(connections) { connections[callId] }?.state) {
        null -> "none"
        Connection.STATE_RINGING -> "ringing"
        Connection.STATE_ACTIVE -> "active"
        else -> "other"
    }

    /** How many Telecom connections are live. */
    fun liveConnections(): Int = synchronized(connections) { connections.size }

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
