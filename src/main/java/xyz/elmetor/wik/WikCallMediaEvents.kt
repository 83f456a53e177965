/*
 * Forwards every media-layer callback into the shared WikCall state: ICE candidates, connection
 * states, video and screen changes, camera loss, candidate errors and exceptions. Nearly every
 * handler first returns when the call is IDLE, so late callbacks from a finished call change
 * nothing. Handlers that alter what the user sees end with WikCall.changed(). Failures go out
 * through WikCall.report, and a media error also ends the call through hangup.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import livekit.org.webrtc.PeerConnection
import org.json.JSONObject

/** CallMedia's callbacks into the call. */
class WikCallMediaEvents : CallMedia.Events {
    override fun onLocalIce(candidate: JSONObject) {
        if (WikCall.state == WikCall.State.IDLE) return
        // The trace records each candidate before the send-or-queue choice, so queued candidates
        // are traced too; a candidate without that field is traced as an empty string.
        WikCall.trace.candidate(true, candidate.optString("candidate", ""))
        // Until ICE is ready this must not touch the wire; while the app is away the
        // candidate is queued as well.
        if (WikCall.iceReady && !WikCall.away) WikCall.sendIce(candidate) else WikCall.bounded(WikCall.iceQueue, candidate)
    }
    /**
     * ICE state changes pass straight to WikCall.onIce, with no IDLE check here, unlike most
     * handlers.
     */
    override fun onIceState(s: PeerConnection.IceConnectionState) = WikCall.onIce(s)
    /** The media failed: report it and end the call. */
    override fun onMediaError(what: String) {
        Log.w("WikCall", "media error $what")
        WikCall.report("media_error", what)
        // The report is made before hangup, while the call has not yet been hung up.
        WikCall.hangup("media_error")
    }
    override fun onVideoReady() {
        if (WikCall.state == WikCall.State.IDLE) return
        // A null media counts as unusable, because comparing with true turns a null result into
        // false.
        val ok = WikCall.media?.videoUsable() == true
        // Only the first eight characters of the call id are logged; take(8) gives the whole id
        // when it is shorter.
        Log.i("WikCall", "video line usable=$ok call=${WikCall.callId.take(8)}")
        // No usable video line: nothing can carry frames, so the camera wish is dropped.
        // The audio call is untouched.
        if (!ok && WikCall.wantCamera) WikCall.wantCamera = false
        // The line is settled: the video state can be applied now.
        WikCall.applyVideo(if (ok) "negotiated" else "peer_no_video")
        WikCall.changed()
    }
    override fun onRemoteVideo(on: Boolean) {
        if (WikCall.state == WikCall.State.IDLE) return
        // This flag is set on every notice, even when it is unchanged, so changed() can fire twice
        // for the same state.
        WikCall.remoteVideo = on
        // The screen flag dies with its source.
        if (!on) WikCall.remoteScreen = false
        Log.i("WikCall", "remote video ${if (on) "on" else "off"}")
        // All the variables that explain a wait, on one line: did the peer offer video,
        // is my camera on, and is the screen shown.
        Log.i("WikCallWin", "remote video ${if (on) "on" else "off"}" +
            " offer_video=${WikCall.videoOffer} my_camera=${WikCall.cameraOn}" +
            " screen=${if (WikCall.screenShown) "front" else "away"} call=${WikCall.callId.take(8)}")
        WikCall.changed()
    }
    override fun onRemoteContent(screen: Boolean) {
        // A notice that repeats the current screen flag returns early, so changed() fires only on
        // a real switch.
        if (WikCall.state == WikCall.State.IDLE || WikCall.remoteScreen == screen) return
        WikCall.remoteScreen = screen
        Log.i("WikCall", "remote content ${if (screen) "screen" else "camera"}")
        WikCall.changed()
    }
    /** The camera was lost under us: the camera goes off, and the loss is reported. */
    override fun onCameraLost(what: String) {
        if (WikCall.state == WikCall.State.IDLE) return
        Log.w("WikCall", "video off why=camera_lost ($what) screen=${if (WikCall.screenShown) "shown" else "away"}")
        // The report goes out before any flag changes, whether or not the screen is shown.
        WikCall.report("exception", "camera_lost", mapOf("what" to what))
        // Only a camera lost while the screen is shown drops the camera wish.
        if (WikCall.screenShown) WikCall.wantCamera = false
        WikCall.cameraOn = false    // the camera light goes off with its source
        WikCall.app?.let { CallService.retype(it) } // the service drops its camera type
        WikCall.changed()
    }

    override fun onScreenLive() {
        if (WikCall.state == WikCall.State.IDLE) return
        // Only a share still in "starting" with the screen on turns live. A second first-frame
        // notice finds share already "live" and returns.
        if (WikCall.share != "starting" || !WikCall.screenOn) return
        WikCall.share = "live"
        Log.i("WikCall", "share start why=first_frame call=${WikCall.callId.take(8)}")
        WikCall.app?.let { CallService.refreshNote(it) }    // the notification learns of the share
        WikCall.changed()
    }

    override fun onScreenStopped(why: String) {
        if (WikCall.state == WikCall.State.IDLE) return
        // The stop reason passes through unchanged as the endShare reason.
        WikCall.endShare(why)
    }
    override fun onPeerState(s: PeerConnection.PeerConnectionState) {
        if (WikCall.state == WikCall.State.IDLE) return
        WikCall.trace.peer(s.name)
        Log.i("WikCall", "pc state=${s.name} call=${WikCall.callId.take(8)}")
    }
    // Every candidate error is logged with the server's own words; only the ones the
    // trace flags are reported.
    override fun onCandidateError(code: Int, text: String, server: String) {
        if (WikCall.state == WikCall.State.IDLE) return
        // The trace is asked before the log line, and its answer decides the report below.
        val first = WikCall.trace.candidateError()
        // The log line passes the text through CallLog.scrub; the report details take the text as
        // given.
        Log.w("WikCall", "candidate error $code ${CallLog.scrub(text)} server=$server n=${WikCall.trace.candidateErrors}")
        // value = the code, not the message; the message rides in the details.
        if (first) WikCall.report("candidate_error", "$code", mapOf("text" to text, "server" to server, "state" to WikCall.state.name))
    }
    override fun onSelectedPair(local: String, remote: String) {
        if (WikCall.state == WikCall.State.IDLE) return
        // The selected pair goes into the trace before it is logged.
        WikCall.trace.pair(local, remote)
        Log.i("WikCall", "pair $local/$remote call=${WikCall.callId.take(8)}")
    }
    override fun onException(where: String, e: Throwable) {
        // A late exception from a call that is already idle is not noted.
        if (WikCall.state == WikCall.State.IDLE) return
        // Only exceptions from a live call reach noteException.
        WikCall.noteException(where, e)
    }
}
