/*
 * Asks the system whether the active network is metered, and answers true whenever the service is
 * missing or the query throws, so limits meant for metered networks stay on when the state is
 * unknown.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * True when the active network charges for its bytes -- asked of the system on every call.
 * Fails closed to metered: when the answer is unknown, the network is treated as metered.
 */
fun isNetworkMetered(ctx: Context): Boolean {
    val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return true.also { Log.w("WikVideo", "no ConnectivityManager -- treating the network as metered") }
    return try {
        cm.isActiveNetworkMetered
    } catch (e: Exception) {
        Log.w("WikVideo", "isActiveNetworkMetered: $e -- treating the network as metered")
        true
    }
}

/*
 * Keeps one authenticated WebSocket to a room's server alive and converts its JSON frames to and
 * from WsMessage values. A dial picks a candidate address and sends AUTH when the socket opens.
 * The socket is usable only after AUTH_OK. Failures rotate the candidate index and retry with
 * capped exponential backoff. Refusals, kicks and rejected tokens stop retrying and tell the
 * Callback. Network callbacks, a five-second liveness tick and resume() decide when to redial
 * early, when to park without a timer, and when to report the device offline. All state changes
 * happen on the main looper: OkHttp listener events are posted there and are ignored once their
 * socket is no longer current.
 */
/**
 * One instance drives one socket. woken selects the fast-ping client, a 5 s figure in the dial
 * log, stale-tick redials and liveness handling. callsOnly is sent in AUTH as calls_only.
 */
class ConnectionModule(
    private val appCtx: Context,
    private val cb: Callback,
    private val woken: Boolean = false,
    private val callsOnly: Boolean = false
) {

    /**
     * Registers the instance in the weak LIVE set so pendingSends and languageMoved can reach it.
     * An instance that is dropped without unregister leaves the set once it is garbage-collected.
     */
    init { synchronized(LIVE) { LIVE.add(this) } }

    /**
     * Receives everything the module reports. getSession and getRoomInfo are read on every dial,
     * and a null from either puts the module in ERROR without dialing.
     */
    interface Callback {
        fun onStateChanged(state: String)
        fun onMessageReceived(message: WsMessage)
        fun onAuthExpired(reason: String)
        fun onKicked(reason: String)
        fun onRoomRefused(reason: String)
        /**
         * By default a lock is folded into the ordinary refusal path with reason not_member, and
         * the key and text are discarded.
         */
        fun onRoomLocked(key: String, text: String) { onRoomRefused("not_member") }

        /**
         * Called only for MSG_REFUSED frames that arrive after AUTH_OK. limit is null when the
         * frame carries no non-negative limit.
         */
        fun onFrameRefused(op: String, id: String?, error: String, limit: Long?) {
            Log.i("WikWS", "frame refused op=$op error=$error limit=$limit")
        }

        /**
         * Called after every offline/online transition in maybeApplyOffline, after any redial that
         * the transition triggered.
         */
        fun onReachabilityChanged() {}
        fun getSession(): AuthSession?
        fun getRoomInfo(): RoomInfo?
        fun fastPing(): Boolean = false
    }

    /**
     * A read timeout of 0 disables it, because the socket may sit idle. The 30 s ping checks the
     * link instead, and OkHttp fails the socket when a pong does not come back in time.
     */
    private val mClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    /**
     * Built only on first use by a woken module. newBuilder shares the base client's connection
     * pool and dispatcher, and the 5 s ping makes a dead link surface as onFailure within seconds.
     */
    private val mFastClient by lazy {
        mClient.newBuilder().pingInterval(5, TimeUnit.SECONDS).build()
    }

    /**
     * Route callback registered by register(). Its presence decides whether scheduleReconnect may
     * park without a timer, because the network checks that resume a parked module are only
     * scheduled while it exists.
     */
    private var mNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * The current socket. Listener events from any other socket are ignored by identity
     * comparison, so replacing this field or setting it to null silences the old socket.
     */
    private var mWebSocket: WebSocket? = null
    /**
     * One of DISCONNECTED, CONNECTING, AUTHENTICATING, AUTHENTICATED, RECONNECTING, ERROR or
     * HOME_ONLY. It is changed only through dispatchState.
     */
    private var mState: String = "DISCONNECTED"
    /**
     * Set by disconnect, by unregister and by every terminal refusal. scheduleReconnect and
     * onNetworkChecked do nothing while it is set, and only dial clears it.
     */
    private var mIntentionalDisconnect = false
    /**
     * True while a retry waits for a network instead of a timer. Cleared by dial, and by
     * onNetworkChecked once a usable network is back.
     */
    private var mParkedNoNetwork = false
    private var mReconnectAttempts = 0
    /**
     * Time of the last liveness tick or resume(). A gap much longer than the 5 s tick period means
     * the tick did not run.
     */
    private var mLastTickAt = 0L
    /**
     * Time the last frame from the current socket reached the main looper. It is read only for
     * logs and liveFacts.
     */
    private var mLastFrameAt = 0L
    /**
     * Counts dials that ended before the socket opened and without a 4xx refusal. Reset on
     * AUTH_OK, on disconnect and when a network returns.
     */
    @Volatile private var mDialFails = 0

    /**
     * Volatile so that isOffline sees the latest value from any thread.
     */
    @Volatile private var mOffline = false
    private var mOfflineCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Networks the offline watch currently reports as available. Only the set's size matters,
     * through offlineNow.
     */
    private val mNetworks = mutableSetOf<Network>()
    /**
     * False until a callback event arrives or the startup count is zero. Until then an empty
     * mNetworks is not read as offline.
     */
    private var mNetworksSeen = false
    /**
     * A separate handler on the main looper, so clearing mMainHandler never drops pending
     * offline-watch events.
     */
    private val mNetHandler = Handler(Looper.getMainLooper())

    // Runs once the transport callbacks have settled.
    private val mNetworkChecked = Runnable { onNetworkChecked() }

    /**
     * Holds the posted listener events, the reconnect timer and the debounced network check.
     * Clearing it with null cancels all of them at once, which redial, disconnect and the refusal
     * paths rely on.
     */
    private val mMainHandler = Handler(Looper.getMainLooper())

    /**
     * Carries only the liveness tick, so clearing mMainHandler leaves the tick running.
     */
    private val mTickHandler = Handler(Looper.getMainLooper())

    /**
     * Start time of the current dial. staleAt treats an in-flight dial older than 20 s as stuck.
     */
    private var mDialAt = 0L
    /**
     * Whether onOpen ran for the current dial. Failure counting and refusal detection only
     * consider failures that happened before the socket opened.
     */
    @Volatile private var mDialOpened = false
    private var mDialWhy = ""

    /**
     * Re-posts itself every 5 s for as long as the module is registered. For a woken module, a
     * stale finding triggers a make-before-break redial; for example, AUTHENTICATED with 31 s
     * since the previous tick. Otherwise the tick only records the time.
     */
    private val mLivenessTick = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            val stale = woken && staleAt(now)
            if (stale) Log.i(
                "WikWS",
                "tick stale woken unwatched_ms=${if (mLastTickAt == 0L) -1L else now - mLastTickAt} state=$mState -> redial"
            )
            // The time is updated even when the tick is stale, so the next tick measures a 5 s gap
            // and does not redial a second time.
            mLastTickAt = now
            if (stale) redial("tick_stale")
            mTickHandler.postDelayed(this, 5000L)
        }
    }

    /**
     * Rotates through the sendable candidates modulo their count. It is bumped after every failure
     * and reset to 0 on AUTH_OK, on redial and on disconnect, so each fresh start uses the
     * preferred address.
     */
    private var mCandidateIndex = 0
    /**
     * The language sent in the last AUTH or CLIENT_LANG, used by syncLang to avoid resending.
     * Volatile so that reads from any thread see the last write.
     */
    @Volatile private var mLangSent: String? = null
    /**
     * Account generation for mActiveUrl, captured when AUTH is sent and refreshed on AUTH_OK. Each
     * typed frame is checked against it through AccountScope.isStale.
     */
    private var mGen = 0L
    /**
     * Set when the account-change loop guard trips. The next foreground resume or network check
     * consumes it and dials once.
     */
    private var mAccountRedialParked = false
    private var mAccountRedialSince = 0L
    /**
     * Counts account-change redials in the current 60 s window. Going past ACCOUNT_REDIAL_MAX
     * parks instead of dialing.
     */
    private var mAccountRedials = 0
    private val ACCOUNT_REDIAL_MAX = 3
    /**
     * Addresses whose server answered AUTH_FAIL. Once it holds every candidate, retries stop and
     * onAuthExpired fires. Cleared on AUTH_OK, disconnect, pinning and route changes.
     */
    private val mAuthRejectedUrls = mutableSetOf<String>()

    /**
     * Handshake refusals counted across all addresses. Together with mRefusedUrls it decides when
     * refusals are final, and clearRefusals resets both together.
     */
    private var mRefusals = 0
    /**
     * Time of the last counted liveness failure. Failures more than LIVENESS_WINDOW_MS apart
     * restart the count at 1.
     */
    private var mLivenessAt = 0L
    private var mLivenessFails = 0
    /**
     * The old socket kept open during a make-before-break redial. dropSuperseded cancels it on
     * AUTH_OK, on any terminal stop, or when another redial takes its place.
     */
    private var mSuperseded: WebSocket? = null
    /**
     * Address of the current or next dial. It is blank after disconnect or a HOME_ONLY stop, and
     * it is the key for tokens, account scope and features.
     */
    private var mActiveUrl = ""
    /**
     * The token sent in AUTH. It is replaced when AUTH_OK carries a renewed token.
     */
    private var mTokenInUse = ""
    /**
     * True when the AUTH token was this server's own stored token rather than the carried app
     * session. It decides whether AUTH_FAIL removes a stored token and whether AUTH_OK stores the
     * carried one.
     */
    private var mTokenWasOwn = false

    internal val isCallSocket: Boolean
        get() = callsOnly

    fun activeUrl(): String = mActiveUrl

    fun getActiveServerUrl(): String = mActiveUrl

    /**
     * Pins url only when it is one of the room's server addresses; mActiveServerUrls then lists it
     * first. Rejections and refusals are cleared so the pinned address gets a fresh try, and the
     * current socket is closed and redialed from index 0.
     */
    fun pinRoute(url: String): Boolean {
        if (cb.getRoomInfo()?.serverBaseUrls?.contains(url) != true) return false
        WikPrefs.setPinnedServerUrl(appCtx, url)
        mAuthRejectedUrls.clear(); clearRefusals()
        redial("route_pinned", "route_pinned")
        return true
    }

    /**
     * Consumes the loop guard's parked flag and returns true when it dialed, so the caller skips
     * its own handling. The window restarts now with one redial already counted, so two more stale
     * frames within 60 s are allowed before it parks again.
     */
    private fun takeAccountRedialParked(why: String): Boolean {
        if (!mAccountRedialParked) return false
        mAccountRedialParked = false
        mAccountRedialSince = SystemClock.elapsedRealtime()
        mAccountRedials = 1
        Log.i("WikWS", "account_changed redial resumed on $why")
        connect("account_changed_$why")
        return true
    }

    // The room's server addresses, the pinned one first.
    private val mActiveServerUrls: List<String>
        get() {
            // Empty when there is no room info, which makes dial fall back to serverBaseUrl. A
            // pinned value that is not in the list is ignored. Example: urls [A, B, C] with B
            // pinned give [B, A, C].
            val urls = cb.getRoomInfo()?.serverBaseUrls ?: return emptyList()
            val pinned = WikPrefs.getPinnedServerUrl(appCtx)
            return if (pinned.isNotBlank() && pinned in urls)
                listOf(pinned) + urls.filter { it != pinned }
            else urls
        }

    /**
     * Resets the set and the counter together; neither is ever reset alone.
     */
    private fun clearRefusals() { mRefusedUrls.clear(); mRefusals = 0 }

    /**
     * Decides from timing whether the socket survived a pause. A stale socket gets a
     * make-before-break redial, AUTHENTICATED is kept, and CONNECTING or AUTHENTICATING is left to
     * finish. Any other state dials now with backoff reset. A parked account-change redial takes
     * precedence over all of these.
     */
    fun resume() {
        if (takeAccountRedialParked("foreground")) return
        val now = SystemClock.elapsedRealtime()
        val unwatched = if (mLastTickAt == 0L) -1L else now - mLastTickAt
        val silent = if (mLastFrameAt == 0L) -1L else now - mLastFrameAt
        val dialAge = if (mDialAt == 0L) -1L else now - mDialAt
        val stale = staleAt(now)
        // Set after staleAt has read the old value and before any dial, so the next tick does not
        // see the same gap.
        mLastTickAt = now
        val alive = mState == "AUTHENTICATED"
        val inFlight = mState == "CONNECTING" || mState == "AUTHENTICATING"
        val decision = if (stale) "redial" else if (alive) "keep" else if (inFlight) "wait" else "dial"
        Log.i(
            "WikWS",
            "resume unwatched_ms=$unwatched since_frame_ms=$silent attempt_age_ms=$dialAge state=$mState decision=$decision"
        )
        if (stale) { redial("resume_stale"); return }
        if (!alive && !inFlight) {
            // Drops any pending retry timer and posted events and restarts backoff, because this
            // dial replaces the scheduled one.
            mMainHandler.removeCallbacksAndMessages(null); mReconnectAttempts = 0
            connect("resume")
        }
    }

    /**
     * cancel() drops the old socket immediately, without a close handshake. Its listener events
     * are already ignored because it is not mWebSocket.
     */
    private fun dropSuperseded() {
        mSuperseded?.cancel()
        mSuperseded = null
    }

    /**
     * Stale means an open or in-flight socket has gone 30 s without a tick, or a dial has stayed
     * in CONNECTING or AUTHENTICATING for 20 s. A module that has never ticked gets -1 and is not
     * stale under the first rule. Example: AUTHENTICATING, last tick 6 s ago, dial started 21 s
     * ago gives true.
     */
    private fun staleAt(now: Long): Boolean {
        val unwatched = if (mLastTickAt == 0L) -1L else now - mLastTickAt
        val dialAge = if (mDialAt == 0L) -1L else now - mDialAt
        val alive = mState == "AUTHENTICATED"
        val inFlight = mState == "CONNECTING" || mState == "AUTHENTICATING"
        return (alive || inFlight) && unwatched >= 30000L || inFlight && dialAge >= 20000L
    }

    // Without a close reason the old socket is kept until the new one authenticates.
    private fun redial(why: String, closeReason: String? = null) {
        // Either way mWebSocket is cleared so the old socket's events are ignored, timers are
        // cancelled, and the dial restarts at candidate 0 with backoff reset. With a close reason,
        // a normal 1000 close is sent and nothing is kept.
        if (closeReason != null) mWebSocket?.close(1000, closeReason)
        else {
            // Only one old socket is kept; an earlier superseded one is cancelled before this one
            // takes its place.
            dropSuperseded()
            mSuperseded = mWebSocket
        }
        mWebSocket = null
        mMainHandler.removeCallbacksAndMessages(null)
        mReconnectAttempts = 0; mCandidateIndex = 0
        Log.i(
            "WikWS",
            "redial why=$why mode=${closeReason ?: "make_before_break"} state=$mState woken=$woken"
        )
        dial(why)
    }

    /**
     * One-line status for diagnostics. immediate is true only for a woken module whose callback
     * asks for fastPing.
     */
    fun liveFacts(now: Long): String {
        val silent = if (mLastFrameAt == 0L) -1L else now - mLastFrameAt
        val unwatched = if (mLastTickAt == 0L) -1L else now - mLastTickAt
        return "sock=$mState woken=$woken since_frame_ms=$silent unwatched_ms=$unwatched superseded=${mSuperseded != null} immediate=${woken && cb.fastPing()}"
    }

    /**
     * Whether the module will try again on its own. In-flight and backing-off states will. ERROR
     * will only if the stop was not intentional and a dial could proceed, since dial needs both a
     * session and room info. DISCONNECTED and HOME_ONLY wait for an outside event.
     */
    fun willRedial(): Boolean = when (mState) {
        "CONNECTING" -> true
        "AUTHENTICATING" -> true
        "RECONNECTING" -> true
        "ERROR" -> !mIntentionalDisconnect && cb.getSession() != null && cb.getRoomInfo() != null
        else -> false
    }

    /**
     * Stops until connect or resume is called: the parked account redial is dropped and all
     * counters, rejections and refusals are reset. Because mWebSocket is cleared in the same
     * main-looper step, the close's onClosed event is ignored and DISCONNECTED is dispatched here
     * directly.
     */
    fun disconnect() {
        mAccountRedialParked = false
        mIntentionalDisconnect = true
        mMainHandler.removeCallbacksAndMessages(null)
        mReconnectAttempts = 0; mDialFails = 0; mCandidateIndex = 0
        mAuthRejectedUrls.clear(); clearRefusals(); mActiveUrl = ""
        dropSuperseded()

        mWebSocket?.close(1000, "disconnect")
        mWebSocket = null
        dispatchState("DISCONNECTED")
    }

    /**
     * Opens a socket for the current candidate. Before any network work it stops in three cases:
     * no session or room info gives ERROR, an all-LAN room away from a local network gives
     * HOME_ONLY, and no address that may carry a token gives DISCONNECTED with url_not_https.
     * After starting the socket it returns, and the listener drives the rest.
     */
    private fun dial(why: String) {
        val session = cb.getSession()
        val info = cb.getRoomInfo()
        // The superseded socket is dropped here because no replacement will authenticate.
        if (session == null || info == null) { dropSuperseded(); dispatchState("ERROR"); return }

        mIntentionalDisconnect = false
        // The registry entry is used only for its nearby flag; a blank or null roomId means not
        // nearby.
        val entry = info.roomId?.takeIf { it.isNotBlank() }?.let { RoomRegistry.get(appCtx, it) }

        // Falls back to the single serverBaseUrl when the room lists no addresses.
        val candidates = mActiveServerUrls.ifEmpty { listOf(info.serverBaseUrl) }
        val nearby = entry?.isNearby == true
        // Nearby rooms skip this check. Other rooms stop in HOME_ONLY, which onNetworkChecked
        // turns back into a dial on the next network change.
        if (!nearby && isHomeOnlyAway(candidates)) {
            mActiveUrl = ""
            dropSuperseded()
            dispatchState("HOME_ONLY")
            return
        }
        // For rooms that are not nearby, only addresses that pass RoomRegistry.cleartextAllowed
        // remain candidates; nearby rooms use every address.
        val sendable = sendableOf(candidates, nearby)
        if (sendable.isEmpty()) {
            Log.w(
                "WikWS", "dial refused: every candidate is plain http on the internet -- " +
                        "no token is sent over ws:// (${candidates.joinToString(",") { RoomRegistry.hostOf(it) }})"
            )
            // The first candidate stays active so that activeUrl() shows the refused address.
            mActiveUrl = candidates.first()
            // Marks the stop as intentional so no timer or network check redials an address that
            // can never be used.
            mIntentionalDisconnect = true
            mMainHandler.removeCallbacksAndMessages(null)
            mReconnectAttempts = 0
            dropSuperseded()
            dispatchState("DISCONNECTED")
            cb.onRoomRefused("url_not_https")
            return
        }
        // Round-robin pick. Example: with three sendable addresses and mCandidateIndex 4, index 1
        // (the second address) is dialed.
        val url = sendable[mCandidateIndex % sendable.size]
        mActiveUrl = url
        mDialAt = SystemClock.elapsedRealtime()
        mDialWhy = why
        // A dial always leaves the no-network park; scheduleReconnect parks again if this dial
        // fails with no network.
        mParkedNoNetwork = false
        mDialOpened = false
        val watchdogMs = if (woken) 5000L else 30000L
        Log.i(
            "WikWS",
            "dial why=$why heartbeat_ms=$watchdogMs deadline_ms=$watchdogMs hub_window_ms=$HUB_WINDOW_MS retry_ceiling_ms=$RECONNECT_MAX_MS woken=$woken fast=$woken"
        )
        dispatchState("CONNECTING")
        RoomLoad.mark("dial", "why=$why host=${RoomRegistry.hostOf(url)} candidates=${candidates.size}")

        val client = if (woken) mFastClient else mClient

        // The socket URL comes from RoomInfo.wsUrlFor rather than from the base address itself.
        val request = Request.Builder().url(info.wsUrlFor(url)).build()
        mWebSocket = client.newWebSocket(request, object : WebSocketListener() {
            // Runs on an OkHttp thread and hands all work to the main looper, where a socket that
            // is no longer current is ignored.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                mMainHandler.post {
                    if (webSocket !== mWebSocket) return@post
                    mDialOpened = true
                    // Reaching the server's socket ends any run of handshake refusals.
                    clearRefusals()
                    RoomLoad.mark(
                        "ws_open", "since_dial_ms=${SystemClock.elapsedRealtime() - mDialAt}"
                    )
                    dispatchState("AUTHENTICATING")
                    val lastSeenId = WikPrefs.getLastSeenMessageId(appCtx)
                    // Token choice: the server's own stored token wins. Otherwise the app session
                    // JWT is carried, but only if it is present, valid and allowed for this url by
                    // RoomRegistry.mayCarryAppSession. Failing both, an empty token is sent.
                    val stored = WikPrefs.getServerToken(appCtx, url)
                    mTokenWasOwn = stored.isNotBlank()
                    val carried = WikPrefs.getJwtToken(appCtx).takeIf {
                        it.isNotBlank() && WikPrefs.isJwtValid(appCtx) &&
                                RoomRegistry.mayCarryAppSession(appCtx, url, it)
                    }.orEmpty()
                    // Logged once per server origin when an app session exists but may not be
                    // carried to this server.
                    if (!mTokenWasOwn && carried.isBlank() &&
                        WikPrefs.getJwtToken(appCtx).isNotBlank()) {
                        ServerSessionVerdict.logOnce(
                            appCtx, "carry-exit-ws|${WikPrefs.serverOrigin(url)}",
                            "carry not offered server=${RoomRegistry.hostOf(url)} " +
                                    "route=socket why=not the hub or a configured server", false)
                    }
                    mTokenInUse = if (mTokenWasOwn) stored else carried
                    if (!mTokenWasOwn && mTokenInUse.isNotBlank()) {
                        // Logged once per origin and session expiry, so a renewed session is
                        // logged again.
                        ServerSessionVerdict.logOnce(
                            appCtx, "carry-offer-ws|${WikPrefs.serverOrigin(url)}|" +
                                    "${WikPrefs.getJwtExpiry(appCtx)}",
                            "carry offered server=${RoomRegistry.hostOf(url)} " +
                                    "route=socket token=carried(app-session expiry " +
                                    "${ServerSessionVerdict.iso(WikPrefs.getJwtExpiry(appCtx))})", false)
                    }
                    // roomId is always null here, so serialize sends room_slug whenever the room
                    // has one. A blank lastSeenId goes out as JSON null.
                    val authMsg = WsMessage.Auth(
                        token = mTokenInUse,
                        lastSeenId = lastSeenId.takeIf { it.isNotEmpty() },
                        deviceLabel = session.deviceLabel,
                        walletType = session.walletType,
                        roomId = null,
                        roomSlug = info.serverRoomSlug.takeIf { it.isNotBlank() },
                        callsOnly = callsOnly,
                        lang = langWire(url)
                    )
                    // Recorded so that syncLang sends CLIENT_LANG only when the language has
                    // changed since this AUTH.
                    mLangSent = authMsg.lang
                    CallLog.setDeviceLabel(session.deviceLabel)
                    // The generation is captured before AUTH goes out; frames are compared with it
                    // until AUTH_OK refreshes it.
                    mGen = AccountScope.gen(url)
                    webSocket.send(serialize(authMsg))
                    RoomLoad.mark("auth_sent")
                }
            }

            // The size check and JSON parsing run on the OkHttp thread, so the main looper
            // receives an already parsed object. A parse failure leaves parsed null; deserialize
            // then tries again and logs the drop.
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Oversize frames are not parsed at all. The current socket is closed with code
                // 1009 and retried on the next address after a long delay.
                if (text.length > 8388608) {
                    Log.w("WikWS", "frame refused: ${text.length} chars > cap 8388608")
                    mMainHandler.post { if (webSocket === mWebSocket) refuseOversizeFrame(webSocket) }
                    return
                }
                val t0 = SystemClock.elapsedRealtime()
                val parsed = try {
                    JSONObject(text)
                } catch (_: Exception) {
                    null
                }
                // RoomLoad decides from the frame type whether this frame's timing is recorded;
                // the type is null for an unparsable frame.
                val track = RoomLoad.follows(parsed?.optString("type").orEmpty())
                if (track) {
                    RoomLoad.mark(
                        "frame_in", "chars=${text.length} parse_ms=${SystemClock.elapsedRealtime() - t0}"
                    )
                }
                mMainHandler.post {
                    if (webSocket !== mWebSocket) return@post
                    // Any frame on the current socket counts as traffic, including frames that are
                    // dropped later.
                    mLastFrameAt = SystemClock.elapsedRealtime()
                    val t = parsed?.optString("type").orEmpty()
                    // A typed frame that arrives after AccountScope has moved past mGen drops the
                    // socket and triggers a fresh dial, under a loop guard. Within one 60 s window
                    // up to ACCOUNT_REDIAL_MAX redials run, and the next one is parked. Example:
                    // stale frames at 0, 10, 20 and 30 s give three redials, then a park.
                    if (t.isNotEmpty() && mActiveUrl.isNotBlank() &&
                        AccountScope.isStale(mActiveUrl, mGen, "socket frame $t")) {
                        val now = SystemClock.elapsedRealtime()
                        // A window older than 60 s starts a new count.
                        if (now - mAccountRedialSince > 60_000) {
                            mAccountRedialSince = now
                            mAccountRedials = 0
                        }
                        // disconnect clears mAccountRedialParked, so the flag is set after it.
                        // disconnect also resets the dial state that connect starts from.
                        disconnect()
                        mAccountRedials++
                        if (mAccountRedials <= ACCOUNT_REDIAL_MAX) connect("account_changed")
                        else {
                            mAccountRedialParked = true
                            Log.w(
                                "WikWS", "account_changed redial refused: $mAccountRedials in a " +
                                        "minute (loop guard) -- parked until a network or foreground event"
                            )
                        }
                        return@post
                    }
                    if (track) RoomLoad.mark("frame_main")
                    handleInbound(text, parsed)
                }
            }

            // Handles a socket that failed either before or after opening. A woken fast-ping
            // module's first liveness loss redials at once. Otherwise the failure counts and
            // refusals are updated: a final refusal stops everything, and any other failure
            // rotates the address and schedules a backoff retry.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                mMainHandler.post {
                    if (webSocket !== mWebSocket) return@post
                    Log.i(
                        "WikWS",
                        "socket failure why=$mDialWhy since_dial_ms=${SystemClock.elapsedRealtime() - mDialAt} state=$mState err=${t.javaClass.simpleName}"
                    )
                    // Liveness losses within LIVENESS_WINDOW_MS are counted. The first one redials
                    // immediately; later ones fall through to backoff with attempts preset to
                    // fails-1. Example: a second loss 20 s after the first sets attempts to 1,
                    // which scheduleReconnect raises to 2, giving a 4000 ms delay.
                    if (woken && cb.fastPing() && mState == "AUTHENTICATED" &&
                        !mIntentionalDisconnect) {
                        val now2 = SystemClock.elapsedRealtime()
                        mLivenessFails = if (mLivenessAt != 0L && now2 - mLivenessAt < LIVENESS_WINDOW_MS)
                            mLivenessFails + 1 else 1
                        mLivenessAt = now2
                        Log.i(
                            "WikWS",
                            "liveness lost woken since_frame_ms=${if (mLastFrameAt == 0L) -1L else now2 - mLastFrameAt} fails=$mLivenessFails${if (mLivenessFails == 1) " -> redial" else " -> backoff"}"
                        )
                        if (mLivenessFails == 1) { redial("liveness"); return@post }
                        mReconnectAttempts = mLivenessFails - 1
                    }
                    // Cleared before counting so that a later redial or close does not touch this
                    // failed socket.
                    mWebSocket = null
                    mDialFails = failsAfterFailedDial(mDialFails, mDialOpened, response?.code)
                    // A refusal is a 4xx answer to the handshake other than 408, 425 or 429. Such
                    // dials are not counted in mDialFails; they go into the refusal set and
                    // counter instead.
                    val handshakeRefused = refusedAnswer(mDialOpened, response?.code)
                    if (handshakeRefused) {
                        // Refusals are final only when every sendable address has refused and at
                        // least 3 refusals were seen. Example: addresses A and B both answering
                        // 403 give 2 refusals, so A is tried once more; a third 403 stops the
                        // module with reason handshake_403.
                        mRefusedUrls.add(mActiveUrl); mRefusals++
                        if (handshakeRefusedFinal(
                                mRefusedUrls, sendableOf(mActiveServerUrls, mutableIsNearbyRoom()),
                                mRefusals, 3
                            )) {
                            Log.w(
                                "WikWS",
                                "handshake refused at every address: HTTP ${response?.code} from ${RoomRegistry.hostOf(mActiveUrl)} refusals=$mRefusals -- stopped (room refusal), nothing removed"
                            )
                            mIntentionalDisconnect = true
                            mMainHandler.removeCallbacksAndMessages(null)
                            mReconnectAttempts = 0
                            dropSuperseded()
                            dispatchState("DISCONNECTED")
                            cb.onRoomRefused("$REFUSAL_HANDSHAKE_PREFIX${response?.code}")
                            return@post
                        }
                    } else clearRefusals()
                    // A failure that is not a refusal clears the refusal record. Every non-final
                    // failure then moves to the next address for the retry.
                    mCandidateIndex++
                    dispatchState("ERROR")
                    scheduleReconnect()
                }
            }

            // Answers the peer's close frame so the close handshake completes and onClosed runs.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            // The current socket was closed. After an intentional stop this only reports
            // DISCONNECTED. Otherwise the close counts as a failed dial if the socket never
            // opened, and the address rotates and a retry is scheduled.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                mMainHandler.post {
                    if (webSocket !== mWebSocket) return@post
                    mWebSocket = null
                    if (mIntentionalDisconnect) { dispatchState("DISCONNECTED"); return@post }
                    mDialFails = failsAfterFailedDial(mDialFails, mDialOpened, null)
                    mCandidateIndex++
                    dispatchState("ERROR")
                    scheduleReconnect()
                }
            }
        })
    }

    /**
     * Presetting attempts to OVERSIZE_RETRY_ATTEMPTS means scheduleReconnect raises them to 7,
     * giving min(2^5 × 2000, 60000) = 60000 ms before the retry on the next address. A failing
     * close is ignored, since mWebSocket is cleared regardless.
     */
    private fun refuseOversizeFrame(webSocket: WebSocket) {
        try {
            webSocket.close(1009, "frame_too_large")
        } catch (_: Exception) {
        }
        mWebSocket = null
        mCandidateIndex++
        mReconnectAttempts = OVERSIZE_RETRY_ATTEMPTS
        dispatchState("ERROR")
        scheduleReconnect()
    }

    /**
     * Arms the single backoff timer for the next dial. A non-LAN address with no active network
     * parks instead when a route callback exists, because a network check will resume it. Without
     * that callback no check would fire, so the timer runs.
     */
    private fun scheduleReconnect() {

        if (mIntentionalDisconnect) return
        if (!RoomRegistry.isLanUrl(mActiveUrl) && !hasUsableNetwork()) {
            if (mNetworkCallback != null) {
                mParkedNoNetwork = true
                dispatchState("RECONNECTING")
                Log.i(
                    "WikWS",
                    "reconnect parked: no usable network (none, or blocked for this app) -- no timer"
                )
                return
            } else {
                Log.i(
                    "WikWS",
                    "reconnect not parked: no usable network but no network callback -- the timer runs"
                )
            }
        }
        // Attempts climb 1, 2, 3 and so on, giving delays of 2000, 4000, 8000 ms up to a ceiling
        // of 60000 ms.
        mReconnectAttempts++
        val delay = reconnectDelayMs(mReconnectAttempts)

        // Moves mActiveUrl to the address the retry will use, so activeUrl() reports it during
        // RECONNECTING; dial then makes the same pick.
        sendableOf(mActiveServerUrls, mutableIsNearbyRoom()).takeIf { it.isNotEmpty() }
            ?.let { mActiveUrl = it[mCandidateIndex % it.size] }
        dispatchState("RECONNECTING")
        // The retry goes through connect, so it does nothing if a dial has started in the
        // meantime.
        mMainHandler.postDelayed({ connect("retry") }, delay)
    }

    /**
     * Any active network counts as usable. A missing service or a failing query also counts as
     * usable, which lets the timer run instead of parking.
     */
    private fun hasUsableNetwork(): Boolean {
        val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        return try {
            cm.activeNetwork != null
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Does nothing while a socket is in flight or authenticated. From any other state, HOME_ONLY
     * included, it dials at once.
     */
    fun connect(why: String = "connect") {
        if (mState == "CONNECTING" || mState == "AUTHENTICATING" ||
            mState == "AUTHENTICATED") {
            return
        }
        dial(why)
    }

    // True when every candidate is a LAN address and the device is on neither Wi-Fi nor Ethernet.
    private fun isHomeOnlyAway(candidates: List<String>): Boolean {
        // A room with no candidates, or with any non-LAN address, is never home-only. With no
        // active network or no capabilities, the device counts as away.
        if (candidates.isEmpty() || candidates.any { !RoomRegistry.isLanUrl(it) }) return false
        val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val active = cm.activeNetwork ?: return true
        val caps = cm.getNetworkCapabilities(active) ?: return true
        return !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun sendableOf(candidates: List<String>, nearby: Boolean): List<String> =
        if (nearby) candidates
        else candidates.filter { RoomRegistry.cleartextAllowed(it) }

    /**
     * Starts the liveness tick, the offline watch and, only once, the route callback. Calling it
     * again restarts the tick without doubling it and leaves callbacks that are already registered
     * alone.
     */
    fun register() {
        mTickHandler.removeCallbacks(mLivenessTick)
        mTickHandler.post(mLivenessTick)
        val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        registerOfflineWatch(cm)
        if (mNetworkCallback != null) return
        // Every route event feeds one debounced check. Becoming unblocked counts as an event;
        // becoming blocked does not.
        val cb = object : ConnectivityManager.NetworkCallback() {

            override fun onAvailable(network: Network) = scheduleNetworkCheck()
            override fun onLost(network: Network) = scheduleNetworkCheck()

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                if (!blocked) scheduleNetworkCheck()
            }
        }
        try {
            // A failed registration leaves the callback null, which scheduleReconnect reads as
            // having no network callback.
            cm.registerNetworkCallback(routeRequest(), cb)
            mNetworkCallback = cb
        } catch (_: Exception) { mNetworkCallback = null }

    }

    /**
     * Tracks the set of networks the app can see and derives the offline state from it. The seed
     * is counted before registering and applied on mNetHandler afterwards. A device with zero
     * networks is therefore marked offline at once; with networks present, the state waits for
     * onAvailable events.
     */
    private fun registerOfflineWatch(cm: ConnectivityManager) {
        if (mOfflineCallback != null) return
        val seed: Int? = try {
            // Networks with unknown capabilities count, as do unrestricted ones. If the query
            // fails, the seed is null and changes nothing.
            cm.allNetworks.count { offlineSeedCounts(cm.getNetworkCapabilities(it)) }
        } catch (_: Exception) {
            null
        }
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Posted to the main looper so that mNetworks is only touched there.
                mNetHandler.post { noteNetwork(network, true) }
            }

            override fun onLost(network: Network) {
                mNetHandler.post { noteNetwork(network, false) }
            }
        }
        try {
            // The seed is applied only after registration succeeds. It is posted on mNetHandler
            // like the events, so all changes to the set run in order on one looper.
            cm.registerNetworkCallback(offlineRequest(), cb)
            mOfflineCallback = cb
            mNetHandler.post { seedNetworks(seed) }
        } catch (_: Exception) { mOfflineCallback = null }
    }

    /**
     * Sends a raw {type, payload} frame, but only after AUTH_OK. Returns false when not
     * authenticated, when there is no socket, when the frame is over the size cap, or when the
     * socket will not take it.
     */
    @Throws(JSONException::class)
    fun sendCall(type: String, payload: JSONObject): Boolean {
        if (mState != "AUTHENTICATED") return false
        val ws = mWebSocket ?: return false
        val obj = JSONObject().put("type", type).put("payload", payload)
        return sendText(ws, obj.toString(), type)
    }

    /**
     * Nearby rooms are never reported offline, which matches maybeApplyOffline, which does not
     * redial them either.
     */
    fun isOffline(): Boolean = mOffline && !mutableIsNearbyRoom()

    /**
     * Full teardown: the stop is marked intentional, both network callbacks are unregistered, the
     * network picture and all pending handler work are cleared, the sockets are closed, and calls
     * and transmit are detached. Unlike disconnect, it dispatches no state, so listeners keep the
     * last one they saw.
     */
    fun unregister() {
        mIntentionalDisconnect = true
        mNetworkCallback?.let {
            val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            try { cm?.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        mNetworkCallback = null
        mOfflineCallback?.let {
            val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            try { cm?.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        mOfflineCallback = null
        mNetworks.clear(); mNetworksSeen = false; mOffline = false
        mMainHandler.removeCallbacksAndMessages(null)
        mNetHandler.removeCallbacksAndMessages(null)
        mTickHandler.removeCallbacks(mLivenessTick)
        dropSuperseded()
        mWebSocket?.close(1000, "unregister")
        WikCall.detach(this)
        WikTransmit.detach(this)
        mWebSocket = null
    }

    /**
     * Re-sends the current state to the callback only; WikCall and WikTransmit are not told again.
     */
    fun refresh() { cb.onStateChanged(mState) }

    /**
     * The field is written before any listener runs, so a listener that calls getState sees the
     * new value.
     */
    private fun dispatchState(newState: String) {
        mState = newState
        cb.onStateChanged(newState)
        WikCall.onConnState(this, newState)
        WikTransmit.onConnState(this, newState)
    }

    fun getState(): String = mState

    fun getDialFails(): Int = mDialFails

    /**
     * The park counts only while RECONNECTING, so any later state change makes this false even
     * before the flag is cleared.
     */
    fun isParkedNoNetwork(): Boolean = mParkedNoNetwork && mState == "RECONNECTING"

    /**
     * Any event marks the set as seen. Repeated adds or removes of the same Network leave the set
     * unchanged.
     */
    private fun noteNetwork(network: Network, up: Boolean) {
        if (up) mNetworks.add(network) else mNetworks.remove(network)
        mNetworksSeen = true
        maybeApplyOffline()
    }

    /**
     * Applies the startup count: seen becomes true on a zero count and otherwise stays as it was.
     */
    private fun seedNetworks(count: Int?) {
        mNetworksSeen = seedSeen(mNetworksSeen, count)
        maybeApplyOffline()
    }

    /**
     * Acts only when the offline value changes. Going offline closes and redials a live socket
     * unless the room is nearby or the stop was intentional. Coming back online schedules a
     * network check when the route callback exists. Both directions notify onReachabilityChanged
     * last.
     */
    private fun maybeApplyOffline() {
        val offline = offlineNow(mNetworksSeen, mNetworks.size)
        if (offline == mOffline) return
        mOffline = offline
        Log.i(
            "WikWS", "device ${if (offline) "offline: no usable network -- " +
                    "red at once, sends refused" else "online again"} state=$mState"
        )
        if (offline && !mutableIsNearbyRoom() && mWebSocket != null && !mIntentionalDisconnect) {
            redial("net_lost", "net_lost")
        }
        if (!offline && mNetworkCallback != null) {
            scheduleNetworkCheck()
        }
        cb.onReachabilityChanged()
    }

    /**
     * Debounce: each event cancels the pending check and posts a new one. A burst of events ending
     * at time t therefore runs one check at t + 1500 ms.
     */
    private fun scheduleNetworkCheck() {
        mMainHandler.removeCallbacks(mNetworkChecked)
        mMainHandler.postDelayed(mNetworkChecked, TRANSPORT_SETTLE_MS)
    }

    /**
     * Reads RoomRegistry on every call, so a change to the room's nearby flag takes effect
     * immediately.
     */
    private fun mutableIsNearbyRoom(): Boolean {
        val info = cb.getRoomInfo() ?: return false
        val rid = info.roomId?.takeIf { it.isNotBlank() } ?: return false
        return RoomRegistry.get(appCtx, rid)?.isNearby == true
    }

    /**
     * Runs 1500 ms after the last network event. It checks, in order: a parked account redial, an
     * intentional stop, a no-network park (resumed only if a network is usable), HOME_ONLY (dialed
     * again from the first address), a LAN address coming back (dialed now with backoff reset),
     * and finally a change of preferred address.
     */
    private fun onNetworkChecked() {
        if (takeAccountRedialParked("network")) return
        if (mIntentionalDisconnect) return
        if (mParkedNoNetwork) {
            if (hasUsableNetwork()) {
                mParkedNoNetwork = false
                mReconnectAttempts = 0
                mDialFails = 0
                clearRefusals()
                Log.i("WikWS", "reconnect resumed: a usable network is back")
                connect("network_back")
            }
            return
        }

        // Any network event retries a HOME_ONLY room from scratch; dial itself decides whether the
        // device is still away.
        if (mState == "HOME_ONLY") {
            mCandidateIndex = 0
            mReconnectAttempts = 0
            mDialFails = 0
            clearRefusals()
            connect("home_back")
            return
        }
        val candidates = mActiveServerUrls
        if (candidates.isEmpty()) return
        val preferred = candidates.firstOrNull() ?: return

        // Example: the first address is a LAN url, a retry for it waits in RECONNECTING with a 32
        // s delay, and Wi-Fi appears. The pending timer is dropped and the dial happens now.
        if (lanBackDial(mState, preferred, mActiveUrl, RoomRegistry.isLanUrl(preferred), !isHomeOnlyAway(listOf(preferred)))) {
            mMainHandler.removeCallbacksAndMessages(null)
            mReconnectAttempts = 0
            mDialFails = 0
            clearRefusals()
            Log.i(
                "WikWS", "reconnect now: the home network is back for " +
                        "${RoomRegistry.hostOf(preferred)} (state=$mState)"
            )
            connect("lan_back")
            return
        }

        // The first address may be pinned or simply listed first. When it differs from the one in
        // use, for instance after failing over to a second address, any network event closes the
        // socket and dials the first address again. This happens even when the current socket is
        // authenticated.
        if (preferred != mActiveUrl) {
            mAuthRejectedUrls.clear()
            clearRefusals()
            redial("route_change", "route_change")
        }
    }

    /**
     * Handles connection-level answers before the callback sees them. AUTH_OK makes the socket
     * usable, room-level AUTH_FAIL and KICKED stop for good, and any other AUTH_FAIL either tries
     * the next address or stops. Everything else, AUTH_OK included, goes to onMessageReceived.
     * deserialize returns null for frames it routes elsewhere or drops.
     */
    private fun handleInbound(text: String, pre: JSONObject? = null) {
        val result = deserialize(text, pre) ?: return
        if (result is WsMessage.AuthOk) {
            // parseTyped has already run adoptRenewedToken, which marks the token as own when the
            // server sent a renewed one. A carried token is therefore stored here, with the app
            // session's expiry, only when no renewal came.
            if (!mTokenWasOwn && mTokenInUse.isNotBlank()) {
                ServerSessionVerdict.log(
                    appCtx,
                    "carry accepted server=${RoomRegistry.hostOf(mActiveUrl)} route=socket AUTH_OK"
                )
                WikPrefs.setServerToken(
                    appCtx, mActiveUrl, mTokenInUse, WikPrefs.getJwtExpiry(appCtx),
                    "ConnectionModule.AUTH_OK(carried)", "app-session"
                )
            }
            ServerSessionVerdict.cleared(appCtx, mActiveUrl, "socket AUTH_OK")
            // Success resets every retry record, so the next failure starts backoff at 2000 ms
            // from the first address.
            mReconnectAttempts = 0; mDialFails = 0; mCandidateIndex = 0; mAuthRejectedUrls.clear()
            clearRefusals()
            Log.i(
                "WikWS",
                "auth_ok why=$mDialWhy dial_to_auth_ok_ms=${SystemClock.elapsedRealtime() - mDialAt} superseded=${mSuperseded != null}"
            )
            // The make-before-break redial ends here: the old socket is cancelled only now that
            // the new one is authenticated.
            dropSuperseded()
            dispatchState("AUTHENTICATED")
            // Calls, transmit, queued call logs and push are attached only after AUTHENTICATED has
            // been dispatched.
            WikCall.attach(appCtx, this, mActiveUrl)
            WikTransmit.attach(appCtx, this, mActiveUrl)
            CallLog.flush(appCtx, mActiveUrl, "auth_ok")
            WikPush.onAuthOk(appCtx, mActiveUrl)
            cb.onMessageReceived(result)
            return
        } else if (result is WsMessage.AuthFail && (
                    result.refusal == "room_locked" || result.reason == "room_not_found" ||
                            result.reason == "not_member" || result.reason == "banned" ||
                    result.reason == "account_on_hold" ||
                            result.reason == "app_update_required")) {
            // Room-level refusals (locked, not found, not a member, banned, on hold, update
            // required) stop the module without touching tokens. room_locked goes to onRoomLocked
            // with the server's key and message.
            mIntentionalDisconnect = true
            mMainHandler.removeCallbacksAndMessages(null)
            mWebSocket?.close(1000, "room_refused")
            mWebSocket = null
            mReconnectAttempts = 0
            dropSuperseded()
            dispatchState("DISCONNECTED")
            if (result.refusal == "room_locked") cb.onRoomLocked(result.key, result.message)
            else cb.onRoomRefused(result.reason)
            return
        } else if (result is WsMessage.AuthFail) {
            // A token rejection marks the address as rejected and removes this server's own stored
            // token for it. A carried app session is left in place.
            mWebSocket?.close(1000, "auth_rejected")
            mWebSocket = null
            mAuthRejectedUrls.add(mActiveUrl)
            WikPush.onAuthRefused(appCtx, mActiveUrl, mTokenWasOwn)
            val wordClean = ServerSessionVerdict.safeWord(result.reason)
            ServerSessionVerdict.refusedBy(appCtx, mActiveUrl, wordClean, "socket AUTH_FAIL")
            if (mTokenWasOwn) WikPrefs.removeServerToken(appCtx, mActiveUrl, "AUTH_FAIL $wordClean")
            else ServerSessionVerdict.log(
                appCtx, "carry refused server=${RoomRegistry.hostOf(mActiveUrl)} " +
                        "route=socket AUTH_FAIL word=$wordClean nothing removed")
            val isHub = RoomRegistry.isHubOrigin(mActiveUrl)
            if (isHub && mTokenWasOwn) {
                ServerSessionVerdict.hubRefusedToken(
                    appCtx, mActiveUrl, "", mTokenInUse)
            }
            val urls = sendableOf(mActiveServerUrls, mutableIsNearbyRoom())
            // Non-hub rooms try their other addresses first. Example: with addresses A and B, A
            // rejects, so B is dialed after backoff. When B rejects too, mAuthRejectedUrls holds
            // both and the module stops with onAuthExpired. A hub stops at its first rejection.
            if (!isHub && urls.isNotEmpty() &&
                !mAuthRejectedUrls.containsAll(urls)) {
                mCandidateIndex++
                dispatchState("ERROR")
                scheduleReconnect()
                return
            }

            mIntentionalDisconnect = true
            mMainHandler.removeCallbacksAndMessages(null)
            mReconnectAttempts = 0
            dropSuperseded()
            dispatchState("DISCONNECTED")
            cb.onAuthExpired(result.reason)
            return
        } else if (result is WsMessage.Kicked) {

            // A kick stops retries. Kicks with room_locked go to onRoomLocked, as the matching
            // AUTH_FAIL does.
            mIntentionalDisconnect = true
            mWebSocket?.close(1000, "kicked")
            mWebSocket = null
            dropSuperseded()
            dispatchState("DISCONNECTED")
            if (result.refusal == "room_locked") cb.onRoomLocked(result.key, result.message)
            else cb.onKicked(result.reason)
            return
        }
        cb.onMessageReceived(result)
    }

    /**
     * Sends CLIENT_LANG when the wire language for the current server differs from the last one
     * sent. langWire gives null for non-hub servers, so they never receive it. The sent value is
     * recorded only after the send is accepted, so a failed send is retried on the next call.
     * Errors are logged, never thrown.
     */
    fun syncLang(by: String) {
        try {
            val want = langWire(mActiveUrl) ?: return
            if (want == mLangSent || mState != "AUTHENTICATED") return

            if (!trySend(WsMessage.ClientLang(want))) return
            mLangSent = want
            Log.i(
                "WikWS",
                "CLIENT_LANG $want sent by=$by server=${RoomRegistry.hostOf(mActiveUrl)}"
            )
        } catch (e: Exception) {
            Log.w("WikWS", "CLIENT_LANG not sent: ${e.message}")
        }
    }

    /**
     * Returns false, without queueing, when not authenticated, when there is no socket, or when
     * the frame is over the cap.
     */
    fun trySend(message: WsMessage): Boolean {
        if (mState != "AUTHENTICATED") return false
        val ws = mWebSocket ?: return false
        return sendText(ws, serialize(message), message::class.java.simpleName)
    }

    /**
     * Only the three DELETED_* requests are allowed. Any other type throws before the state check,
     * even when the module is not connected.
     */
    fun sendDeleted(type: String, payload: JSONObject): Boolean {
        if (type != "DELETED_LIST" && type != "DELETED_SHOW" && type != "DELETED_RESTORE")
            throw IllegalArgumentException(type)
        if (mState != "AUTHENTICATED") return false
        val ws = mWebSocket ?: return false
        val obj = JSONObject().put("type", type).put("payload", payload)
        return sendText(ws, obj.toString(), type)
    }

    // Frames above the hub's limit are not sent; the byte count is only computed when it could matter.
    private fun sendText(ws: WebSocket, text: String, what: String): Boolean {
        // A UTF-16 char never takes more than 3 UTF-8 bytes, so length × 3 within the cap proves
        // the frame fits without encoding it. Example: 300000 chars (at most 900000 bytes) skip
        // encoding, while 400000 chars are encoded and measured exactly.
        val bytes = if (text.length * 3L <= 1048576L) text.length.toLong()
            else text.toByteArray(Charsets.UTF_8).size.toLong()
        if (bytes > 1048576L) {
            Log.w(
                "WikWS", "frame not sent: $what $bytes B > the hub's " +
                        "1048576 B (it would close the socket)"
            )
            return false
        }
        // OkHttp's send returns false when the socket is closing or its outgoing queue is full.
        return ws.send(text)
    }

    /**
     * Addresses that refused the handshake since the last clearRefusals. handshakeRefusedFinal
     * compares this set with the sendable candidates.
     */
    private val mRefusedUrls = mutableSetOf<String>()

    /**
     * Accepts both entry shapes: objects with a wallet field and plain strings. Example:
     * [{"wallet":"a"}, "b", {}] gives [a, b], because blanks are dropped.
     */
    private fun walletsOf(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.optString("wallet", "") ?: arr.optString(i, "")
        }.filter { it.isNotBlank() }
    }

    /**
     * Builds the {type, payload} envelope for each outgoing WsMessage kind.
     */
    private fun serialize(msg: WsMessage): String {
        val obj = JSONObject()
        when (msg) {
            is WsMessage.Auth -> {
                obj.put("type", "AUTH")
                val p = JSONObject()
                p.put("token", msg.token)
                p.put("device_label", msg.deviceLabel)
                p.put("wallet_type", msg.walletType)
                p.put("app_code", 183)
                p.put("app_name", appNameWire())
                p.put("app_platform", "android")
                // JSONObject.NULL keeps last_seen_id as an explicit null; putting a plain null
                // would remove the key instead.
                p.put("last_seen_id", msg.lastSeenId ?: JSONObject.NULL)

                msg.roomId?.let { p.put("room_id", it) }

                // room_slug is sent only when room_id is not, so the server receives at most one
                // of the two.
                if (msg.roomId == null) msg.roomSlug?.let { p.put("room_slug", it) }

                // calls_only is present only when it is true.
                if (msg.callsOnly) p.put(AUTH_CALLS_ONLY, true)
                msg.lang?.let { p.put("lang", it) }
                obj.put("payload", p)
            }
            is WsMessage.ClientLang -> {
                obj.put("type", "CLIENT_LANG")
                obj.put("payload", JSONObject().put("lang", msg.lang))
            }
            is WsMessage.MsgSend -> {
                obj.put("type", "MSG_SEND")
                val sp = JSONObject(); sp.put("text", msg.text)
                msg.folderId?.let { sp.put("folder_id", it) }
                msg.replyToId?.let { sp.put("reply_to_id", it) }
                msg.replySnippet?.let { sp.put("reply_snippet", it) }
                msg.replySenderLabel?.let { sp.put("reply_sender_label", it) }
                obj.put("payload", sp)
            }
            is WsMessage.MsgDelete -> {
                obj.put("type", "MSG_DELETE")
                val sp = JSONObject(); sp.put("id", msg.id)
                obj.put("payload", sp)
            }
            is WsMessage.MsgEdit -> {
                obj.put("type", "MSG_EDIT")
                val sp = JSONObject(); sp.put("id", msg.id); sp.put("text", msg.text)
                obj.put("payload", sp)
            }
            is WsMessage.MsgStar -> {
                obj.put("type", "MSG_STAR")
                val sp = JSONObject(); sp.put("id", msg.id)
                obj.put("payload", sp)
            }
            is WsMessage.MsgUnstar -> {
                obj.put("type", "MSG_UNSTAR")
                val sp = JSONObject(); sp.put("id", msg.id)
                obj.put("payload", sp)
            }
            is WsMessage.MsgDeleteUnstarred -> {
                obj.put("type", "MSG_DELETE_UNSTARRED")
                obj.put("payload", JSONObject())
            }
            is WsMessage.MsgReact -> {
                obj.put("type", "MSG_REACT")
                val sp = JSONObject(); sp.put("id", msg.id); sp.put("emoji", msg.emoji)
                obj.put("payload", sp)
            }
            is WsMessage.FolderCreate -> {
                obj.put("type", "FOLDER_CREATE")
                val sp = JSONObject()
                sp.put("name", msg.name); sp.put("scope", msg.scope)
                if (msg.icon.isNotBlank()) sp.put("icon", msg.icon)
                if (msg.restricted) sp.put("restricted", true)
                obj.put("payload", sp)
            }
            is WsMessage.FolderUpdate -> {
                obj.put("type", "FOLDER_UPDATE")
                val sp = JSONObject(); sp.put("id", msg.id)
                msg.name?.let { sp.put("name", it) }; msg.icon?.let { sp.put("icon", it) }
                obj.put("payload", sp)
            }
            is WsMessage.FolderAccess -> {
                obj.put("type", "FOLDER_ACCESS")
                val sp = JSONObject(); sp.put("id", msg.id)
                msg.restricted?.let { sp.put("restricted", it) }
                // Empty lists are left out rather than sent as empty arrays.
                if (msg.allow.isNotEmpty()) sp.put("allow", JSONArray(msg.allow))
                if (msg.ban.isNotEmpty()) sp.put("ban", JSONArray(msg.ban))
                if (msg.remove.isNotEmpty()) sp.put("remove", JSONArray(msg.remove))
                obj.put("payload", sp)
            }
            is WsMessage.FolderDelete -> {
                obj.put("type", "FOLDER_DELETE")
                val sp = JSONObject(); sp.put("id", msg.id)
                obj.put("payload", sp)
            }
            is WsMessage.FolderReorder -> {
                obj.put("type", "FOLDER_REORDER")
                val sp = JSONObject(); sp.put("ids", JSONArray(msg.ids))
                obj.put("payload", sp)
            }
            is WsMessage.MsgMove -> {
                obj.put("type", "MSG_MOVE")
                val sp = JSONObject(); sp.put("id", msg.id)
                // A null folder is sent as JSON null rather than omitted.
                sp.put("folder_id", msg.folderId ?: JSONObject.NULL)
                sp.put("scope", msg.scope)
                obj.put("payload", sp)
            }
            is WsMessage.MsgForward -> {
                obj.put("type", "MSG_FORWARD")
                val sp = JSONObject(); sp.put("id", msg.id); sp.put("target_room_id", msg.targetRoomId)
                obj.put("payload", sp)
            }
            is WsMessage.MsgMoveToRoom -> {
                obj.put("type", "MSG_MOVE_TO_ROOM")
                val sp = JSONObject(); sp.put("id", msg.id); sp.put("target_room_id", msg.targetRoomId)
                obj.put("payload", sp)
            }
            is WsMessage.PrefUpdate -> {
                obj.put("type", "PREF_UPDATE")
                val sp = JSONObject(); val prefs = JSONObject()
                msg.prefs.forEach { (k, v) -> prefs.put(k, v) }
                sp.put("prefs", prefs); obj.put("payload", sp)
            }
            is WsMessage.ReadUpTo -> {
                obj.put("type", "READ_UP_TO")
                val sp = JSONObject(); sp.put("folder_id", msg.folderId); sp.put("read_at", msg.readAt)
                obj.put("payload", sp)
            }
            else -> {}
        }
        return obj.toString()
    }

    /**
     * Uses the object parsed on the OkHttp thread when there is one. MSG_BROADCAST and MSG_EDITED
     * payloads are learned before parsing, and the six post types keep their raw payload in wire.
     * Any exception, such as a missing type or required field, drops the frame, logs its first 160
     * characters and returns null.
     */
    private fun deserialize(json: String, pre: JSONObject? = null): WsMessage? {
        return try {
            val obj = pre ?: JSONObject(json)
            val type = obj.getString("type")
            val payload = obj.optJSONObject("payload") ?: JSONObject()

            if (type == "MSG_BROADCAST") { WikHeld.learn(payload, mActiveUrl); BotPosts.learn(payload, mActiveUrl) }
            if (type == "MSG_EDITED") BotPosts.learn(payload, mActiveUrl)
            parseTyped(type, payload)?.also { parsed ->
                if (type in POST_WIRE_TYPES) parsed.wire = payload.toString()
            }
        } catch (e: Exception) {
            Log.e("WikWS", "message dropped: ${json.take(160)}", e); null
        }
    }

    /**
     * Maps a frame type to a WsMessage, or to null when the frame is handed to another component
     * or its type is unknown. Some branches act on this module directly: AUTH_OK refreshes mGen
     * and adopts a renewed token, and MSG_REFUSED calls the callback itself.
     */
    private fun parseTyped(type: String, payload: JSONObject): WsMessage? {

            return when (type) {
            "AUTH_OK" -> {
                // The account named in AUTH_OK is recorded first and mGen is re-read after it, so
                // frames following an accepted account change are not treated as stale.
                AccountScope.noteAnswer(appCtx, mActiveUrl,
                    payload.optString("account", ""), mTokenInUse, "auth_ok")
                mGen = AccountScope.gen(mActiveUrl)
                adoptRenewedToken(payload)
                WikFeatures.adopt(appCtx, mActiveUrl, payload.optJSONObject("features"))
                ConfigSets.adopt(appCtx, mActiveUrl, payload.optJSONObject("config_sets"))
                IconManifest.adopt(appCtx, mActiveUrl, payload.optJSONObject("config_sets"))
                ConfigSets.adoptAccountUpload(mActiveUrl, payload)
                WikHeld.adoptCaps(mActiveUrl, payload)
                // id and name are required for every folder. A folder missing either throws and
                // drops the whole AUTH_OK, so the socket never reaches AUTHENTICATED.
                val foldersArr = payload.optJSONArray("folders")
                val folders = foldersArr?.let { arr ->
                    (0 until arr.length()).map { i ->
                        val f = arr.getJSONObject(i)
                        WsMessage.FolderInfo(
                            id = f.getString("id"),
                            name = f.getString("name"),
                            icon = f.optString("icon", ""),
                            scope = f.optString("scope", "shared"),
                            owner = f.optString("owner", ""),
                            restricted = f.optBoolean("restricted", false),

                            pinned = f.optBoolean("pinned", false),

                            myLastPostAt = f.optLong("my_last_post_at", 0L)
                        )
                    }
                } ?: emptyList()
                val historyPairs = PostWire.historyWired(payload.optJSONArray("history"), mActiveUrl)
                val roomObj = payload.optJSONObject("room")
                val room = roomObj?.let { parseRoomDescriptor(it) }
                // Unlike folders, room entries that are not objects are skipped.
                val roomsArr = payload.optJSONArray("rooms")
                val rooms = roomsArr?.let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        arr.optJSONObject(i)?.let { parseRoomDescriptor(it) }
                    }
                } ?: emptyList()
                // device_label is required; if it is absent, the frame is dropped.
                WsMessage.AuthOk(
                    deviceLabel = payload.getString("device_label"),
                    account = payload.optString("account", ""),
                    user = PostWire.str(payload, "user"),
                    presence = parsePresenceArray(payload.optJSONArray("presence")),
                    users = parsePresenceUsers(payload.optJSONArray("users")),
                    history = historyPairs.map { it.first },
                    historyWire = historyPairs.map { it.second },
                    roomMode = payload.optString("room_mode", "personal"),
                    folders = folders,
                    accountPrefs = parseStringMap(payload.optJSONObject("account_prefs")),
                    room = room,
                    serverRooms = rooms,
                    readMarkers = parseLongMap(payload.optJSONObject("read_markers"))
                )
            }
            "AUTH_ERR" -> {
                // Only app_update_required is understood here. It becomes AuthFail, so
                // handleInbound stops as for a room refusal. Any other AUTH_ERR throws and
                // deserialize drops it. On the hub, min_code is passed to UpdateNotice first.
                val refusal = payload.optString("error", "")
                when (refusal) {
                    "app_update_required" -> {

                        if (RoomRegistry.isHubOrigin(mActiveUrl)) UpdateNotice.floorSaid(
                            payload.optInt("min_code", 0))
                        WsMessage.AuthFail("app_update_required")
                    }
                    else -> throw IllegalArgumentException("AUTH_ERR error: $refusal")
                }
            }
            "KICKED" -> WsMessage.Kicked(
                payload.optString("reason", ""), payload.wireWord("refusal"),
                payload.wireWord("key"), payload.wireWord("message")
            )
            "CALL_OFFER", "CALL_STATE", "CALL_ANSWER", "CALL_END", "CALL_ICE", "CALL_RINGING", "CALL_BUSY" -> {
                // Call frames go to WikCall only when the calls feature is on, and they never
                // reach the callback.
                if (WikFeatures.isOn("calls")) WikCall.onFrame(appCtx, this, type, payload)
                null
            }
            "TRANSMIT_OFFERED", "TRANSMIT_INCOMING", "TRANSMIT_ACCEPT", "TRANSMIT_SDP",
            "TRANSMIT_ICE", "TRANSMIT_STATE", "TRANSMIT_END" -> {
                // Transmit checks its feature per server address, unlike calls.
                if (WikFeatures.isOn("transmit", mActiveUrl)) WikTransmit.onFrame(appCtx, this, type, payload)
                null
            }
            "DELETED_LIST_OK", "DELETED_SHOW_OK", "DELETED_RESTORE_OK", "DELETED_ERR" -> {
                DeletedMessagesPage.onFrame(type, payload, mActiveUrl)
                null
            }
            "ROOM_UPDATED" -> payload.optJSONObject("room")?.let { WsMessage.RoomUpdated(parseRoomDescriptor(it)) }
            "ROOM_MOVED" -> WsMessage.RoomMoved(
                payload.optString("origin", ""),
                payload.optString("room_id", ""),
                payload.optString("slug", ""),
                payload.optString("name", ""),
                payload.optString("icon", "")
            )
            "READ_MARKER" -> WsMessage.ReadMarker(
                roomId = payload.optString("room_id", ""),
                folderId = PostWire.str(payload, "folder_id"),
                readAt = payload.optLong("read_at", 0L),
                unread = payload.optInt("unread", 0)
            )
            "ROOM_ACTIVITY" -> WsMessage.RoomActivity(
                roomId = payload.optString("room_id", ""),
                folderId = PostWire.str(payload, "folder_id"),
                createdAt = payload.optLong("created_at", 0L)
            )
            "FOLLOWS_UPDATED" -> WsMessage.FollowsUpdated(
                WikApi.accounts(payload.optJSONArray("following")) ?: emptyList(),
                WikApi.accounts(payload.optJSONArray("followers"))
            )
            "DM_UPDATED" -> WsMessage.DmUpdated(payload.optInt("pending", 0))
            "AUTH_FAIL" -> {
                // A missing reason defaults to invalid_token, which handleInbound treats as a
                // token rejection.
                val fail = payload.optString("reason", "invalid_token")
                val refusal = payload.wireWord("refusal")
                WsMessage.AuthFail(fail, refusal, payload.wireWord("key"), payload.wireWord("message"))
            }
            "MSG_MOVED" -> WsMessage.MsgMoved(
                payload.optString("id", ""),
                if (payload.isNull("folder_id")) null else PostWire.str(payload, "folder_id").ifEmpty { null },
                payload.optString("scope", "shared")
            )
            "MSG_MOVED_TO_ROOM" -> WsMessage.MsgMovedToRoom(
                id = payload.optString("id", ""),
                targetRoomId = payload.optString("target_room_id", ""),
                targetSlug = payload.optString("target_slug", ""),
                targetName = payload.optString("target_name", ""),
                error = payload.optString("error", "")
            )
            "MSG_BROADCAST" -> WsMessage.MsgBroadcast(
                id = payload.optString("id", ""),
                text = PostWire.str(payload, "text"),
                senderLabel = PostWire.str(payload, "sender_label"),
                senderUser = PostWire.str(payload, "sender_user"),
                walletType = PostWire.str(payload, "wallet_type"),
                ts = payload.optLong("ts", System.currentTimeMillis()),
                folderId = PostWire.str(payload, "folder_id"),
                replyToId = PostWire.str(payload, "reply_to_id").nullIfBlank(),
                replySnippet = PostWire.str(payload, "reply_snippet").nullIfBlank(),
                replySenderLabel = PostWire.str(payload, "reply_sender_label").nullIfBlank(),
                forwardedFrom = PostWire.forwardedFromOf(payload.optJSONObject("forwarded_from")),
                editedAt = if (payload.isNull("edited_at")) null
                else payload.optLong("edited_at", 0L).takeIf { it > 0 },
                senderAvatar = PostWire.str(payload, "sender_avatar"),
                senderAccount = PeopleColors.learnFrom(payload, "sender_account", "sender_color")
                    .also { PeopleLooks.learnFrom(payload, "sender_account", "sender_look", mActiveUrl) },
                colorAccount = PostWire.str(payload, "color_account"),
                num = payload.optLong("num", 0L),
                mentions = PostWire.mentionsOf(payload, mActiveUrl)
            )
            "FILE_READY" -> WsMessage.FileReady(
                id = payload.optString("id", ""),
                filename = PostWire.str(payload, "filename", "file"),
                size = payload.optLong("size", 0L),
                url = payload.optString("url", ""),
                mimeType = if (payload.isNull("mime_type")) null else payload.optString("mime_type", "").ifEmpty { null },
                senderLabel = PostWire.str(payload, "sender_label"),
                senderUser = PostWire.str(payload, "sender_user"),
                walletType = PostWire.str(payload, "wallet_type"),
                ts = payload.optLong("ts", System.currentTimeMillis()),
                caption = if (payload.isNull("caption")) null else payload.optString("caption", "").ifEmpty { null },
                folderId = PostWire.str(payload, "folder_id"),
                forwardedFrom = PostWire.forwardedFromOf(payload.optJSONObject("forwarded_from")),
                items = PostWire.fileItemsOf(payload.optJSONArray("items")),
                senderAvatar = PostWire.str(payload, "sender_avatar"),
                senderAccount = PeopleColors.learnFrom(payload, "sender_account", "sender_color")
                    .also { PeopleLooks.learnFrom(payload, "sender_account", "sender_look", mActiveUrl) },
                colorAccount = PostWire.str(payload, "color_account"),
                num = payload.optLong("num", 0L),
                mentions = PostWire.mentionsOf(payload, mActiveUrl),
                replyToId = PostWire.str(payload, "reply_to_id").nullIfBlank(),
                replySnippet = PostWire.str(payload, "reply_snippet").nullIfBlank(),
                replySenderLabel = PostWire.str(payload, "reply_sender_label").nullIfBlank()
            )

            "FILE_ITEMS" -> WsMessage.FileItems(
                id = payload.optString("id", ""),
                items = PostWire.fileItemsOf(payload.optJSONArray("items")),
                editedAt = payload.optLong("edited_at", System.currentTimeMillis())
            )
            "FILE_REPLACED" -> WsMessage.FileReplaced(
                id = payload.optString("id", ""),
                filename = PostWire.str(payload, "filename", "file"),
                size = payload.optLong("size", 0L),
                mimeType = payload.optString("mime_type", "").ifBlank { null },
                editedAt = payload.optLong("edited_at", System.currentTimeMillis())
            )
            "REACTION_UPDATE" -> WsMessage.ReactionUpdate(
                id = payload.optString("id", ""),
                reactions = PostWire.reactionsOf(payload.optJSONObject("reactions")),
                accounts = PostWire.reactionsOf(payload.optJSONObject("reaction_accounts")),
                faces = PostWire.reactionFacesOf(payload.optJSONObject("reaction_faces"), mActiveUrl)
            )
            "MSG_EDITED" -> WsMessage.MsgEdited(
                id = payload.optString("id", ""),
                text = PostWire.str(payload, "text"),
                editedAt = payload.optLong("edited_at", System.currentTimeMillis()),
                mentions = PostWire.mentionsOf(payload, mActiveUrl)
            )
            "MSG_DELETED" -> WsMessage.MsgDeleted(payload.optString("id", ""))
            "HISTORY_CLEARED" -> WsMessage.HistoryCleared
            "MSG_STARRED" -> WsMessage.MsgStarred(payload.optString("id", ""), payload.optInt("starred", 0) == 1)
            "MSG_FORWARDED" -> WsMessage.MsgForwarded(
                id = payload.optString("id", ""),
                newId = payload.optString("new_id", ""),
                targetRoomId = payload.optString("target_room_id", ""),
                targetSlug = payload.optString("target_slug", ""),
                targetName = payload.optString("target_name", ""),
                error = payload.optString("error", "")
            )
            "FRIENDS_UPDATED" -> WsMessage.FriendsUpdated(account = payload.optString("account", ""))
            "NEARBY_WAITING" -> WsMessage.NearbyWaiting(payload.optString("room_name", ""))
            "QUEST_DONE" -> WsMessage.QuestDone(
                payload.optString("kind", ""),
                payload.optString("subject", ""),
                payload.optString("quest", ""),
                payload.optString("name", ""),
                payload.optString("rarity", ""),
                payload.optString("icon", ""),
                payload.optString("seal", ""),
                payload.optString("room_id", ""),
                payload.optString("room_name", ""),
                payload.optJSONObject("reward")?.optString("token", "") ?: "",
                payload.optJSONObject("reward")?.optString("slot", "") ?: ""
            )
            "PRESENCE_UPDATE" -> WsMessage.PresenceUpdate(
                devices = parsePresenceArray(payload.optJSONArray("devices")),
                users = parsePresenceUsers(payload.optJSONArray("users"))
            )
            "USER_COLOR" -> WsMessage.UserColor(
                account = PeopleLooks.learnFrom(payload, "account", "look", mActiveUrl),
                color = payload.optString("color", "")
            )
            "LIVE_STATE" -> WikAir.liveStateOf(payload)
            "PREF_BROADCAST" -> {
                val prefs = parseStringMap(payload.optJSONObject("prefs"))
                WsMessage.PrefBroadcast(prefs)
            }
            "FOLDER_CREATED" -> {
                val id = payload.optString("id", "")
                val name = payload.optString("name", "")
                val icon = payload.optString("icon", "")
                val scope = payload.optString("scope", "shared")
                val owner = payload.optString("owner", "")
                val restricted = payload.optBoolean("restricted", false)
                val error = payload.optString("error", "")
                val cap = payload.optInt("cap", 0)
                val pinned = payload.optBoolean("pinned", false)
                WsMessage.FolderCreated(id, name, icon, scope, owner, restricted, error, cap, pinned)
            }
            "FOLDER_UPDATED" -> {
                // FOLDER_UPDATED requires an id, and the frame is dropped without one;
                // FOLDER_CREATED accepts a missing id as empty.
                val id = payload.getString("id")
                val name = payload.optString("name", "")
                val icon = payload.optString("icon", "")
                val scope = payload.optString("scope", "shared")
                val owner = payload.optString("owner", "")
                WsMessage.FolderUpdated(id, name, icon, scope, owner)
            }
            "FOLDER_DELETED" -> WsMessage.FolderDeleted(payload.getString("id"))
            "FOLDER_ACCESS_UPDATED" -> {
                val id = payload.optString("id", "")
                val restricted = payload.optBoolean("restricted", false)
                val name = payload.optString("name", "")
                WsMessage.FolderAccessUpdated(id, restricted, name)
            }
            "FOLDER_ACCESS_STATE" -> WsMessage.FolderAccessState(
                id = payload.optString("id", ""),
                restricted = payload.optBoolean("restricted", false),
                allowed = walletsOf(payload.optJSONArray("allowed")),
                banned = walletsOf(payload.optJSONArray("banned")),
                error = payload.optString("error", "")
            )
            "FOLDERS_REORDERED" -> {
                val scope = payload.optString("scope", "shared")
                val arr = payload.optJSONArray("ids")

                val ids = arr?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList<String>()
                WsMessage.FoldersReordered(scope, ids)
            }
            "MSG_REFUSED" -> {
                // Before AUTH_OK a refusal is only logged; afterwards it goes to the callback.
                if (mState != "AUTHENTICATED") {
                    Log.w("WikWS", "MSG_REFUSED before AUTH_OK ignored")
                } else cb.onFrameRefused(
                    op = payload.optString("op", ""),
                    id = if (payload.isNull("id")) null
                        else payload.optString("id", "").ifEmpty { null },
                    error = payload.optString("error", ""),
                    limit = payload.takeIf { it.has("limit") && !it.isNull("limit") }
                        ?.optLong("limit", -1L)?.takeIf { it >= 0L }
                )
                // Returns null either way, so a refusal never reaches onMessageReceived. An
                // absent, JSON null or negative limit reaches onFrameRefused as null.
                null
            }
            else -> { Log.w("WikWS", "unknown type=$type"); null }
        }
    }

    /**
     * Only string values count; a number, an object or JSON null gives the empty string.
     */
    private fun JSONObject.wireWord(k: String): String = (opt(k) as? String).orEmpty()

    /**
     * Every field is optional. name_key checks for JSON null first, because optString would return
     * the text null for it.
     */
    private fun parseRoomDescriptor(o: JSONObject) = WsMessage.RoomDescriptor(
        id = o.optString("id", ""),
        name = o.optString("name", ""),
        icon = o.optString("icon", ""),
        kind = o.optString("kind", ""),
        mode = o.optString("mode", ""),
        slug = o.optString("slug", ""),
        role = o.optString("role", ""),
        isDefault = o.optBoolean("is_default", false),
        grants = o.optString("grants", ""),
        founder = o.optString("founder", ""),

        unread = o.optInt("unread", 0),
        updatedAt = o.optLong("updated_at", 0L),
        dmPair = o.optString("dm_pair", ""),
        nameKey = if (o.isNull("name_key")) "" else o.optString("name_key", ""),
        locked = RoomGeneric.isLocked(o),
        membersRank = FlameHeader.rankOf(o),
        endsElapsed = FlameHeader.endsElapsedOf(o),

        served = FounderPower.served(o)
    )

    /**
     * Entries must be objects, since getJSONObject throws and the whole frame is dropped
     * otherwise. online defaults to true here but to false in parsePresenceUsers.
     */
    private fun parsePresenceArray(arr: JSONArray?): List<WsMessage.PresenceDevice> {
        if (arr == null) return emptyList()
        val result = mutableListOf<WsMessage.PresenceDevice>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            result.add(
                WsMessage.PresenceDevice(
                    label = PostWire.str(obj, "label"),
                    user = PostWire.str(obj, "user"),
                    walletType = PostWire.str(obj, "wallet_type"),
                    online = obj.optBoolean("online", true),
                    avatar = PostWire.str(obj, "avatar"),
                    awayMs = obj.optLong("away_ms", -1L),
                    account = PeopleColors.learnFrom(obj, "account", "color")
                )
            )
        }
        return result
    }

    /**
     * Entries that are not objects are skipped, both for users and for devices. Each device takes
     * user, avatar and account from its owning user, so only label, wallet type, online and away
     * time come from the device entry.
     */
    private fun parsePresenceUsers(arr: JSONArray?): List<WsMessage.PresenceUser> {
        if (arr == null) return emptyList()
        val result = mutableListOf<WsMessage.PresenceUser>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val account = PeopleColors.learnFrom(obj, "account", "color")
            val user = PostWire.str(obj, "user")
            val avatar = PostWire.str(obj, "avatar")
            val nodes = obj.optJSONArray("devices")?.let { ds ->
                val lst = mutableListOf<WsMessage.PresenceDevice>()
                for (j in 0 until ds.length()) {
                    val d = ds.optJSONObject(j) ?: continue
                    lst.add(
                        WsMessage.PresenceDevice(
                            label = PostWire.str(d, "label"),
                            user = user,
                            walletType = PostWire.str(d, "wallet_type"),
                            online = d.optBoolean("online", false),
                            avatar = avatar,
                            awayMs = d.optLong("away_ms", -1L),
                            account = account
                        )
                    )
                }
                lst
            } ?: emptyList()
            result.add(
                WsMessage.PresenceUser(
                    account = account,
                    user = user,
                    avatar = avatar,
                    online = obj.optBoolean("online", false),
                    awayMs = obj.optLong("away_ms", -1L),
                    devices = nodes,
                    role = if (obj.isNull("role")) null else obj.optString("role", "").ifBlank { null },
                    serverOnline = obj.optBoolean("server_online", false)
                )
            )
        }
        return result
    }

    // The version name, reduced to safe characters and at most 32 of them.
    private fun appNameWire(): String {
        val filtered = "1.1.0"
            .filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it in "._ -" }
        return filtered.take(32)
    }

    /**
     * Stores a token renewed in AUTH_OK as this server's own token and switches to it. The app
     * session JWT is overwritten too, but only when the token just used was that JWT and the
     * origin is trusted. Nothing happens when no token came or no address is active.
     */
    private fun adoptRenewedToken(payload: JSONObject) {
        val fresh = payload.optString("token", "")
        if (fresh.isBlank() || mActiveUrl.isBlank()) return
        val expiry = AuthModule.tokenExpiryMs(payload, "auth_ok_renewal")
        if (mTokenInUse.isNotBlank() && mTokenInUse == WikPrefs.getJwtToken(appCtx) &&
            (RoomRegistry.isTrustedOrigin(appCtx, mActiveUrl))) {
            WikPrefs.setJwtToken(appCtx, fresh)
            WikPrefs.setJwtExpiry(appCtx, expiry)
            ServerSessionVerdict.log(
                appCtx, "app session written by renewal from " +
                        "${RoomRegistry.hostOf(mActiveUrl)} expiry=${ServerSessionVerdict.iso(expiry)}")
        }
        WikPrefs.setServerToken(appCtx, mActiveUrl, fresh, expiry,
            "ConnectionModule.adoptRenewedToken",
            "own:${AuthModule.lastExpirySource}")
        mTokenInUse = fresh
        AccountScope.noteRenewal(appCtx, mActiveUrl, fresh)
        // From here on, AUTH_FAIL would remove this token, and AUTH_OK does not store a carried
        // one.
        mTokenWasOwn = true
    }

    /**
     * If iteration fails partway through, the entries read so far are kept.
     */
    private fun parseStringMap(obj: JSONObject?): Map<String, String> {
        if (obj == null) return emptyMap()
        val m = mutableMapOf<String, String>()
        try { obj.keys().forEach { k -> m[k] = obj.optString(k) } } catch (_: Exception) {}
        return m
    }

    private fun parseLongMap(obj: JSONObject?): Map<String, Long> {
        if (obj == null) return emptyMap()
        val m = mutableMapOf<String, Long>()
        // Values that are not numeric become 0.
        obj.keys().forEach { k -> m[k] = obj.optLong(k, 0L) }
        return m
    }

    companion object {
        const val AUTH_CALLS_ONLY = "calls_only"
        /**
         * Appears only in the dial log line.
         */
        const val HUB_WINDOW_MS = 60000L
        const val LIVENESS_WINDOW_MS = 60000L
        const val OVERSIZE_RETRY_ATTEMPTS = 6
        const val RECONNECT_BASE_MS = 2000L
        const val RECONNECT_MAX_MS = 60000L
        /**
         * Caps the doubling at 2^5, so the uncapped delay would stop at 64000 ms; RECONNECT_MAX_MS
         * then clips it to 60000 ms.
         */
        const val RECONNECT_SHIFT_MAX = 5
        const val REFUSAL_HANDSHAKE_PREFIX = "handshake_"
        const val TRANSPORT_SETTLE_MS = 1500L

        // 4xx answers that count as a failed dial rather than a refusal.
        val DIAL_FAIL_4XX = setOf(408, 425, 429)

        /**
         * Allows 2 to 16 letters, digits or hyphens, such as en or pt-BR. A single letter or an
         * underscore fails.
         */
        private val LANG_RE = Regex("^[A-Za-z0-9-]{2,16}$")

        /**
         * A language is sent only to hub hosts. Any other server, or an address whose origin
         * cannot be read, gives null.
         */
        fun langWire(base: String): String? {
            val baseUrl = try { WikPrefs.serverOrigin(base) } catch (_: Exception) { "" }
            if (baseUrl.isNotBlank() && RoomRegistry.isHubHost(RoomRegistry.hostOf(baseUrl)))
                return wireLang(LanguageManager.current())
            return null
        }
        /**
         * Null when the tag is null, fails the pattern, or is not accepted by ConfigSets.
         */
        fun wireLang(tag: String?): String? =
            tag?.takeIf { t ->
                LANG_RE.matches(t) &&
                        (ConfigSets.isWireLang(t))
            }

        /**
         * Counts live modules whose socket still has bytes queued for sending. The set is copied
         * under the lock and queried outside it, and a module whose query throws is skipped.
         */
        fun pendingSends(): Int {
            val live = synchronized(LIVE) { LIVE.toList() }
            if (live.isEmpty()) return 0
            var pending = 0
            for (m in live) try {
                if ((m.mWebSocket?.queueSize() ?: 0L) > 0L) pending++
            } catch (_: Exception) {}
            return pending
        }

        /**
         * Weak keys let modules that were never unregistered be garbage-collected. Every access
         * goes through synchronized(LIVE).
         */
        private val LIVE: MutableSet<ConnectionModule> = Collections.newSetFromMap(
            WeakHashMap<ConnectionModule, Boolean>()
        )
        /**
         * Frames whose raw payload is kept in the parsed message's wire field.
         */
        private val POST_WIRE_TYPES = setOf(
            "MSG_BROADCAST", "FILE_READY", "MSG_EDITED", "REACTION_UPDATE", "FILE_ITEMS", "FILE_REPLACED"
        )

        val OFFLINE_REMOVED = listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN
        )

        /**
         * Asks every live module to resend its language; each module decides for itself whether
         * anything changed.
         */
        fun languageMoved(by: String) {
            synchronized(LIVE) { LIVE.toList() }.forEach { it.syncLang(by) }
        }

        /**
         * True only when the preferred address is a LAN one, the device is on Wi-Fi or Ethernet,
         * the module is already aimed at that address, and it is neither connecting nor connected.
         * Example: RECONNECTING with preferred == active == a LAN url on Wi-Fi gives true; the
         * same with AUTHENTICATED gives false.
         */
        fun lanBackDial(
            state: String, preferred: String, active: String, preferredIsLan: Boolean,
            onLocalNetwork: Boolean
        ): Boolean =
            preferredIsLan && onLocalNetwork && preferred.isNotBlank() && preferred == active &&
                    (state == "DISCONNECTED" || state == "RECONNECTING" || state == "ERROR")

        /**
         * Counts a dial as failed only when the socket never opened and the answer was not a
         * refusal. Example: fails 2 with no response gives 3, with a 503 gives 3, and with a 403
         * stays 2; after the socket opened it also stays 2.
         */
        fun failsAfterFailedDial(fails: Int, opened: Boolean, responseCode: Int?): Int =
            if (!opened && !refusedAnswer(false, responseCode)) fails + 1 else fails

        // A 4xx answer to the handshake, other than the retryable ones, is the server refusing.
        fun refusedAnswer(opened: Boolean, responseCode: Int?): Boolean =
            !opened && responseCode != null && responseCode in 400..499 && responseCode !in DIAL_FAIL_4XX

        /**
         * Empty candidates never make refusals final.
         */
        fun handshakeRefusedFinal(
            refused: Set<String>, candidates: List<String>, refusals: Int, redAfter: Int
        ): Boolean = candidates.isNotEmpty() && refused.containsAll(candidates) && refusals >= redAfter

        /**
         * Once seen, the set stays seen; a zero count is the only seed that sets it.
         */
        fun seedSeen(seen: Boolean, count: Int?): Boolean = seen || count == 0

        fun offlineSeedCounts(caps: NetworkCapabilities?): Boolean =
            caps == null || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)

        /**
         * Removing the capabilities in OFFLINE_REMOVED from the request lets networks without them
         * match as well.
         */
        fun offlineRequest(): NetworkRequest {
            val builder = NetworkRequest.Builder()
            for (cap in OFFLINE_REMOVED) builder.removeCapability(cap)
            return builder.build()
        }

        /**
         * A network matches when it has any one of these transports.
         */
        fun routeRequest(): NetworkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        /**
         * Maps a state and its counters to whether the server counts as unreachable. Offline
         * always wins, HOME_ONLY and DISCONNECTED always count, and AUTHENTICATED and
         * AUTHENTICATING never do. Example: RECONNECTING with fails 2 and redAfter 3 is reachable
         * unless parked; with fails 3 it is not.
         */
        fun unreachable(
            state: String, fails: Int, parked: Boolean, willRedial: Boolean, redAfter: Int,
            offline: Boolean = false
        ): Boolean {
            if (offline) return true
            return when (state) {
                "RECONNECTING" -> parked || fails >= redAfter
                "CONNECTING" -> fails >= redAfter
                "ERROR" -> !willRedial || fails >= redAfter
                "HOME_ONLY" -> true
                "DISCONNECTED" -> true
                else -> false
            }
        }

        // Doubles from the base per attempt, capped in shift and in total.
        fun reconnectDelayMs(attempt: Int): Long =
            minOf((1L shl minOf(maxOf(attempt, 1) - 1, RECONNECT_SHIFT_MAX)) * RECONNECT_BASE_MS, RECONNECT_MAX_MS)

        /**
         * Null for the empty string and for the text null, which optString gives for a JSON null.
         * Whitespace-only text is kept.
         */
        fun String.nullIfBlank(): String? = if (isEmpty() || this == "null") null else this

        /**
         * Offline only once the network set has been seen and is empty; before that, an empty set
         * means unknown.
         */
        fun offlineNow(seen: Boolean, available: Int): Boolean = seen && available == 0
    }

    fun loadPrefs() = Unit

    fun savePrefs() = Unit
}
