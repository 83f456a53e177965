/*
 * Follows where Telecom has put one call's audio and steers it toward the type given to routeTo(),
 * through requestCallEndpointChange on API 34+ and setAudioRoute before that. Every route report
 * goes through reported(), which confirms the ask in flight, leaves headsets alone, defers while
 * an ask is recent, or asks again; the result is then handed to WikPush.telecomRouteChanged.
 * mark() numbers each ask so that done() can drop late outcomes. A re-check posted ASK_STALE_MS
 * later on the main looper catches an ask that was accepted but not carried out.
 */
package xyz.elmetor.wik

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.OutcomeReceiver
import android.os.SystemClock
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import android.util.Log
import java.util.concurrent.Executor

// One call, as Telecom sees it. Answer, reject, disconnect, silence, mute and
// route reports are passed on to WikPush; routeTo() asks Telecom for a route and
// asks again (up to RETRY_MAX times) while the call sits elsewhere.
class WikConnection(val callId: String) : Connection() {
    // The route and endpoint THIS connection reported last, as opposed to what was asked.
    // @Volatile: read from other threads.
    @Volatile
    var reportedRoute: String = ""; private set
    /**
     * This is typeWord of currentType and is always set together with it.
     */
    @Volatile var reportedEndpoint: String = ""; private set
    // The endpoints Telecom has offered for this call (API 34+).
    private var endpoints: List<CallEndpoint> = emptyList()
    // The last audio state Telecom reported (before API 34).
    private var reportedAudio: CallAudioState? = null
    /**
     * muteReported forwards only changes from this value. Because it starts false, an unmuted
     * first report is not forwarded.
     */
    private var reportedMuted: Boolean = false
    // Set once any route report has arrived.
    private var seenReport: Boolean = false
    // The type routeTo() wants, the type of the ask in flight and when it was made.
    private var wantType: Int = NONE
    /**
     * NONE means no ask is outstanding; it is cleared on confirmation, on an error outcome or when
     * the call throws.
     */
    private var askType: Int = NONE
    /**
     * askAt uses elapsedRealtime, so wall-clock changes do not affect the staleness tests.
     */
    private var askAt: Long = 0
    // Numbers the asks, so that an outcome for an older one is dropped.
    private var askSeq: Int = 0
    /**
     * lastAskType survives after askType is cleared, so it can be used in the outcome log.
     */
    var lastAskType: Int = NONE; private set
    /**
     * retries counts only asks flagged as retries and is capped by RETRY_MAX. requests counts
     * every ask sent.
     */
    var retries: Int = 0; private set
    var requests: Int = 0; private set
    // The outcome of the last ask: "asked", "ok", "already", "error_<code>",
    // "threw_...", "wait_no_endpoint", "wait_no_state".
    var outcome: String = "none"; private set
    // ms from ask to confirmation, -1 until confirmed.
    var confirmMs: Long = -1; private set
    // The endpoint type Telecom reported last.
    private var currentType: Int = NONE
    fun endpointNow(): Int = currentType
    private fun isHeadset(t: Int): Boolean =
        t == CallEndpoint.TYPE_WIRED_HEADSET || t == CallEndpoint.TYPE_BLUETOOTH

    // Handles a route report and returns the event word for WikPush.telecomRouteChanged.
    private fun reported(t: Int, why: String): String {
        // seenBefore is read before the flag is set, so the very first report is never counted as
        // a retry.
        val seenBefore = seenReport
        seenReport = true
        val now = SystemClock.elapsedRealtime()
        // A report of the asked type confirms the ask whether or not done() has already run.
        // confirmMs keeps any timing done() set first.
        if (askType != NONE && t == askType) {
            if (confirmMs < 0) confirmMs = now - askAt
            // Before API 34 there is no outcome callback: the report is the confirmation.
            if (Build.VERSION.SDK_INT < 34) outcome = "ok"
            Log.i(TAG, "telecom route confirm type=${typeWord(t)} ms=$confirmMs ($why)")
            askType = NONE
            return "endpoint"
        }
        // Example: speaker is wanted, earpiece is reported and there is no recent ask, so the call
        // is asked again for speaker.
        if (wantType != NONE && t != wantType) {
            // A headset is left alone: the call re-decides.
            if (isHeadset(t)) {
                Log.i(TAG, "telecom moved the call to ${typeWord(t)} (a headset) -- not re-asked, the call re-decides")
                return "headset"
            }
            // An ask still in flight gets a re-check later instead of a second ask now.
            if (askType != NONE && now - askAt < ASK_STALE_MS) {
                scheduleRecheck("report ${typeWord(t)}")
                return "endpoint"
            }
            Log.i(TAG, "telecom moved the call to ${typeWord(t)} by itself -- want ${typeWord(wantType)}, asked again")
            // Only a move after an earlier report counts against the retries.
            ask("moved_$why", retry = seenBefore)
        }
        return "endpoint"
    }

    /**
     * Endpoint outcomes are delivered, and re-checks are run, on the main looper through this
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private val onMain: Executor = Executor { r -> main.post(r) }
    private val recheck = Runnable { recheckNow() }
    /**
     * Removing first keeps at most one re-check pending, and each new schedule pushes it
     * ASK_STALE_MS out.
     */
    private fun scheduleRecheck(why: String) {
        main.removeCallbacks(recheck)
        main.postDelayed(recheck, ASK_STALE_MS)
        Log.i(TAG, "telecom route re-check in ${ASK_STALE_MS} ms ($why)")
    }
    private fun recheckNow() {
        val want = wantType
        // Nothing is done when no route is wanted, when the call is already there, or when it is
        // on a headset that the call re-decides.
        if (want == NONE || currentType == want || isHeadset(currentType)) return
        Log.i(TAG, "telecom route re-check: on ${typeWord(currentType)}, want ${typeWord(want)}")
        // A re-check counts as a retry, so re-checks that keep failing stop once RETRY_MAX is
        // reached.
        ask("recheck", retry = true)
    }

    companion object {
        private const val TAG = "WikConnection"
        private const val ASK_STALE_MS = 3000L
        private const val RETRY_MAX = 3
        // No type: nothing reported or wanted yet.
        const val NONE = -100

        fun typeWord(t: Int): String = when (t) {
            android.telecom.CallEndpoint.TYPE_EARPIECE -> "earpiece"
            android.telecom.CallEndpoint.TYPE_SPEAKER -> "speaker"
            android.telecom.CallEndpoint.TYPE_BLUETOOTH -> "bluetooth"
            android.telecom.CallEndpoint.TYPE_WIRED_HEADSET -> "wired_headset"
            android.telecom.CallEndpoint.TYPE_STREAMING -> "streaming"
            NONE -> "none"
            else -> "unknown_$t"
        }
        // The CallAudioState route of an endpoint type (before API 34).
        private fun routeOf(type: Int): Int = when (type) {
            CallEndpoint.TYPE_SPEAKER -> android.telecom.CallAudioState.ROUTE_SPEAKER
            CallEndpoint.TYPE_BLUETOOTH -> android.telecom.CallAudioState.ROUTE_BLUETOOTH
            CallEndpoint.TYPE_WIRED_HEADSET -> android.telecom.CallAudioState.ROUTE_WIRED_HEADSET
            CallEndpoint.TYPE_EARPIECE -> android.telecom.CallAudioState.ROUTE_EARPIECE
            else -> 0
        }
        // The endpoint type of a CallAudioState route.
        private fun typeOfRoute(route: Int): Int = when (route) {
            android.telecom.CallAudioState.ROUTE_SPEAKER -> CallEndpoint.TYPE_SPEAKER
            android.telecom.CallAudioState.ROUTE_BLUETOOTH -> CallEndpoint.TYPE_BLUETOOTH
            android.telecom.CallAudioState.ROUTE_WIRED_HEADSET -> CallEndpoint.TYPE_WIRED_HEADSET
            android.telecom.CallAudioState.ROUTE_EARPIECE -> CallEndpoint.TYPE_EARPIECE
            else -> NONE
        }
    }

    override fun onShowIncomingCallUi() = WikPush.onShowIncomingUi(this)

    override fun onAnswer() = WikPush.telecomAnswer(this)

    override fun onReject() = WikPush.telecomReject(this)

    override fun onDisconnect() = WikPush.telecomDisconnect(this)

    /**
     * An abort is passed to WikPush the same way as a disconnect.
     */
    override fun onAbort() = WikPush.telecomDisconnect(this)

    override fun onSilence() = WikPush.telecomSilence(this)

    // Before API 34 the audio state is also the route report.
    override fun onCallAudioStateChanged(state: CallAudioState?) {
        val route = if (state != null) CallAudioState.audioRouteToString(state.route) else "none"
        // reportedRoute is updated on every API level, even though only older levels use this
        // state for routing.
        reportedRoute = route
        Log.i(TAG, "telecom route call=${callId.take(8)} route=$route muted=${state?.isMuted ?: false}")
        // On API 34+ routing follows onCallEndpointChanged instead, so this callback only records
        // and logs the route there.
        if (Build.VERSION.SDK_INT < 34 && state != null) {
            muteReported(state.isMuted, "audio_state")
            val first = reportedAudio == null
            reportedAudio = state
            currentType = typeOfRoute(state.route)
            reportedEndpoint = typeWord(currentType)
            // The first state also stands for the list of available routes.
            val event = if (first) {
                reported(currentType, "audio_state")
                "endpoints"
            } else {
                reported(currentType, "audio_state")
            }
            WikPush.telecomRouteChanged(this, event)
        }
    }

    override fun onCallEndpointChanged(endpoint: android.telecom.CallEndpoint) {
        currentType = endpoint.endpointType
        reportedEndpoint = typeWord(currentType)
        Log.i(TAG, "telecom endpoint call=${callId.take(8)} type=$reportedEndpoint")
        // currentType is set before reported() runs, so any ask it triggers sees the call's new
        // position.
        WikPush.telecomRouteChanged(this, reported(endpoint.endpointType, "endpoint"))
    }

    private fun muteReported(m: Boolean, via: String) {
        if (m == reportedMuted) return
        reportedMuted = m
        Log.i(TAG, "telecom mute call=${callId.take(8)} muted=$m ($via)")
        WikPush.telecomMute(this, m)
    }

    override fun onMuteStateChanged(isMuted: Boolean) = muteReported(isMuted, "mute_state")

    override fun onAvailableCallEndpointsChanged(availableEndpoints: List<android.telecom.CallEndpoint>) {
        // The list is copied, so later changes to the passed list do not change what askEndpoint
        // and offers search.
        this.endpoints = ArrayList(availableEndpoints)
        Log.i(TAG, "telecom endpoints call=${callId.take(8)} n=${availableEndpoints.size} types=${availableEndpoints.joinToString(",") { typeWord(it.endpointType) }}")
        WikPush.telecomRouteChanged(this, "endpoints")
    }

    /**
     * wantType is stored even when the ask is held or refused, so later reports and re-checks keep
     * steering toward it.
     */
    fun routeTo(type: Int, why: String) {
        wantType = type
        ask(why, false)
    }

    private fun ask(why: String, retry: Boolean) {
        val want = wantType
        if (want == NONE) return
        // Routes are asked for only while the call is active; a ringing or held call keeps
        // wantType for a later report.
        if (state != Connection.STATE_ACTIVE) {
            Log.i(TAG, "telecom route not asked ($why): connection state $state")
            return
        }
        // A direct routeTo() that finds the call already there records "already"; a retry leaves
        // the previous outcome in place.
        if (currentType == want) {
            if (!retry) outcome = "already"
            Log.i(TAG, "telecom route already ${typeWord(want)} ($why)")
            return
        }
        if (retry && retries >= RETRY_MAX) {
            Log.w(TAG, "telecom route ${typeWord(want)} not re-asked ($why): retries spent ($retries)")
            return
        }
        // Example: speaker asked 1200 ms ago is still in flight, so nothing is sent; at 3000 ms or
        // later it counts as stale and may be asked again.
        if (askType == want && SystemClock.elapsedRealtime() - askAt < ASK_STALE_MS) {
            Log.i(TAG, "telecom route ${typeWord(want)} in flight ($why)")
            return
        }
        if (Build.VERSION.SDK_INT >= 34) {
            askEndpoint(want, why, retry)
            return
        }
        askRoute(want, why, retry)
    }

    private fun askEndpoint(want: Int, why: String, retry: Boolean) {
        // The wanted type must be among the endpoints Telecom offered; otherwise the ask is held
        // and wantType is kept.
        val endpoint = endpoints.firstOrNull { it.endpointType == want }
        if (endpoint == null) {
            outcome = "wait_no_endpoint"
            Log.i(TAG, "telecom route ${typeWord(want)} held ($why): not among ${endpoints.size} endpoints")
            return
        }
        // seq is captured so that the outcome callbacks can be matched against askSeq in done().
        val seq = mark(want, retry)
        try {
            requestCallEndpointChange(endpoint, onMain, object : OutcomeReceiver<Void?, CallEndpointException> {
                override fun onResult(result: Void?) {
                    done(seq, "ok")
                }

                override fun onError(error: CallEndpointException) {
                    done(seq, "error_${error.code}")
                }
            })
            Log.i(TAG, "telecom route ask ($why) type=${typeWord(want)} retry=$retry n=$requests")
        } catch (e: Exception) {
            // Clearing askType lets the next report or re-check ask again at once instead of
            // waiting out ASK_STALE_MS.
            askType = NONE
            outcome = "threw_${e.javaClass.simpleName}"
            Log.w(TAG, "telecom route: $e")
        }
    }

    private fun askRoute(want: Int, why: String, retry: Boolean) {
        val audio = reportedAudio
        if (audio == null) {
            outcome = "wait_no_state"
            Log.i(TAG, "telecom route ${typeWord(want)} held ($why): no audio state yet")
            return
        }
        // routeOf gives 0 for streaming or NONE, so the mask test below holds the ask for those
        // types.
        val route = routeOf(want)
        // Example: a mask holding earpiece and speaker, with bluetooth wanted, gives 0, so the ask
        // waits for a later audio state.
        if ((audio.supportedRouteMask and route) == 0) {
            outcome = "wait_no_endpoint"
            Log.i(TAG, "telecom route ${typeWord(want)} held ($why): not in the supported routes")
            return
        }
        // setAudioRoute has no outcome callback, so this ask is confirmed only when a later audio
        // state reports askType.
        mark(want, retry)
        try {
            setAudioRoute(route)
            Log.i(TAG, "telecom route set ($why) route=${CallAudioState.audioRouteToString(route)} retry=$retry n=$requests")
        } catch (e: Exception) {
            askType = NONE
            outcome = "threw_${e.javaClass.simpleName}"
            Log.w(TAG, "telecom route: $e")
        }
    }

    // Records an ask and returns its sequence number.
    private fun mark(want: Int, retry: Boolean): Int {
        // confirmMs goes back to -1 so that reported() or done() times this ask from the new
        // askAt.
        if (retry) retries++
        requests++
        askType = want
        askAt = SystemClock.elapsedRealtime()
        lastAskType = want
        confirmMs = -1
        outcome = "asked"
        // Pre-increment gives every ask a unique number that is larger than all earlier ones.
        return ++askSeq
    }

    private fun done(seq: Int, out: String) {
        // A newer ask has been made since; for example, an outcome for ask 4 that arrives after
        // ask 5 is only logged.
        if (seq != askSeq) {
            Log.i(TAG, "telecom route outcome $out for an older request -- dropped")
            return
        }
        outcome = out
        if (out == "ok" && confirmMs < 0) confirmMs = SystemClock.elapsedRealtime() - askAt
        // A refused ask clears askType so the next report can ask again. An accepted one stays in
        // flight until reported() sees the type.
        if (out != "ok") askType = NONE
        Log.i(TAG, "telecom route outcome $out type=${typeWord(lastAskType)} ms=$confirmMs")
        // An accepted ask is checked again later against where the call actually is.
        if (out == "ok") scheduleRecheck("outcome ok")
    }

    /**
     * Returns whether Telecom currently offers a type, from the endpoint list on API 34+ or the
     * supported-route mask before that. Before any report it returns false.
     */
    fun offers(type: Int): Boolean {
        if (Build.VERSION.SDK_INT >= 34) return endpoints.any { it.endpointType == type }
        return ((reportedAudio?.supportedRouteMask ?: 0) and routeOf(type)) != 0
    }
}
