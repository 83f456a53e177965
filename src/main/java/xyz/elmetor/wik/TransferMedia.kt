/*
 * Runs one WebRTC peer connection with a single data channel that carries a file between two
 * peers. Construction builds the factory and the connection; on the sender side it also opens an
 * ordered channel, while the receiver adopts the channel the peer opens. Signalling runs offer,
 * then answer, then remoteAnswer, and remote ICE candidates wait in pendingRemote until a remote
 * description is set. Most WebRTC callbacks are reposted to the main looper and checked against
 * closed. send, buffered and close share a lock, so the channel cannot be freed in the middle of a
 * send.
 */
package xyz.elmetor.wik

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.nio.ByteBuffer
import livekit.org.webrtc.CandidatePairChangeEvent
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import org.json.JSONObject

/**
 * One WebRTC peer connection carrying one data channel, for one file
 * transfer.
 *
 *  - SDP is UNIFIED_PLAN.
 *  - Remote candidates arrive as JSON objects and are held back until
 *    the remote description is set.
 *  - The channel is ordered: a file has to arrive whole and in order.
 */
class TransferMedia(
    app: Context,
    iceServers: List<PeerConnection.IceServer>,
    private val sender: Boolean,
    private val events: Events
) {
    /**
     * Callbacks to the owner. onMessage and onDrained run directly on the WebRTC thread. The
     * others are delivered on the main thread, and each is checked against closed before it fires.
     */
    interface Events {
        /** The channel opened; the pump can start. */
        fun onChannelOpen()
        /** Binary message from the peer. */
        fun onMessage(bytes: ByteArray)
        /** A local ICE candidate, as the ring message. */
        fun onLocalIce(candidate: JSONObject)
        fun onIceState(state: PeerConnection.IceConnectionState)
        /**
         * The candidate pair WebRTC actually selected, as
         * (local, remote) types.
         */
        fun onSelectedPair(local: String, remote: String)
        /** The channel went away: closed, or a stray channel. */
        fun onChannelGone(why: String)
        /** The send buffer drained; a pump that was waiting can resume. */
        fun onDrained()
        /**
         * An SDP step failed.
         *
         * SDP callbacks arrive on an internal thread, so a failure there
         * has no caller to throw at. It is reported here instead.
         */
        fun onMediaError(what: String)
    }

    /**
     * Handler for the main looper; observer callbacks hop through it so that adopt, channelState
     * and the signalling steps all run on one thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Read from WebRTC threads in every observer, and set only by close, so it is volatile.
     */
    @Volatile private var closed = false
    /**
     * Guards channel between the main thread and whatever thread calls send or buffered.
     */
    private val lock = Object()
    private var channel: DataChannel? = null
    /**
     * Makes onChannelOpen fire at most once, even when both adopt and a later onStateChange see
     * OPEN.
     */
    private var opened = false

    private val channelObserver = object : DataChannel.Observer {
        override fun onBufferedAmountChange(previous: Long) {
            // Forwarded on every change without comparing against the current amount, so a
            // listener should re-check buffered() before resuming.
            if (!closed) events.onDrained()
        }
        override fun onStateChange() { main.post { if (!closed) channelState() } }
        override fun onMessage(b: DataChannel.Buffer?) {
            if (b == null || closed) return
            if (!b.binary) {
                // Nothing sends text on this channel, so if it arrives
                // the channel is not speaking our protocol. Surface it.
                main.post { if (!closed) events.onChannelGone("text_message") }
                return
            }
            val data = b.data ?: return
            // Copy the remaining bytes into a fresh array, so the listener holds data independent
            // of the channel's buffer.
            val bytes = ByteArray(data.remaining())
            data.get(bytes)
            // Delivered synchronously on the callback thread, unlike the state events, which are
            // posted.
            events.onMessage(bytes)
        }
    }

    private val observer = object : PeerConnection.Observer {
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {
            if (s != null) main.post { if (!closed) events.onIceState(s) }
        }
        override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) {
            if (event == null) return
            // Candidate SDP lines are reduced to type names by CallLog.candidateType; a missing
            // side passes an empty string.
            val local = CallLog.candidateType(event.local?.sdp ?: "")
            val remote = CallLog.candidateType(event.remote?.sdp ?: "")
            main.post { if (!closed) events.onSelectedPair(local, remote) }
        }
        override fun onIceCandidate(c: IceCandidate?) {
            // Local candidates go out serialized by CallMedia.candidateJson, ready for the ring
            // message.
            if (c != null) main.post { if (!closed) events.onLocalIce(CallMedia.candidateJson(c)) }
        }
        override fun onDataChannel(d: DataChannel?) {
            // The closed check lives inside adopt, so a channel that arrives late is still logged
            // and left alone.
            if (d != null) main.post { adopt(d) }
        }
        override fun onAddStream(s: MediaStream?) {}
        override fun onIceCandidatesRemoved(cs: Array<out IceCandidate>?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
        override fun onRemoveStream(s: MediaStream?) {}
        override fun onRenegotiationNeeded() {}
        override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
    }

    /**
     * Global init, then an audio device module, then the factory. If factory creation throws, the
     * module is released and the original exception is rethrown.
     */
    private val factory: PeerConnectionFactory = run {
        RtcShared.initOnce(app)
        val adm = JavaAudioDeviceModule.builder(app).createAudioDeviceModule()
        val f: PeerConnectionFactory = try {
            PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .createPeerConnectionFactory()
        } catch (e: Throwable) {
            try {
                adm.release()
            } catch (e1: Throwable) {
                Log.w(TAG, "adm.release: $e1")
            }
            throw e
        }
        // Released on the success path as well; this object keeps no reference to the module.
        adm.release()
        f
    }

    private val pc = run {
        val cfg = PeerConnection.RTCConfiguration(iceServers)
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        // A throwing constructor leaves no object that close() could be called on, so the factory
        // is disposed here before throwing.
        factory.createPeerConnection(cfg, observer) ?: run {
            factory.dispose()
            throw IllegalStateException("createPeerConnection returned null")
        }
    }

    /**
     * Only the sender creates the channel. The receiver waits for onDataChannel, which leads to
     * adopt.
     */
    init {
        if (sender) {
            // The sender opens the channel, ordered: a file has to
            // arrive whole and in order.
            val init = DataChannel.Init()
            init.ordered = true
            // On failure, everything built so far is disposed for the same reason as above.
            val c = pc.createDataChannel(LABEL, init) ?: run {
                pc.dispose()
                factory.dispose()
                throw IllegalStateException("createDataChannel returned null")
            }
            // The observer is registered before the channel is published under the lock, where
            // send can see it.
            c.registerObserver(channelObserver)
            synchronized(lock) { channel = c }
        }
        Log.i(TAG, "media ready ice_servers=${iceServers.size} sender=$sender")
    }

    /**
     * Runs on main. The receiver accepts exactly one channel, and only one labelled LABEL; a
     * channel reaching the sender, a second channel or any other label is closed, disposed and
     * reported as wrong_channel.
     */
    private fun adopt(d: DataChannel) {
        if (closed) {
            // The negotiation that produced this channel is already gone.
            Log.w(TAG, "a channel came after close -- left alone")
            return
        }
        // If label() throws, the empty string never equals LABEL, so the channel is refused.
        val label = try { d.label() } catch (_: Exception) { "" }
        if (sender || channel != null || label != LABEL) {
            // Refuse explicitly rather than leave a stray channel resident.
            Log.w(TAG, "channel refused label=${label.take(32)} sender=$sender have=${channel != null}")
            try {
                d.close()
                d.dispose()
            } catch (e: Exception) {
                Log.w(TAG, "refused channel close: $e")
            }
            events.onChannelGone("wrong_channel")
            return
        }
        d.registerObserver(channelObserver)
        synchronized(lock) { channel = d }
        // The channel may already be OPEN by the time it is adopted, so its state is checked now
        // instead of waiting for onStateChange.
        channelState()
    }

    /**
     * Maps OPEN to a single onChannelOpen and CLOSING or CLOSED to onChannelGone("closed");
     * CONNECTING is ignored.
     */
    private fun channelState() {
        val c = channel ?: return
        when (c.state()) {
            DataChannel.State.OPEN -> {
                if (!opened) {
                    opened = true
                    events.onChannelOpen()
                }
            }
            DataChannel.State.CLOSING, DataChannel.State.CLOSED ->
                events.onChannelGone("closed")
            else -> {}
        }
    }

    /**
     * Bytes queued in the data channel's send buffer, or -1 when there
     * is no open channel.
     */
    fun buffered(): Long = synchronized(lock) {
        // After close this returns -1, the same as when there is no channel.
        if (closed) return -1L
        channel?.bufferedAmount() ?: -1L
    }

    /**
     * Returns false when closed or when no channel exists yet, and otherwise whatever
     * DataChannel.send returns.
     */
    fun send(bytes: ByteBuffer): Boolean = synchronized(lock) {
        // Under the same lock close() takes: the pump checks readiness
        // and then sends, and close() frees the channel between the two.
        if (closed) return false
        val c = channel ?: return false
        // Flagged binary, because the receiving side treats any text message as a foreign
        // protocol.
        c.send(DataChannel.Buffer(bytes, true))
    }

    // -- SDP plumbing -------------------------------------------------

    /**
     * SdpObserver callbacks arrive on an internal thread; failures are
     * reported through [Events.onMediaError] on the main thread.
     */
    private fun fail(what: String, e: String?) {
        // Message is "what: e"; a null reason shows up as "what: null".
        main.post { if (!closed) events.onMediaError("$what: $e") }
    }

    /**
     * Create, then post to main, then setLocalDescription, then on success post again and hand the
     * SDP text to then. Every hop rechecks closed. For "offer", a failure to set the local
     * description is reported as "offer.setLocal".
     */
    private fun created(what: String, then: (String) -> Unit) = object : SdpObserver {
        override fun onCreateSuccess(sd: SessionDescription?) {
            if (sd == null) { fail(what, "no description"); return }
            main.post {
                if (closed) return@post
                pc.setLocalDescription(
                    whenSet("$what.setLocal") { main.post { if (!closed) then(sd.description) } },
                    sd)
            }
        }
        override fun onCreateFailure(e: String?) { fail(what, e) }
        override fun onSetSuccess() {}
        override fun onSetFailure(e: String?) { fail(what, e) }
    }

    /**
     * then runs on the WebRTC thread, so every caller posts to main inside it.
     */
    private fun whenSet(what: String, then: () -> Unit) = object : SdpObserver {
        override fun onSetSuccess() { then() }
        override fun onCreateSuccess(sd: SessionDescription?) {}
        override fun onCreateFailure(e: String?) { fail(what, e) }
        override fun onSetFailure(e: String?) { fail(what, e) }
    }

    /**
     * Offerer side; then receives the local offer SDP once it is set locally.
     */
    fun offer(then: (String) -> Unit) {
        if (closed) return
        pc.createOffer(created("offer", then), MediaConstraints())
    }

    /**
     * Candidates are flushed right after the remote offer is set and before the answer is created.
     * Any that arrive later go straight to pc.
     */
    fun answer(remoteOffer: String, then: (String) -> Unit) {
        if (closed) return
        pc.setRemoteDescription(
            whenSet("remoteOffer") {
                main.post {
                    if (closed) return@post
                    remoteSet = true
                    flushRemote()
                    pc.createAnswer(created("answer", then), MediaConstraints())
                }
            },
            SessionDescription(SessionDescription.Type.OFFER, remoteOffer))
    }

    /**
     * The offerer's last step; it also releases the candidates held so far.
     */
    fun remoteAnswer(sdp: String) {
        if (closed) return
        pc.setRemoteDescription(
            whenSet("remoteAnswer") { main.post { if (!closed) { remoteSet = true; flushRemote() } } },
            SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    fun restartIce() {
        if (closed) return
        pc.restartIce()
    }

    /**
     * Set only on main, after a remote description succeeds; until then addRemoteIce queues
     * candidates.
     */
    private var remoteSet = false
    private val pendingRemote = ArrayList<IceCandidate>()

    /**
     * A missing sdpMid becomes an empty string and a missing index becomes 0; a blank candidate
     * string is dropped.
     */
    fun addRemoteIce(o: JSONObject) {
        if (closed) return
        val sdp = o.optString("candidate", "")
        if (sdp.isBlank()) return
        val cand = IceCandidate(
            o.optString("sdpMid", ""),
            o.optInt("sdpMLineIndex", 0),
            sdp
        )
        if (remoteSet) pc.addIceCandidate(cand)
        else {
            // Hold until the remote description is set; keep the newest 50.
            if (pendingRemote.size >= 50) pendingRemote.removeAt(0)
            pendingRemote.add(cand)
        }
    }

    /**
     * Adds the held candidates in arrival order, then empties the list.
     */
    private fun flushRemote() {
        for (c in pendingRemote) pc.addIceCandidate(c)
        pendingRemote.clear()
    }

    fun close() {
        // Only the first call does anything. Setting closed first turns every callback already
        // posted into a no-op.
        if (closed) return
        closed = true
        pendingRemote.clear()
        // Nobody listens past here. Detach before anything is torn
        // down, so no callback that survives into teardown reaches
        // the events.
        val c = synchronized(lock) {
            val prev = channel
            channel = null
            prev
        }
        if (c != null) {
            try { c.unregisterObserver() } catch (e: Throwable) { Log.w(TAG, "channel observer: $e") }
        }
        try { c?.close() } catch (e: Throwable) { Log.w(TAG, "channel close: $e") }
        try { c?.dispose() } catch (e: Throwable) { Log.w(TAG, "channel dispose: $e") }
        // Teardown goes channel, then connection, then factory, which created the connection. Each
        // step is caught on its own, so one failure does not skip the rest.
        try { pc.dispose() } catch (e: Throwable) { Log.w(TAG, "pc.dispose: $e") }
        try { factory.dispose() } catch (e: Throwable) { Log.w(TAG, "factory.dispose: $e") }
        Log.i(TAG, "media closed")
    }

    companion object {
        private const val TAG = "WikTransmit"
        /**
         * Both peers must use this label; the receiver refuses any other.
         */
        private const val LABEL = "wik-transmit"
    }
}
