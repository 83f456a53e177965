/*
 * Runs the WebRTC side of one call: a peer connection with the microphone track, one video line
 * that carries the camera or a shared screen, and a small state channel that tells the peer what
 * the video line shows ("camera", "screen" or "off"). Signalling runs offer, answer, remoteAnswer;
 * remote candidates wait until a remote description is set. WebRTC callbacks hop to the main
 * looper and are dropped once closed. Also builds ICE servers and the JSON form of a candidate,
 * which the call and the file transfers send over the room socket.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.nio.ByteBuffer
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.Camera2Enumerator
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.CandidatePairChangeEvent
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.DefaultVideoDecoderFactory
import livekit.org.webrtc.DefaultVideoEncoderFactory
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.IceCandidateErrorEvent
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.ScreenCapturerAndroid
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoCapturer
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import org.json.JSONObject

/** One call's media: audio, a video line (camera or screen) and the signalling steps. */
class CallMedia(
    private val app: Context,
    iceServers: List<PeerConnection.IceServer>,
    private val events: Events
) {
    /** Callbacks to the call, delivered on the main thread while the media is open. */
    interface Events {
        fun onLocalIce(candidate: JSONObject)
        fun onIceState(s: PeerConnection.IceConnectionState)
        /** An SDP step or a track write failed. */
        fun onMediaError(what: String)
        /** The offer/answer settled: whether the video line is usable can be read now. */
        fun onVideoReady()
        fun onRemoteVideo(on: Boolean)
        /** The peer's video line shows its screen ([screen]) or its camera. */
        fun onRemoteContent(screen: Boolean)
        fun onCameraLost(what: String)
        /** The shared screen delivered its first frame. */
        fun onScreenLive()
        fun onScreenStopped(why: String)
        fun onPeerState(s: PeerConnection.PeerConnectionState)
        fun onCandidateError(code: Int, text: String, server: String)
        fun onSelectedPair(local: String, remote: String)
        fun onException(where: String, e: Throwable)
    }

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var closed = false
    private fun post(r: () -> Unit) { main.post { if (!closed) r() } }

    private val factory: PeerConnectionFactory
    private val egl: EglBase
    init {
        // The global init comes first: it loads the native library.
        RtcShared.initOnce(app)
        egl = EglBase.create()
        val adm = JavaAudioDeviceModule.builder(app).createAudioDeviceModule()
        factory = try {
            PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
                .createPeerConnectionFactory()
        } finally { adm.release() }
    }

    private var remoteSink: VideoSink? = null
    private var localSink: VideoSink? = null
    private var remoteTrack: VideoTrack? = null

    private val observer = object : PeerConnection.Observer {
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {
            if (s != null) post { events.onIceState(s) }
        }
        override fun onConnectionChange(s: PeerConnection.PeerConnectionState?) {
            if (s != null) post { events.onPeerState(s) }
        }
        override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) {
            if (event == null) return
            val local = CallLog.candidateType(event.local?.sdp ?: "")
            val remote = CallLog.candidateType(event.remote?.sdp ?: "")
            post { events.onSelectedPair(local, remote) }
        }
        override fun onIceCandidate(c: IceCandidate?) {
            if (c != null) post { events.onLocalIce(candidateJson(c)) }
        }
        override fun onIceCandidateError(e: IceCandidateErrorEvent?) {
            if (e != null) post { events.onCandidateError(e.errorCode, e.errorText ?: "", e.url ?: "") }
        }
        override fun onTrack(t: RtpTransceiver?) {
            val track = t?.receiver?.track() as? VideoTrack ?: return
            post { remoteTrack = track; remoteSink?.let { track.addSink(it) } }
        }
        override fun onDataChannel(d: DataChannel?) { if (d != null) post { adopt(d) } }
        override fun onAddStream(s: MediaStream?) {}
        override fun onIceCandidatesRemoved(cs: Array<out IceCandidate>?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
        override fun onRemoveStream(s: MediaStream?) {}
        override fun onRenegotiationNeeded() {}
        override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
    }

    private val pc: PeerConnection = factory.createPeerConnection(
        PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }, observer) ?: run { factory.dispose(); throw IllegalStateException("createPeerConnection returned null") }

    private val audio: AudioTrack = factory.createAudioTrack("wik-audio", factory.createAudioSource(MediaConstraints()))
        .also { pc.addTrack(it, listOf("wik")) }

    // The one video line; its sender carries the camera, the screen or nothing.
    private val video: RtpTransceiver = pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
        RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV))

    // Negotiated in-band with the same id on both sides, so neither waits for the other to open it.
    private var state: DataChannel? = pc.createDataChannel("wik-call",
        DataChannel.Init().apply { negotiated = true; id = 0 })?.also { adopt(it) }

    private fun adopt(d: DataChannel) {
        d.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previous: Long) {}
            override fun onStateChange() {}
            override fun onMessage(b: DataChannel.Buffer?) {
                val data = b?.data ?: return
                val bytes = ByteArray(data.remaining()).also { data.get(it) }
                when (String(bytes)) {
                    "off" -> post { events.onRemoteVideo(false) }
                    "camera" -> post { events.onRemoteVideo(true); events.onRemoteContent(false) }
                    "screen" -> post { events.onRemoteVideo(true); events.onRemoteContent(true) }
                }
            }
        })
    }

    private fun tell(what: String) {
        try { state?.send(DataChannel.Buffer(ByteBuffer.wrap(what.toByteArray()), false)) }
        catch (e: Exception) { events.onException("state_send", e) }
    }

    /** Microphone muted: the audio track stops sending. */
    var muted: Boolean = false
        set(v) { field = v; if (!closed) audio.setEnabled(!v) }

    /** [remote] receives the peer's video, [local] this phone's camera preview. */
    fun setSinks(remote: VideoSink, local: VideoSink?) {
        remoteSink = remote
        localSink = local
        remoteTrack?.addSink(remote)
    }

    /** Whether the negotiated video line can carry frames both ways. */
    fun videoUsable(): Boolean = try {
        video.currentDirection == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
    } catch (e: Exception) { false }

    private var helper: SurfaceTextureHelper? = null
    private var capturer: VideoCapturer? = null
    private var cameraTrack: VideoTrack? = null
    private var screenCapturer: ScreenCapturerAndroid? = null
    private var screenTrack: VideoTrack? = null
    private var cameraSource: VideoSource? = null
    private var screenSource: VideoSource? = null
    private var screenHelper: SurfaceTextureHelper? = null

    private fun helper() = helper ?: SurfaceTextureHelper.create("wik-capture", egl.eglBaseContext).also { helper = it }

    private fun screenHelper() = screenHelper ?: SurfaceTextureHelper.create("wik-screen", egl.eglBaseContext).also { screenHelper = it }

    /** Turns the camera on or off; the video line carries it unless a screen is shared. */
    fun camera(on: Boolean) {
        if (closed) return
        if (!on) {
            try { capturer?.stopCapture() } catch (e: Exception) { events.onException("camera_stop", e) }
            capturer?.dispose(); capturer = null
            cameraTrack?.let { t -> localSink?.let { t.removeSink(it) }; t.dispose() }; cameraTrack = null
            cameraSource?.dispose(); cameraSource = null
            if (screenTrack == null) { video.sender.setTrack(null, false); tell("off") }
            return
        }
        if (cameraTrack != null) return
        val en = Camera2Enumerator(app)
        val name = en.deviceNames.firstOrNull { en.isFrontFacing(it) } ?: en.deviceNames.firstOrNull()
            ?: run { events.onCameraLost("no_camera"); return }
        val cap = en.createCapturer(name, object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(e: String?) { post { events.onCameraLost(e ?: "error") } }
            override fun onCameraDisconnected() { post { events.onCameraLost("disconnected") } }
            override fun onCameraFreezed(e: String?) {}
            override fun onCameraOpening(name: String?) {}
            override fun onFirstFrameAvailable() {}
            override fun onCameraClosed() {}
        })
        val src = factory.createVideoSource(false).also { cameraSource = it }
        cap.initialize(helper(), app, src.capturerObserver)
        cap.startCapture(1280, 720, 30)
        capturer = cap
        cameraTrack = factory.createVideoTrack("wik-camera", src).also { t ->
            localSink?.let { t.addSink(it) }
            if (screenTrack == null) { video.sender.setTrack(t, false); tell("camera") }
        }
    }

    /** Front to back camera and back. */
    fun switchCamera() { (capturer as? CameraVideoCapturer)?.switchCamera(null) }

    /**
     * Starts capturing the screen the user consented to ([consent]); [then] learns whether the
     * capture came up. The first captured frame calls onScreenLive.
     */
    fun screenStart(consent: Intent, then: (Boolean) -> Unit) {
        val ok = try {
            val cap = ScreenCapturerAndroid(consent, object : MediaProjection.Callback() {
                override fun onStop() { post { events.onScreenStopped("projection_stopped") } }
            })
            val src = factory.createVideoSource(true).also { screenSource = it }
            cap.initialize(screenHelper(), app, src.capturerObserver)
            cap.startCapture(1280, 720, 15)
            screenCapturer = cap
            screenTrack = factory.createVideoTrack("wik-screen", src).also { t ->
                var first = true
                t.addSink { if (first) { first = false; post { events.onScreenLive() } } }
            }
            true
        } catch (e: Exception) {
            events.onException("screen_start", e); false
        }
        then(ok)
    }

    /** Puts the screen track on the video line in place of the camera. */
    fun screenPublish(): Boolean {
        val t = screenTrack ?: return false
        if (!video.sender.setTrack(t, false)) return false
        tell("screen")
        return true
    }

    /** Stops the screen capture; the camera, when on, takes the video line back. */
    fun screenStop() {
        try { screenCapturer?.stopCapture() } catch (e: Exception) { events.onException("screen_stop", e) }
        screenCapturer?.dispose(); screenCapturer = null
        screenTrack?.dispose(); screenTrack = null
        screenSource?.dispose(); screenSource = null
        if (closed) return
        video.sender.setTrack(cameraTrack, false)
        tell(if (cameraTrack != null) "camera" else "off")
    }

    private fun fail(what: String, e: String?) = post { events.onMediaError("$what: $e") }

    private fun created(what: String, then: (String) -> Unit) = object : SdpObserver {
        override fun onCreateSuccess(sd: SessionDescription?) {
            if (sd == null) { fail(what, "no description"); return }
            post { pc.setLocalDescription(whenSet("$what.setLocal") { post { then(sd.description) } }, sd) }
        }
        override fun onCreateFailure(e: String?) { fail(what, e) }
        override fun onSetSuccess() {}
        override fun onSetFailure(e: String?) { fail(what, e) }
    }

    private fun whenSet(what: String, then: () -> Unit) = object : SdpObserver {
        override fun onSetSuccess() { then() }
        override fun onCreateSuccess(sd: SessionDescription?) {}
        override fun onCreateFailure(e: String?) { fail(what, e) }
        override fun onSetFailure(e: String?) { fail(what, e) }
    }

    /** Caller side: [then] gets the local offer SDP once it is set. */
    fun offer(then: (String) -> Unit) { if (!closed) pc.createOffer(created("offer", then), MediaConstraints()) }

    /** Answerer side: sets the peer's offer, then hands the local answer SDP to [then]. */
    fun answer(remoteOffer: String, then: (String) -> Unit) {
        if (closed) return
        pc.setRemoteDescription(whenSet("remoteOffer") {
            post {
                remoteSet = true; flushRemote()
                pc.createAnswer(created("answer") { sdp -> then(sdp); events.onVideoReady() }, MediaConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, remoteOffer))
    }

    /** Caller side's last step. */
    fun remoteAnswer(sdp: String) {
        if (closed) return
        pc.setRemoteDescription(whenSet("remoteAnswer") { post { remoteSet = true; flushRemote(); events.onVideoReady() } },
            SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    fun restartIce() { if (!closed) pc.restartIce() }

    /** Reads the connection's stats into one audio-health snapshot (AudStats) for [done]. */
    fun audio(done: (AudSnap) -> Unit) {
        if (!closed) pc.getStats { r -> done(AudStats.parse(r.statsMap.values.map { Triple(it.id, it.type, it.members) }, false, r.timestampUs)) }
    }

    private var remoteSet = false
    private val pendingRemote = ArrayList<IceCandidate>()

    /** A remote candidate as [candidateJson] wrote it; held until a remote description is set. */
    fun addRemoteIce(o: JSONObject) {
        if (closed) return
        val sdp = o.optString("candidate", "")
        if (sdp.isBlank()) return
        val c = IceCandidate(o.optString("sdpMid", ""), o.optInt("sdpMLineIndex", 0), sdp)
        if (remoteSet) pc.addIceCandidate(c) else { if (pendingRemote.size >= 50) pendingRemote.removeAt(0); pendingRemote.add(c) }
    }

    private fun flushRemote() { pendingRemote.forEach { pc.addIceCandidate(it) }; pendingRemote.clear() }

    /** Stops the captures and frees the connection and the factory; only the first call acts. */
    fun close() {
        if (closed) return
        camera(false)
        closed = true
        screenStop()
        try { state?.unregisterObserver(); state?.dispose() } catch (e: Throwable) { Log.w(TAG, "state channel: $e") }
        state = null
        try { pc.dispose() } catch (e: Throwable) { Log.w(TAG, "pc.dispose: $e") }
        try { helper?.dispose() } catch (e: Throwable) { Log.w(TAG, "helper: $e") }
        try { screenHelper?.dispose() } catch (e: Throwable) { Log.w(TAG, "screenHelper: $e") }
        try { factory.dispose(); egl.release() } catch (e: Throwable) { Log.w(TAG, "factory.dispose: $e") }
        Log.i(TAG, "media closed")
    }

    companion object {
        private const val TAG = "WikCall"

        /** An ICE server from its [urls] and, for TURN, its [user] and [credential]. */
        fun iceServer(urls: List<String>, user: String, credential: String): PeerConnection.IceServer =
            PeerConnection.IceServer.builder(urls).setUsername(user).setPassword(credential).createIceServer()

        /** A local candidate as it goes over the room socket. */
        fun candidateJson(c: IceCandidate): JSONObject = JSONObject()
            .put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)
    }
}
