/*
 * Runs one On-Air session per process. join claims audio focus, then connect fetches a token from
 * the folder's air endpoint and opens a LiveKit room with auto-subscribe off. From then on, room
 * events, audio focus changes and the server's live state keep the microphone, the speaker mute
 * and a single camera or screen share in step. All work runs on the main thread through a
 * main-dispatcher scope and a main Handler; network calls hop to IO and re-check `ended` and the
 * folder id on return. A share is asked of the server first, then the room is rejoined and the
 * share starts after the new join. leave resets everything and reports onAirEnded.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livekit.org.webrtc.ScreenCapturerAndroid
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoSink
import org.json.JSONObject

/**
 * On-Air: the live audio of the open folder (and at most one shared camera or screen) over a
 * LiveKit room. One instance per process; the token comes from the folder's air endpoint, the
 * microphone follows the room permission and the server's speaker list.
 */
class WikAir private constructor(internal val appCtx: Context) {

    /**
     * Listeners are called through each(), which iterates a copy and catches exceptions, so one
     * throwing listener does not stop the others. onAirNotice has an empty default, so only views
     * that show notices need to override it.
     */
    interface Callback {
        fun onAirJoined(asSpeaker: Boolean)
        fun onAirEnded(why: String)
        /** Active speakers changed: account -> 0..1 level. */
        fun onAirLevels(levels: Map<String, Float>)
        /** Something changed; the view re-reads [people]. */
        fun onAirPeople()
        /** A short notice code; the view resolves the text. */
        fun onAirNotice(code: String) {}
    }

    // ─── truth ───────────────────────────────────────────────────────────

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Insertion-ordered and free of duplicates: adding the same callback twice registers it once,
     * and callbacks run in the order they were added.
     */
    private val listeners = LinkedHashSet<Callback>()

    /**
     * Cleared on leave. join compares it to spot a repeat join, and coroutines compare their
     * captured copy with it to drop results from an earlier session.
     */
    var folderId = ""
        private set
    var roomKey = ""
        private set
    var origin = ""
        private set
    var registryId = ""
        private set
    var label = ""
        private set
    var me = ""
        private set
    /**
     * The media room name from the token response; empty until the room has joined.
     */
    var mediaRoom = ""
        private set
    /**
     * Needs the token's can_publish, plus a place on the server's speaker list (connect) or the
     * room permission for the microphone (promote). The microphone can only be turned on while
     * this is true.
     */
    var speaker = false
        private set

    /** My microphone is publishing. */
    var micOn: Boolean = false
        /**
         * Set after the SDK call returns in setMic. It stays false while the speaker is held, even
         * when the microphone was asked on.
         */
        internal set

    /** Coarse connection state for the view. */
    var conn: String = ""
        /**
         * One of the CONN_ constants, or empty after leave.
         */
        private set

    // Keeps the screen awake while a share is up or pending.
    private val shareLock = ScreenAwake.Timed(10, "wik:air_share", 10800000L)
    /**
     * Reads the fields when it runs, not when it was posted, so several quick changes apply one
     * lock update with the final values.
     */
    private val shareAwakeRun = Runnable {
        val on = !ended && (sharing.isNotEmpty() || pendingShare.isNotEmpty())
        shareLock.set(appCtx, on, "share=" + sharing.ifEmpty { "pending " + pendingShare.ifEmpty { "none" } })
    }

    /**
     * Removing before posting keeps at most one run queued. The sharing and pendingShare setters
     * and leave all call this.
     */
    private fun shareAwakeSoon() {
        main.removeCallbacks(shareAwakeRun)
        main.post(shareAwakeRun)
    }

    /** The kind I share ("camera"|"screen"), "" otherwise. */
    var sharing: String = ""
        /**
         * Every assignment, even of the same value, schedules a wake-lock update.
         */
        internal set(v) { field = v; shareAwakeSoon() }

    /**
     * Assumed front at each share start; switchCamera corrects it by reading the track back.
     */
    var cameraFront = true
        private set

    /** Bumps on every new media room. */
    var roomSerial = 0
        private set
    /**
     * Incremented on each new join; onServiceGone compares against it, so a service stop from an
     * earlier session is ignored.
     */
    var sessionSerial = 0
        private set
    /**
     * join keeps the passed state only when its folderId matches; adopt replaces it.
     */
    var lastState: WsMessage.LiveState? = null
        private set

    /** A share asked for, started once the next room has joined. */
    internal var pendingShare: String = ""
        set(v) { field = v; shareAwakeSoon() }

    /** Why my broadcast is muted: the person's own switch, or a focus loss holding the speaker. */
    var listenMuted = false  // my switch
        private set
    var held = false         // the speaker taken by something else
        private set
    private var micWanted = false    // mic-on to restore once the next room joins
    /**
     * True while a focus loss, not the person, muted the room's sound. onFocus's GAIN and
     * setListening read it to know which mute to undo.
     */
    private var mutedByFocus = false

    val active: Boolean get() = !ended
    /**
     * True when the sound is off for either reason; part of the notification key in changed().
     */
    val silent: Boolean get() = listenMuted || held

    fun addListener(cb: Callback) { listeners.add(cb) }

    fun removeListener(cb: Callback) { listeners.remove(cb) }

    // ─── lifecycle ───────────────────────────────────────────────────────

    fun join(origin: String, roomKey: String, folderId: String, registryId: String, label: String, me: String,
             state: WsMessage.LiveState?) {
        // Joining the folder already open only refreshes a non-blank label and keeps the session.
        // A different folder leaves the current one first.
        if (ended.not() && this.folderId == folderId) { if (label.isNotBlank()) this.label = label; return }
        if (ended.not()) leave("switch_folder")
        ended = false
        sessionSerial++
        this.origin = origin; this.roomKey = roomKey; this.folderId = folderId; this.registryId = registryId
        this.label = label; this.me = me
        lastState = state?.takeIf { it.folderId == folderId }
        speaker = false; micOn = false; micWanted = false; mediaRoom = ""
        listenMuted = false; held = false; arrivedAt.clear()
        sharing = ""; pendingShare = ""; pendingProjection = null
        // attempts back at zero makes connect report CONN_CONNECTING rather than retrying.
        cameraFront = true; attempts = 0; conn = CONN_CONNECTING
        Log.i(TAG, "join ${roomKey.take(8)}/${folderId.take(8)}")
        // Focus is claimed before anything connects. A refusal calls leave with ended already
        // false, so the fresh state is fully torn down.
        if (!claimSpeaker()) {
            Log.i(TAG, "audio claim refused")
            leave("focus_refused")
            return
        }
        WikAirService.start(appCtx)
        connect()
    }

    /**
     * The focus callback routes every change to onFocus; claimedAt only feeds the elapsed time
     * logged there.
     */
    private fun claimSpeaker(): Boolean {
        val ok = WikAudio.claim(appCtx, this, "air", 1, WikAudio.attributes(1)) { change -> onFocus(change) }
        if (ok) {
            claimedAt = SystemClock.elapsedRealtime()
            Log.i(TAG, "audio claim ok")
        }
        return ok
    }

    /** Re-fetch the token and reconnect, keeping the wanted microphone and a camera share. */
    fun rejoin(why: String) {
        if (ended) return
        Log.i(TAG, "rejoin why=$why")
        // Order matters: keepAcrossRoom reads micOn and sharing, and may unpublish the screen,
        // before dropRoom disconnects the old room. connect then builds a new room that restores
        // them.
        keepAcrossRoom(why)
        dropRoom()
        connect()
    }

    /**
     * A camera share becomes pending and restarts after the next join; a screen share ends because
     * its consent Intent is single-use. Example: micOn true and sharing "camera" give micWanted
     * true and pendingShare "camera", then sharing and micOn are cleared.
     */
    private fun keepAcrossRoom(why: String) {
        micWanted = micWanted || micOn
        if (sharing == "camera" && pendingShare.isEmpty()) pendingShare = sharing // re-started after the join
        else if (sharing == "screen" && pendingShare.isEmpty()) {
            // The projection consent cannot be reused: the screen share ends.
            Log.i(TAG, "share stop why=$why (a screen's consent is single-use)")
            // Uses the room still open, so the screen track is unpublished before dropRoom
            // disconnects it.
            releaseScreen(room)
            tellServerStop(why, thenRejoin = false)
        }
        sharing = ""; micOn = false
    }

    /** A grant became a speaker only once the room permission allows the microphone. */
    private fun promote(why: String) {
        val r = room ?: return
        val perms = r.localParticipant.permissions
        // The server list and the room permission can arrive in either order. When the permission
        // lands after the grant, ParticipantPermissionsChanged calls this again.
        if (perms != null && allows(perms, "MICROPHONE")) {
            speaker = true
            Log.i(TAG, "a speaker now why=$why")
            WikAirService.retype(appCtx)
        } else Log.i(TAG, "grant seen ($why) -- waiting for the server's permission")
    }

    /**
     * Turns the microphone off through setMic while speaker is still true. Then it clears both
     * speaker and the wish to restore the microphone after a rejoin.
     */
    fun demote() {
        if (ended) return
        if (micOn) setMic(false)
        speaker = false; micWanted = false
        changed()
    }

    /** Publish or silence the microphone; refused while a call is on. */
    fun setMic(on: Boolean): Boolean {
        val r = room ?: return false
        // Turning the microphone off is allowed for a listener; only turning it on needs speaker.
        if (ended || (on && !speaker)) return false
        if (on && WikCall.snapshot().state != WikCall.State.IDLE) {
            Log.i(TAG, "mic on refused: a call is on"); notice(NOTICE_IN_CALL); return false
        }
        // Returns true once the request is launched, before the SDK call completes. A failed call
        // only logs and leaves micOn unchanged.
        scope.launch {
            try { r.localParticipant.setMicrophoneEnabled(on) }
            catch (e: Exception) { Log.w(TAG, "setMicrophoneEnabled: $e"); return@launch }
            // Recomputed after the await, so a focus hold or a demotion during the call keeps
            // micOn false even for an on request.
            micOn = on && !held && speaker
            Log.i(TAG, "mic ${if (on) "on" else "off"}")
            WikAirService.retype(appCtx)
            changed()
        }
        return true
    }

    /** People in the room right now: account -> the microphone is publishing. */
    fun people(): Map<String, Boolean> {
        // Empty without a room, and blank accounts are skipped. Several participants with one
        // account merge into one entry, true when any of them publishes. Example: remotes alice.a
        // with a muted mic and alice.b with a live mic give alice -> true.
        val r = room ?: return emptyMap()
        val map = LinkedHashMap<String, Boolean>()
        val mine = accountOf(r.localParticipant)
        if (mine.isNotBlank()) map[mine] = micLive(r.localParticipant)
        for (p in r.remoteParticipants.values) {
            val acct = accountOf(p)
            if (acct.isNotBlank()) map[acct] = (map[acct] ?: false) || micLive(p)
        }
        return map
    }

    /** Arrival time (`joinedAt`, the earliest seen wins) per account; Long.MAX_VALUE when unknown. */
    fun arrivals(): Map<String, Long> {
        // arrivedAt lives for the whole session, across rooms, so an account keeps its earliest
        // joinedAt even after a rejoin; a null or zero joinedAt never overwrites it. Example:
        // joinedAt seen as 500 then 300 keeps 300. An account never seen with a time maps to
        // Long.MAX_VALUE.
        val r = room ?: return emptyMap()
        val all = ArrayList<Participant>(r.remoteParticipants.size + 1); all.add(r.localParticipant); all.addAll(r.remoteParticipants.values)
        val map = HashMap<String, Long>()
        for (p in all) {
            val acct = accountOf(p)
            if (acct.isBlank()) continue
            p.joinedAt?.takeIf { it > 0 }?.let { j -> if (j < (arrivedAt[acct] ?: Long.MAX_VALUE)) arrivedAt[acct] = j }
            map[acct] = arrivedAt[acct] ?: Long.MAX_VALUE
        }
        return map
    }

    /** The listener's own mute; un-muting also takes the speaker back when something held it. */
    fun setListening(muted: Boolean): Boolean {
        if (ended) return false
        // Un-muting while held first re-claims focus. If that fails, nothing changes and the
        // person gets a notice.
        if (!muted && held) {
            if (!claimSpeaker()) {
                Log.i(TAG, "the speaker is still held by something else")
                notice(NOTICE_SPEAKER_BUSY)
                return false
            }
            held = false; mutedByFocus = false
            Log.i(TAG, "the speaker is given back on the person's ask")
            // The sound comes back here only if the listener's own switch is not also muted.
            if (!listenMuted) room?.let { speakerMute(it, false, "the speaker asked for again") }
        }
        if (listenMuted != muted) {
            listenMuted = muted
            Log.i(TAG, if (muted) "listener muted the broadcast" else "listener un-muted the broadcast")
            val r = room
            // While a focus mute is in force, the switch is only recorded and the sound stays
            // muted. GAIN later restores it according to listenMuted.
            if (r != null && !mutedByFocus) speakerMute(r, muted, "the listener's switch")
        }
        changed()
        return true
    }

    private fun micLive(p: Participant): Boolean {
        // No microphone publication counts as not live.
        val pub = p.getTrackPublication(Track.Source.MICROPHONE) ?: return false
        return !pub.muted
    }

    /**
     * Includes me; zero without a room.
     */
    fun count(): Int = room?.let { it.remoteParticipants.size + 1 } ?: 0

    /** Adopt the server's state for the open folder: not live ends the session, the speaker
     *  list grants or takes the microphone, a video stop ends my share. */
    fun adopt(m: WsMessage.LiveState, why: String = m.why) {
        if (ended) return
        if (m.folderId != folderId) return
        // A not-live state ends the session; a blank reason becomes "stale".
        if (!m.live) { leave(why.ifBlank { "stale" }); return }
        val imSpeaker = me.isNotBlank() && m.speakers.any { sp -> sp.account == me }
        val prev = lastState
        lastState = m
        // The video-allowed notice fires only on a change from the previous state, so the first
        // state seen (prev null) never triggers it.
        if (me.isNotBlank() && m.videoAllowed.contains(me) && prev != null && !prev.videoAllowed.contains(me)) {
            Log.i(TAG, "video allowed for me")
            notice(NOTICE_VIDEO_ALLOWED)
        }
        val videoStop = m.why == "video_off" || m.why == "video_disallow"
        // A server video stop ends my share, or the pending one, unless the state still names me
        // as the video holder.
        if ((sharing.isNotEmpty() || pendingShare.isNotEmpty()) && videoStop && m.video?.account != me) {
            stopShare("server_${m.why}", tell = false)
        }
        // promote may still wait for the room permission, so speaker can stay false right after a
        // grant.
        if (imSpeaker && !speaker) promote("grant")
        else if (!imSpeaker && speaker) demote()
        changed()
    }

    /** Ask the server for the current state. One in flight at a time. */
    private fun fetchState(why: String) {
        if (ended) return
        // One fetch at a time: a call while one is active is dropped, not queued.
        if (fetching?.isActive == true) return
        // Captured before launching, so a later join cannot redirect this request; the folder
        // check afterwards drops an answer for a folder no longer open.
        val o = origin; val key = roomKey; val fid = folderId
        fetching = scope.launch {
            val m = withContext(Dispatchers.IO) {
                try { WikApi.call(appCtx, o, "GET", airPath(key, fid), null) }
                catch (e: Exception) { Log.w(TAG, "state fetch why=$why: $e"); null }
            } ?: return@launch
            if (ended || folderId != fid) return@launch
            Log.i(TAG, "state backstop why=$why")
            // A blank reason means a not-live answer leaves with "stale".
            adopt(liveStateOf(m), "")
        }
    }

    fun videoAllowed(account: String): Boolean =
        lastState?.videoAllowed?.contains(account) == true

    /**
     * Prefers whoever actually publishes in the room, and falls back to the holder named in the
     * server's state.
     */
    fun videoHolder(): String =
        sharer().ifBlank { lastState?.video?.account.orEmpty() }

    /** The sharer's account, read from the room. */
    fun sharer(): String {
        val r = room ?: return ""
        if (sharing.isNotEmpty()) return accountOf(r.localParticipant)
        return sharePub(r)?.first?.let { accountOf(it) } ?: ""
    }

    /** Is a remote share actually published right now? */
    fun shareLive(): Boolean = room?.let { sharePub(it) } != null

    /** The remote publication that is the share: camera or screen. */
    private fun sharePub(r: Room): Pair<RemoteParticipant, RemoteTrackPublication>? {
        // Returns the first remote video publication from a camera or a screen, in map iteration
        // order; my own publications are never considered.
        for (p in r.remoteParticipants.values) {
            for (pub in p.trackPublications.values) {
                val rp = pub as? RemoteTrackPublication ?: continue
                if (rp.kind == Track.Kind.VIDEO && (rp.source == Track.Source.CAMERA || rp.source == Track.Source.SCREEN_SHARE)) return p to rp
            }
        }
        return null
    }

    /** Initialise the renderer on the current room; the serial tells rooms apart, -1 without a room. */
    fun initRenderer(v: SurfaceViewRenderer): Int {
        // Without a room the renderer is left uninitialised and -1 is returned.
        val r = room ?: return -1
        r.initVideoRenderer(v)
        return roomSerial
    }

    private var viewer: VideoSink? = null
    /** Play the current share on this sink (null stops watching). */
    fun watch(sink: VideoSink?) { viewer = sink; rewatch() }

    /** Keep the viewer attached to the live remote share track and subscribed to it only. */
    private fun rewatch() {
        // Only looks for a share when a viewer is set; without a viewer the renderer is detached
        // and the publication unsubscribed.
        val r = room
        val pair = if (r != null && viewer != null) sharePub(r) else null
        val pub = pair?.second
        val vt = pub?.track as? VideoTrack
        // Compared by identity: the renderer moves only when the track or sink object changes, so
        // the frequent event-driven calls usually do nothing.
        if (vt !== watchedTrack || attachedSink !== viewer) {
            val old = watchedTrack; val oldSink = attachedSink
            if (old != null && oldSink != null) { try { old.removeRenderer(oldSink) } catch (e: Exception) { Log.w(TAG, "removeRenderer: $e") } }
            watchedTrack = null; attachedSink = null
            val sink = viewer
            if (vt != null && sink != null) {
                try { vt.addRenderer(sink); watchedTrack = vt; attachedSink = sink }
                catch (e: Exception) { Log.w(TAG, "addRenderer: $e") }
            }
        }
        // With auto-subscribe off, only the watched share's video is subscribed. The previous
        // publication is unsubscribed before the new one is subscribed.
        if (pub !== watched) {
            watched?.let { try { it.setSubscribed(false) } catch (e: Exception) { Log.w(TAG, "unsubscribe video: $e") } }
            watched = pub
            pub?.let { try { it.setSubscribed(true) } catch (e: Exception) { Log.w(TAG, "subscribe video: $e") } }
            Log.i(TAG, if (pair != null) "watching ${accountOf(pair.first).take(8)}" else "not watching")
        }
    }
    private var watchedTrack: VideoTrack? = null
    private var attachedSink: VideoSink? = null
    private var watched: RemoteTrackPublication? = null

    /** Ask the server for a share; on its yes the room is rejoined and the share starts after the join. */
    fun startShare(kind: String, projection: Intent?) {
        // Without a room, or after leave, the person gets a not-joined notice.
        if (ended || room == null) { notice(NOTICE_NOT_JOINED); return }
        if (WikCall.snapshot().state != WikCall.State.IDLE) { notice(NOTICE_IN_CALL); return }
        // A screen share needs the projection consent Intent; without it the call returns without
        // a notice.
        if (kind == "screen" && projection == null) return
        val o = origin; val key = roomKey; val fid = folderId
        Log.i(TAG, "share $kind asked")
        scope.launch {
            // An empty string means the server said yes. An ApiError's error code becomes the
            // notice, and any other failure becomes NOTICE_SHARE_FAILED.
            val e = withContext(Dispatchers.IO) {
                try { WikApi.call(appCtx, o, "POST", airPath(key, fid) + "/video", JSONObject().put("kind", kind)); "" }
                catch (err: ApiError) { err.error }
                catch (err: Exception) { NOTICE_SHARE_FAILED }
            }
            // Dropped if the session ended or the folder changed while the request was out.
            if (ended || folderId != fid) return@launch
            if (e.isNotEmpty()) {
                Log.w(TAG, "share $kind refused error=$e")
                notice(e); return@launch
            }
            // The share itself starts in applyPendingShare once rejoin's new room has joined. A
            // running screen share is released now, since its consent cannot carry over.
            pendingShare = kind
            pendingProjection = projection
            if (sharing == "screen") releaseScreen(room)
            // With sharing cleared, keepAcrossRoom sees no current share and leaves pendingShare
            // as set here.
            sharing = ""
            rejoin("video_$kind")
        }
    }

    /** Start the share that waited for this room. */
    private fun applyPendingShare(r: Room) {
        val kind = pendingShare
        if (kind.isEmpty()) return
        val data = pendingProjection
        // Cleared before starting, so each request is tried at most once.
        pendingShare = ""
        pendingProjection = null
        // A call that began during the rejoin wins: the share is dropped and the server told,
        // without a rejoin.
        if (WikCall.snapshot().state != WikCall.State.IDLE) {
            Log.i(TAG, "share $kind dropped: a call is on")
            tellServerStop("call", thenRejoin = false)
            return
        }
        // sharing is set before capture starts, so the view and notification show the share while
        // the track comes up.
        sharing = kind
        cameraFront = true
        WikAirService.retype(appCtx)
        scope.launch {
            try {
                if (kind == "screen") startScreen(r, data ?: throw IllegalStateException("no projection consent"))
                else r.localParticipant.setCameraEnabled(true)
                Log.i(TAG, "share $kind live")
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope is not reported as a failed
                // capture.
                throw e
            } catch (e: Exception) {
                // A failed capture fails loudly: the share ends here and at the server.
                Log.e(TAG, "share track: $e")
                // On failure everything is undone: local state, screen resources, the server's
                // share and the notification type.
                sharing = ""
                releaseScreen(r)
                WikAirService.retype(appCtx)
                tellServerStop("capture_failed", thenRejoin = false)
                notice(NOTICE_SHARE_FAILED)
                changed()
            }
        }
    }

    fun onServiceGone(serial: Int) {
        // Only the service of the current session can end it.
        if (ended || serial != sessionSerial) return
        leave("service_gone")
    }

    /** Publish the screen. The service takes the mediaProjection type first. */
    internal suspend fun startScreen(r: Room, data: Intent) {
        // The foreground service must hold the mediaProjection type before capture. Otherwise this
        // throws into applyPendingShare's failure path.
        if (!WikAirService.holdProjection(appCtx)) throw IllegalStateException("the On-Air service could not take the mediaProjection type")
        val participant = r.localParticipant
        val track = participant.createScreencastTrack(
            name = "screen", mediaProjectionPermissionResultData = data,
            options = participant.screenShareTrackCaptureDefaults,
            onStop = { Log.i(TAG, "the SDK saw the projection stop") },
        )
        // Stored before capture starts, so releaseScreen can stop and dispose it even when a later
        // step throws.
        screenTrack = track
        track.startCapture()
        // The projection is watched before publishing, so a system stop during the publish still
        // ends the share.
        watchProjection(track)
        participant.publishVideoTrack(track, VideoTrackPublishOptions(
            "screen", participant.screenShareTrackPublishDefaults, Track.Source.SCREEN_SHARE, "screen",
        ))
    }

    /** The system's stop of the projection ends the share; hidden content pauses it. */
    private fun watchProjection(track: LocalVideoTrack) {
        // The MediaProjection is only reachable when the capturer is a ScreenCapturerAndroid;
        // otherwise nothing is watched.
        val proj = (track.capturer as? ScreenCapturerAndroid)?.mediaProjection
        if (proj == null) { Log.w(TAG, "no MediaProjection to watch -- the system's stop still ends the capture"); return }
        val cb = object : MediaProjection.Callback() {
            // Both callbacks are re-posted to main so share state only changes on the main thread.
            override fun onStop() { main.post { stopShare("projection_stopped") } }
            override fun onCapturedContentVisibilityChanged(isVisible: Boolean) { main.post { screenVisible(isVisible) } }
        }
        proj.registerCallback(cb, main)
        projection = proj; projectionCb = cb
    }

    /** Mute the screen share while its content is hidden, unmute when it shows again. */
    private fun screenVisible(visible: Boolean) {
        val r = room ?: return
        if (sharing != "screen") return
        val pub = r.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE) ?: return
        // Marks the mute as my own. TrackMuted also recognises it by comparing the track with
        // screenTrack and does not treat it as a stop.
        pausedByMe = !visible
        try {
            pub.muted = !visible
            Log.i(TAG, if (visible) "screen content visible -- the share resumes" else "screen content hidden -- the share is paused")
        } catch (e: Exception) { pausedByMe = false; Log.w(TAG, "share pause: $e") }
        changed()
    }

    /** Tear the screen capture down: the projection callback first, then the track, disposed once. */
    private fun releaseScreen(r: Room?) {
        pausedByMe = false
        val proj = projection; val cb = projectionCb
        // The fields are cleared before the calls, so a second release finds nothing and the
        // callback is unregistered and the track disposed once.
        projection = null; projectionCb = null
        if (proj != null && cb != null) { try { proj.unregisterCallback(cb) } catch (e: Exception) { Log.w(TAG, "projection callback: $e") } }
        val track = screenTrack ?: return
        screenTrack = null
        try { track.stopCapture() } catch (e: Exception) { Log.w(TAG, "screen stopCapture: $e") }
        // With a room the track is unpublished from it; without one it is only stopped. It is
        // disposed in both cases.
        if (r != null) try { r.localParticipant.unpublishTrack(track, true) } catch (e: Exception) { Log.w(TAG, "screen unpublish: $e") }
        else try { track.stop() } catch (e: Exception) { Log.w(TAG, "screen stop: $e") }
        try { track.dispose() } catch (e: Exception) { Log.w(TAG, "screen dispose: $e") }
    }

    /** Is the remote share muted (paused)? */
    fun sharePaused(): Boolean = room?.let { sharePub(it)?.second?.muted } == true

    /** Stop my share (or the pending one). [tell]: false when the stop came from the server. */
    fun stopShare(why: String, tell: Boolean = true) {
        val was = sharing
        val wasPending = pendingShare
        // Nothing current or pending means a no-op, so repeated stops from several events do
        // nothing more.
        if (was.isEmpty() && wasPending.isEmpty()) return
        sharing = ""; pendingShare = ""; pendingProjection = null
        Log.i(TAG, "share stop why=$why was=${was.ifEmpty { "pending $wasPending" }}")
        val r = room
        // Always runs the screen release, which finds nothing for a camera share.
        releaseScreen(r)
        if (r != null && was == "camera") scope.launch {
            try { r.localParticipant.setCameraEnabled(false) } catch (e: Exception) { Log.w(TAG, "camera stop: $e") }
        }
        // Only a stop of my own tells the server. That path then rejoins once the request returns,
        // whether it succeeded or not.
        if (tell) tellServerStop(why, thenRejoin = true)
        WikAirService.retype(appCtx)
        changed()
    }

    /** Tell the server my share ended; optionally rejoin afterwards. */
    internal fun tellServerStop(why: String, thenRejoin: Boolean) {
        val o = origin; val fid = folderId; val key = roomKey
        // Skipped when no folder is open, as after leave has cleared folderId.
        if (o.isBlank() || fid.isBlank()) return
        scope.launch {
            withContext(Dispatchers.IO) {
                val wirePath = airPath(key, fid) + "/stop"
                // A refusal or network error is only logged; the local share is already gone.
                try { WikApi.call(appCtx, o, "POST", wirePath, JSONObject("""{"why":"user"}""")) }
                catch (e: Exception) { Log.w(TAG, "share scope stop refused: $e") }
            }
            // Rejoins only if the session is still running when the request returns.
            if (thenRejoin && !ended) rejoin("video_stop:$why")
        }
    }

    /** Flip front/back; the position is read back from the track after a moment. */
    fun switchCamera() {
        val r = room ?: return
        if (sharing != "camera") return
        val track = (r.localParticipant.getTrackPublication(Track.Source.CAMERA))?.track as? LocalVideoTrack ?: return
        // The wanted side is the opposite of the one currently recorded.
        val want = if (cameraFront) CameraPosition.BACK else CameraPosition.FRONT
        try { track.switchCamera(position = want) } catch (e: Exception) { Log.w(TAG, "switch camera: $e"); return }
        // The position is read back after CAMERA_SWITCH_READ_MS, and only if the same room and the
        // same camera track are still current.
        main.postDelayed({
            if (room !== r || sharing != "camera") return@postDelayed
            val cur = (r.localParticipant.getTrackPublication(Track.Source.CAMERA))?.track
            if (cur !== track) return@postDelayed
            val front = track.options.position != CameraPosition.BACK
            cameraFront = front
            Log.i(TAG, "camera ${if (front) "front" else "back"} (asked $want)")
            changed()
        }, CAMERA_SWITCH_READ_MS)
    }

    /** The notification's mic toggle. */
    fun toggleMicFromNotification() {
        // Does nothing for a listener or after leave.
        if (ended || !speaker) return
        // Turning on needs RECORD_AUDIO; without it the notification only logs, since it cannot
        // show the permission prompt.
        if (micOn) setMic(false)
        else if (ContextCompat.checkSelfPermission(appCtx, android.Manifest.permission.RECORD_AUDIO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED) setMic(true)
        else Log.i(TAG, "mic on from the notification: RECORD_AUDIO not granted -- the app asks it")
    }

    fun leave(why: String) {
        if (ended) return
        // Set first so calls made during teardown, through stopShare, listeners or events, return
        // early.
        ended = true
        mutedByFocus = false; held = false
        listenMuted = false; arrivedAt.clear()
        // Cancelling these jobs stops a pending token fetch, retry or state fetch from acting
        // after the leave.
        connecting?.cancel(); connecting = null
        retryJob?.cancel(); retryJob = null
        fetching?.cancel(); fetching = null
        // A share still up at leave ends at the server too.
        if (sharing.isNotEmpty() || pendingShare.isNotEmpty()) tellServerStop("leave_$why", thenRejoin = false)
        sharing = ""; pendingShare = ""; pendingProjection = null
        // The viewer is dropped so a later session does not render into a stale sink.
        viewer = null
        // Uses the room still open; dropRoom then disconnects and releases it.
        releaseScreen(room)
        dropRoom()
        WikAudio.release(this)
        val fid = folderId
        // Clearing folderId makes coroutines still in flight fail their folder check.
        folderId = ""
        speaker = false; micOn = false; micWanted = false; mediaRoom = ""; conn = ""
        lastState = null; levelSaidAt.clear()
        Log.i(TAG, "left why=$why folder=${fid.take(8)}")
        WikAirService.stop(appCtx)
        WikNotify.cancelAirOngoing(appCtx)
        // noteSaid is reset so the next session's first change refreshes the notification; the
        // posted wake-lock run sees ended and turns the lock off.
        noteSaid = ""; shareAwakeSoon()
        each { onAirEnded(why) }
    }

    // ─── internals ───────────────────────────────────────────────────────

    internal var room: Room? = null
    private var pendingProjection: Intent? = null
    private var projection: MediaProjection? = null
    private var projectionCb: MediaProjection.Callback? = null
    private var screenTrack: LocalVideoTrack? = null
    private var pausedByMe = false
    /**
     * Consecutive failed connects: reset on join and on a successful join, and fed to the backoff.
     */
    private var attempts = 0
    /**
     * Time of the last successful focus claim, only logged.
     */
    private var claimedAt = 0L
    private var connecting: Job? = null
    internal var retryJob: Job? = null
    private var events: Job? = null
    private var fetching: Job? = null
    /**
     * Starts true: there is no session until join.
     */
    internal var ended = true
    /**
     * Per account, the time the last level line was logged.
     */
    private val levelSaidAt = HashMap<String, Long>()
    private val arrivedAt = HashMap<String, Long>()

    /**
     * Base path of the folder's air endpoints; /token, /video and /stop are appended to it.
     */
    internal fun airPath(key: String, fid: String): String = "/rooms/$key/folders/$fid/air"

    private var noteSaid = ""
    /**
     * Listeners hear every change, but the ongoing notification refreshes only when label, conn,
     * speaker, micOn, sharing or silent changed. Example: a participant joining changes none of
     * them, so only listeners are told.
     */
    internal fun changed() {
        each { onAirPeople() }
        if (ended) return
        val key = listOf(label, conn, speaker, micOn, sharing, silent).joinToString("|")
        if (key == noteSaid) return
        noteSaid = key; WikNotify.refreshAirOngoing(appCtx)
    }

    internal fun connect() {
        val o = origin; val key = roomKey; val fid = folderId
        // Cancelling the previous connect and retry leaves one connect attempt running at a time.
        connecting?.cancel(); retryJob?.cancel(); retryJob = null
        conn = if (attempts == 0) CONN_CONNECTING else CONN_RETRYING
        changed()
        connecting = scope.launch {
            val path = airPath(key, fid) + "/token"
            val token: JSONObject = try {
                withContext(Dispatchers.IO) { WikApi.call(appCtx, o, "POST", path, JSONObject()) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                // Dropped if the session ended or the folder changed while the token request was
                // out.
                if (ended || folderId != fid) return@launch
                // A rate limit or a server fault retries; any other refusal, and an
                // unconfigured media service, ends the session.
                if (e.code == 429 || (e.code >= 500 && e.error != "media_unconfigured")) retry("token_${e.error}")
                else leave("token_${e.error}")
                return@launch
            } catch (e: Exception) {
                if (ended || folderId != fid) return@launch
                retry("token_failed")
                return@launch
            }
            if (ended || folderId != fid) return@launch
            val url = token.optString("url", "")
            val jwt = token.optString("token", "")
            // A token without a URL or a JWT cannot connect, so the session ends instead of
            // retrying.
            if (url.isBlank() || jwt.isBlank()) { leave("token_empty"); return@launch }

            // The SDK's own audio handling is replaced by NoAudioHandler; focus is claimed
            // separately in claimSpeaker.
            val r = LiveKit.create(appCtx,
                options = RoomOptions(),
                overrides = LiveKitOverrides(audioOptions = AudioOptions(
                    audioOutputType = AudioType.MediaAudioType(),
                    audioHandler = NoAudioHandler(),
                )))
            // Stored before connect, so dropRoom or a newer connect can replace it; later checks
            // compare identity with this room.
            room = r
            roomSerial++
            // A mute in force carries over to the new room.
            if (mutedByFocus) speakerMute(r, true, "a new room while the ring holds")
            else if (listenMuted) speakerMute(r, true, "a new room while the listener muted it")
            // Collection starts before connect so no event of the join is missed; onEvent ignores
            // events once this room is no longer current.
            events = scope.launch { r.events.collect { onEvent(r, it) } }
            try {
                r.connect(url, jwt, ConnectOptions(autoSubscribe = false))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "connect failed: $e")
                // Only the current room is dropped and retried; if something newer replaced it,
                // this failure is ignored.
                if (room === r) { dropRoom(); retry("connect_failed") }
                return@launch
            }
            if (ended || room !== r) return@launch
            val st = lastState
            // Example: can_publish true while lastState lists only other accounts makes me a
            // listener. A null state or a blank account trusts the token alone.
            speaker = token.optBoolean("can_publish", false) &&
                (st == null || me.isBlank() || st.speakers.any { it.account == me })
            mediaRoom = token.optString("room", "")
            attempts = 0; conn = CONN_JOINED
            // Auto-subscribe is off, so the audio is subscribed by hand.
            subscribeAudio(r)
            Log.i(TAG, "joined room=$mediaRoom as ${if (speaker) "speaker" else "listener"}")
            // micWanted is consumed whether or not it is honoured.
            val wantMic = micWanted && speaker; micWanted = false
            if (wantMic) setMic(true)
            // Runs after the audio subscription and the microphone restore; a camera share carried
            // over a rejoin restarts here.
            applyPendingShare(r)
            WikAirService.retype(appCtx)
            each { onAirJoined(speaker) }
            // A viewer that was kept attaches to the share in the new room.
            rewatch()
            changed()
        }
    }

    /** Retry with backoff; a state that is no longer live ends the session instead. */
    private fun retry(why: String) {
        if (ended) return
        // A known not-live state ends the session instead of retrying; an unknown (null) state
        // still retries.
        if (lastState?.live == false) { leave(why); return }
        attempts++
        val delayMs = ConnectionModule.reconnectDelayMs(attempts)
        conn = CONN_RETRYING
        Log.i(TAG, "retry $attempts in ${delayMs}ms why=$why")
        retryJob?.cancel()
        // Replaces any pending retry, so only the latest backoff runs.
        retryJob = scope.launch {
            delay(delayMs)
            if (!ended) connect()
        }
        changed()
    }

    /**
     * Covers tracks already published at join; later audio tracks are subscribed in onEvent's
     * TrackPublished.
     */
    private fun subscribeAudio(r: Room) {
        var n = 0
        for (p in r.remoteParticipants.values) {
            for (pub in p.trackPublications.values) {
                val rp = pub as? RemoteTrackPublication ?: continue
                if (rp.kind == Track.Kind.AUDIO) { rp.setSubscribed(true); n++ }
            }
        }
        Log.i(TAG, "audio subscribed n=$n")
    }

    /**
     * room is cleared first so events from this room are ignored. The renderer is detached and the
     * watched publication forgotten, but viewer stays, so rewatch re-attaches it in the next room.
     */
    private fun dropRoom() {
        val r = room ?: return
        room = null
        events?.cancel(); events = null
        val old = watchedTrack; val oldSink = attachedSink
        if (old != null && oldSink != null) { try { old.removeRenderer(oldSink) } catch (e: Exception) { Log.w(TAG, "removeRenderer: $e") } }
        watchedTrack = null; attachedSink = null
        watched = null
        try { r.disconnect() } catch (e: Exception) { Log.w(TAG, "disconnect: $e") }
        try { r.release() } catch (e: Exception) { Log.w(TAG, "release: $e") }
    }

    /** Does the permission let me publish this source? No listed sources means all. */
    private fun allows(np: ParticipantPermission, source: String): Boolean {
        // Sources are compared upper-case by substring, so any source name containing the word
        // matches. An empty list allows every source.
        if (!np.canPublish) return false
        val sources = np.canPublishSources.map { it.toString().uppercase(Locale.ROOT) }
        return sources.isEmpty() || sources.any { it.contains(source) }
    }

    /** The source of my share: the screen or the camera. */
    private fun allowsMyShare(np: ParticipantPermission): Boolean =
        allows(np, if (sharing == "screen") "SCREEN" else "CAMERA")

    internal fun onEvent(r: Room, e: RoomEvent) {
        // Events from a replaced room, or arriving after leave, are ignored.
        if (room !== r || ended) return
        when (e) {
            is RoomEvent.TrackPublished -> {
                val rp = e.publication as? RemoteTrackPublication
                if (rp != null && e.participant != r.localParticipant && rp.kind == Track.Kind.AUDIO)
                    rp.setSubscribed(true)
                // My own publication triggers a state fetch as a backstop for the server's view.
                if (e.participant == r.localParticipant) fetchState("own_published")
                rewatch()
                changed()
                return
            }
            is RoomEvent.TrackMuted -> {
                // My own pause of a hidden screen is not a stop.
                val onScreen = e.publication.source == Track.Source.SCREEN_SHARE && screenTrack != null
                    && e.publication.track === screenTrack
                if (e.participant == r.localParticipant && sharing.isNotEmpty() && !onScreen
                    && (e.publication.source == Track.Source.CAMERA || e.publication.source == Track.Source.SCREEN_SHARE))
                    stopShare("muted_by_server", tell = false)
                changed(); return
            }
            is RoomEvent.TrackUnpublished -> {
                // Losing my own share track ends the share locally; the server already knows.
                if (e.participant == r.localParticipant && sharing.isNotEmpty()
                    && (e.publication.source == Track.Source.CAMERA || e.publication.source == Track.Source.SCREEN_SHARE))
                    stopShare("unpublished_by_server", tell = false)
                rewatch()
                changed(); return
            }
            is RoomEvent.TrackUnmuted,
            is RoomEvent.TrackSubscribed, is RoomEvent.TrackUnsubscribed -> {
                rewatch()
                changed(); return
            }
            is RoomEvent.ParticipantConnected, is RoomEvent.ParticipantDisconnected -> { rewatch(); changed(); return }
            is RoomEvent.ParticipantPermissionsChanged -> {
                val newPerms = e.newPermissions
                // Publishing taken away (or no permissions at all): the microphone goes off.
                if (e.participant == r.localParticipant && (newPerms == null || !allows(newPerms, "MICROPHONE"))) {
                    if (speaker) {
                        if (newPerms == null) Log.w(TAG, "permissions changed with NO new permissions -- my microphone off to be safe")
                        else Log.i(TAG, "publish taken away by the server -- my microphone off")
                        if (micOn) setMic(false)
                        // micOn is forced false at once, since setMic only updates it after its
                        // coroutine.
                        speaker = false; micOn = false
                    }
                }
                // Promotion through the permission needs the server's list to name me already; the
                // grant path in adopt covers the other order.
                if (e.participant == r.localParticipant && newPerms != null && allows(newPerms, "MICROPHONE")
                    && !speaker && lastState?.speakers?.any { sp -> sp.account == me } == true)
                    promote("permission")
                if (e.participant == r.localParticipant) fetchState("own_permissions")
                // My share stops when the new permission no longer allows its source.
                if (e.participant == r.localParticipant && sharing.isNotEmpty()
                    && (newPerms == null || !allowsMyShare(newPerms)))
                    stopShare("permission_taken", tell = false)
                changed(); return
            }
            else -> {}
        }
        // Handles the events the first when let through; each case handled there returns.
        when (e) {
            is RoomEvent.ActiveSpeakersChanged -> {
                // account -> audio level; logged at most every 2s per account.
                val now = HashMap<String, Float>()
                val nowT = SystemClock.elapsedRealtime()
                for (sp in e.speakers) {
                    val acct = accountOf(sp)
                    if (acct.isBlank()) continue
                    now[acct] = sp.audioLevel
                    val lastAt = levelSaidAt[acct] ?: 0L
                    // Example: with LEVEL_LOG_MS 2000, levels at 0 ms, 1500 ms and 2100 ms log the
                    // first and the third.
                    if (nowT - lastAt >= LEVEL_LOG_MS) { levelSaidAt[acct] = nowT; Log.i(TAG, "level ${acct.take(8)}=${"%.2f".format(Locale.ROOT, sp.audioLevel)}") }
                }
                // Listeners get the full map of current speakers every time, even when logging is
                // throttled.
                each { onAirLevels(now) }
            }
            is RoomEvent.Disconnected -> {
                Log.i(TAG, "media disconnected reason=${e.reason}")
                // A lost room is handled like a rejoin but goes through retry's backoff. A state
                // fetch runs alongside, so a session that is no longer live ends.
                keepAcrossRoom("disconnected")
                dropRoom()
                retry("disconnected")
                fetchState("disconnected")
            }
            is RoomEvent.Reconnecting -> Log.i(TAG, "media reconnecting")
            is RoomEvent.Reconnected -> Log.i(TAG, "media reconnected")
            else -> {}
        }
    }

    /** A call owns the microphone and the camera: my microphone goes off and my share stops. */
    private fun callStarted(state: String) {
        if (ended) return
        Log.i(TAG, "a call $state -- my On-Air microphone off, my share stops (the call owns the microphone and the camera)")
        val r = room
        micWanted = false
        // micOn and micWanted are cleared before the SDK call completes, so a later rejoin does
        // not turn the microphone back on.
        if (r != null && micOn) { micOn = false; scope.launch {
            try { r.localParticipant.setMicrophoneEnabled(false) } catch (_: Exception) {}
        } }
        // stopShare tells the server by default, then rejoins.
        if (sharing.isNotEmpty() || pendingShare.isNotEmpty()) stopShare("call")
        changed()
    }

    /** Audio focus changes: a loss mutes the room's sound, the gain after a transient loss
     *  gives it back unless the listener muted it. */
    private fun onFocus(change: Int) {
        Log.i(TAG, "audio lost change=$change after=${if (claimedAt > 0) SystemClock.elapsedRealtime() - claimedAt else -1L}ms")
        if (ended) return
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                // A full loss marks the speaker as held; GAIN or setListening(false), which
                // re-claims focus, gives it back.
                held = true; mutedByFocus = true
                room?.let { val r = it; speakerMute(r, true, "the speaker taken (LOSS)") }
                changed()
            }
            // A transient loss mutes the sound without a hold and calls no changed(), so the view
            // and notification still show the broadcast as on.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                mutedByFocus = true
                room?.let { speakerMute(it, true, "a transient loss (the ring)") }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Only the focus mute is undone, never the listener's own switch.
                if (mutedByFocus) {
                    mutedByFocus = false; held = false
                    if (!listenMuted) room?.let { speakerMute(it, false, "the ring's end (GAIN)") }
                    changed()
                }
            }
        }
    }

    private fun speakerMute(r: Room, on: Boolean, why: String) {
        // A failure only logs; the callers' flags stay as they set them.
        try { r.setSpeakerMute(on); Log.i(TAG, if (on) "muted by $why" else "sound back after $why") }
        catch (e: Exception) { Log.w(TAG, "speaker mute $on: $e") }
    }

    internal fun notice(code: String) { each { onAirNotice(code) } }
    /**
     * Iterates a copy, so a listener may add or remove listeners while being called.
     */
    private fun each(f: Callback.() -> Unit) {
        for (l in listeners.toList()) try { l.f() } catch (e: Exception) { Log.w(TAG, "a listener threw: $e") }
    }

    companion object {
        const val TAG = "WikAir"
        private const val CAMERA_SWITCH_READ_MS = 800L
        const val CONN_CONNECTING = "connecting"
        const val CONN_JOINED = "joined"
        const val CONN_RETRYING = "retrying"
        // Notice codes: the view resolves the text.
        const val NOTICE_IN_CALL = "air_in_call"
        const val NOTICE_SHARE_FAILED = "air_share_failed"
        const val NOTICE_NOT_JOINED = "air_not_joined"
        const val NOTICE_SPEAKER_BUSY = "air_speaker_busy"
        const val NOTICE_VIDEO_ALLOWED = "air_video_allowed"
        private const val LEVEL_LOG_MS = 2000L

        /**
         * Volatile plus the synchronized re-check in get keeps one instance per process.
         */
        @Volatile private var one: WikAir? = null
        /**
         * All posts, the delayed camera read-back and the projection callbacks run on this
         * main-looper Handler.
         */
        private val main = Handler(Looper.getMainLooper())

        fun get(ctx: Context): WikAir = one ?: synchronized(this) {
            one ?: WikAir(ctx.applicationContext).also { one = it }
        }

        /**
         * Returns the instance only if it already exists; never creates one.
         */
        fun peek(): WikAir? = one

        /** A call started: handled on the main thread. */
        fun onCallStart(state: String) {
            // Posted so callers on any thread reach the instance on main; does nothing if no
            // instance exists.
            main.post { one?.callStarted(state) }
        }

        /** The account behind a participant: the metadata's "account", else the identity
         *  without its last ".suffix". */
        fun accountOf(p: Participant): String {
            // Example: identity "alice.phone" with no account in metadata gives "alice"; "alice"
            // has no dot and stays whole; ".x" is kept because the dot is at index 0. Metadata
            // that fails to parse falls back to the identity.
            val meta = p.metadata
            if (!meta.isNullOrBlank()) {
                val acct = try { JSONObject(meta).optString("account", "") } catch (e: Exception) { "" }
                if (acct.isNotBlank()) return acct
            }
            var id = p.identity?.value ?: return ""
            val dot = id.lastIndexOf('.')
            if (dot > 0) id = id.substring(0, dot)
            return id
        }

        fun liveStateOf(o: JSONObject): WsMessage.LiveState {
            // Missing fields default to empty, zero or false, so a missing "live" reads as not
            // live and adopt then leaves. Speakers and allowed accounts with a blank account are
            // dropped, and a video with a blank account becomes null.
            val speakers = o.optJSONArray("speakers")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { s ->
                        WsMessage.LiveSpeaker(
                            s.optString("account", ""), s.optString("role", ""),
                            s.optLong("granted_at", 0L), s.optString("granted_by", ""),
                        )
                    }
                }.filter { it.account.isNotBlank() }
            } ?: emptyList()
            val videoAllowed = o.optJSONArray("video_allowed")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotBlank() }
            } ?: emptyList()
            val video = o.optJSONObject("video")?.let { v ->
                WsMessage.LiveVideo(v.optString("account", ""), v.optString("kind", ""), v.optLong("since", 0L))
                    .takeIf { it.account.isNotBlank() }
            }
            return WsMessage.LiveState(
                o.optString("room_id", ""), o.optString("folder_id", ""), o.optBoolean("live", false),
                o.optLong("since", 0L), o.optString("by", ""), speakers, o.optString("media_room", ""),
                o.optString("why", ""), videoAllowed, video,
            )
        }
    }
}
