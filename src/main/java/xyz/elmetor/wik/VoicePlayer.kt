/*
 * Streams voice messages one at a time through a single MediaPlayer, and keeps every bound row's
 * play glyph, volume glyph, progress bar and clock in step with it. A tap goes through toggle.
 * Tapping the same message pauses or resumes it. Tapping any other message stops the current
 * player and opens a new one, whose prepare is bounded by a watchdog and whose start waits for
 * audio focus. The fields player, playingId, preparing and pausedByFocus are shared by every path,
 * and every failure path ends in stop, which clears them together and repaints. Repaints come from
 * render after each state change, and from a 250 ms tick while audio is running.
 */
package xyz.elmetor.wik

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Plays one voice message at a time, inside the app. Tapping another one's play button stops
 * the previous first, tapping the playing one again pauses it, a recording started elsewhere
 * stops it, and leaving the chat stops it. One instance backs every message view, keyed by
 * each row's play button. Its volume is the playback channel of [VolumeControl]: it follows
 * the rocker from construction on, and rebinding on screen shows the live level too.
 */
class VoicePlayer(
    private val ctx: Context,
    private val urlOf: (String) -> String,
    private val say: (String) -> Unit,
) : VolumeControl.Follower {

    /** What is on screen for one message's voice row. */
    private data class Row(
        val id: String,
        val bar: ProgressBar,
        val time: TextView,
        val vol: ImageButton,
    )

    /**
     * Both fields are set together in open and cleared together in stop. playingId names the
     * message the current player belongs to, whether it is preparing, playing or paused.
     */
    private var player: MediaPlayer? = null
    private var playingId: String? = null

    /** A player exists but [MediaPlayer.setOnPreparedListener] has not fired yet. Calling
     *  [MediaPlayer.pause], seeking or reading the position before it throws
     *  IllegalStateException, and tapping pause on a slow connection is reachable. */
    private var preparing: Boolean = false

    /** The track was playing when a transient focus loss paused it. It resumes on focus
     *  gain, unless an explicit toggle or a stop cleared this in between. */
    private var pausedByFocus: Boolean = false

    /**
     * The tick, the watchdog and the deferred stops are all posted to this Handler, so
     * removeCallbacks on it is what cancels them.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Rows are keyed by the play button, not by message id. A recycled view rebound to another
     * message replaces its old entry instead of leaving two rows on one button.
     */
    private val rows = HashMap<ImageButton, Row>()

    /** Repaints the clock and the readout while the playing message is on screen. */
    private val tick = object : Runnable {
        override fun run() {
            // The chain ends itself once playback pauses or stops. toggle, the prepared listener
            // and resumeAfterFocus start it again.
            if (!isPlayingNow()) return
            paintPlaying()
            // 250 ms gives four repaints a second of the clock and the bar.
            main.postDelayed(this, 250L)
        }
    }

    /** Gives up on a prepare that reports neither success nor an error in time. */
    private val prepareWatchdog = Runnable {
        // This is posted only after prepareAsync was accepted. The prepared listener, the error
        // listener and stop each cancel it, so it fires only when none of them ran within
        // PREPARE_MS.
        Log.w(TAG, "no onPrepared and no error within $PREPARE_MS ms for $playingId -- giving up")
        say(tr(R.string.voice_could_not_play_toast))
        stop()
    }

    init {
        // From here the rocker's playback volume reaches this player.
        VolumeControl.follow(this)
    }

    /** Paints [play] + [vol] + bar + readout for [id] and wires their taps. A null id hands
     *  the row back: it is forgotten and its taps are unwired. Everything is addressed on this
     *  row, so two visible rows of the same message, or a second message pressed at the same
     *  moment, cannot resolve to the wrong one. */
    fun bind(
        id: String?,
        relPath: String,
        play: ImageButton,
        bar: ProgressBar,
        time: TextView,
        vol: ImageButton,
    ) {
        // This row is being torn down: its bubble's pill must not outlive it.
        VolumeControl.dismissIfAnchor(vol)
        // Only the taps are unwired. The views keep whatever they last showed until they are bound
        // again.
        if (id == null) {
            rows.remove(play)
            play.setOnClickListener(null)
            vol.setOnClickListener(null)
            return
        }
        // Binding the same button again overwrites its earlier Row, so a recycled view ends up
        // with one entry.
        val row = Row(id, bar, time, vol)
        rows[play] = row
        play.setOnClickListener { toggle(id, relPath) }
        // The volume glyph opens the channel's popup anchored to this glyph, starting at the
        // current level.
        vol.setOnClickListener { VolumeControl.toggle(vol, VolumeControl.level(ctx), null) }
        // The row's button comes hidden; a bound voice row shows its volume glyph.
        vol.visibility = View.VISIBLE
        // Only this row is drawn here. The other rows are not repainted by a bind.
        paint(play, row)
    }

    /** Plays [id], pauses it, resumes it, or swaps to it from another message. [relPath] is only
     *  turned into a URL the moment this message actually starts. */
    fun toggle(id: String, relPath: String) {
        // Any explicit play or pause gives up the right to resume the track by itself: if the
        // ring pause was still pending when this toggle arrived, resuming after it would undo
        // the user's own pause.
        pausedByFocus = false
        // The same message with a live player pauses or resumes. Anything else is a swap. Example:
        // message B is tapped while A plays, so playingId is A, and the code falls through to
        // stop() and then open(B).
        val p = player
        if (id == playingId && p != null) {
            if (preparing) return  // Still preparing: nothing to pause or resume yet.
            if (isPlayingNow()) {
                pauseNow("tapped", giveUpFocus = true)
                return
            }
            // Focus is requested again here because the user's own pause gave it up in pauseNow.
            if (!requestFocus()) {
                // No focus: the track stays paused and the user is told.
                say(tr(R.string.voice_could_not_play_toast))
                return
            }
            try {
                p.start()
            } catch (e: IllegalStateException) {
                Log.w(TAG, "resume refused: $e")
                stop()
                return
            }
            Log.i(TAG, "resumed $id")
            // The old tick chain is removed before posting a new one, so two chains never paint at
            // the same time.
            main.removeCallbacks(tick)
            main.post(tick)
            render()
            return
        }
        // A message that finished or failed has already been stopped, so its playingId is null,
        // and tapping it again reopens it from the start.
        stop()
        open(id, relPath)
    }

    /** A recording is starting elsewhere: stop so the mic never records our speakers.
     *  A null player is the common case and is left without a log line. */
    fun pauseForRecording() {
        if (player == null) return
        Log.i(TAG, "stopping playback -- a recording is starting")
        stop()
    }

    /** Called by the owner of the lifecycle: dismisses the [VolumeControl] popup, stops the
     *  MediaPlayer and drops the rows so a torn-down screen does not keep its views. */
    fun release() {
        // The popup is dismissed first, then the player is stopped. The rows are cleared last, so
        // stop's render still repaints them in the idle state before they are dropped.
        VolumeControl.dismiss()
        stop()
        rows.clear()
    }

    /** Prepares [relPath]'s [urlOf] and starts it here. Returns after a toast when there is no
     *  server; a stale prepare is ignored by the listener's playingId guard. */
    private fun open(id: String, relPath: String) {
        // The URL may carry a token: it is only ever logged with the token cut off.
        val url = urlOf(relPath)
        if (url.isBlank()) {
            Log.w(TAG, "no url for $relPath -- no server is connected")
            say(tr(R.string.voice_could_not_play_toast))
            return
        }
        // Each message gets a fresh MediaPlayer. The previous one was reset and released by stop
        // before open runs.
        val p = MediaPlayer()
        // Applied now, and again once prepared.
        applyVolume(p)
        p.setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build())
        // Focus is claimed only once prepared, not when opening, so a slow or failing stream never
        // holds focus from other audio.
        p.setOnPreparedListener { mp ->
            main.removeCallbacks(prepareWatchdog)
            preparing = false
            // Only the message we are still playing starts: an open() that began under another
            // one must not hijack the focus and the clock of whatever is on screen now.
            if (playingId != id) {
                Log.i(TAG, "prepared after the screen moved on, dropped")
                return@setOnPreparedListener
            }
            // Without focus the fresh player is torn down, not left paused.
            if (!requestFocus()) {
                say(tr(R.string.voice_could_not_play_toast))
                stop()
                return@setOnPreparedListener
            }
            applyVolume(mp)
            try {
                mp.start()
            } catch (e: IllegalStateException) {
                Log.w(TAG, "start after prepare refused: $e")
                say(tr(R.string.voice_could_not_play_toast))
                stop()
                return@setOnPreparedListener
            }
            Log.i(TAG, "playing $id -- ${mp.duration} ms")
            main.removeCallbacks(tick)
            main.post(tick)
            render()
        }
        // The stop is deferred rather than made inside the callback. It releases the player,
        // clears playingId, and the rows go back to play with an unknown length.
        p.setOnCompletionListener {
            Log.i(TAG, "finished $id")
            // Released on the next loop pass, not inside its own callback.
            main.post { stop() }
        }
        // The url is logged without its token.
        p.setOnErrorListener { _, what, extra ->
            main.removeCallbacks(prepareWatchdog)
            Log.w(TAG, "player error what=$what extra=$extra on " +
                "${url.substringBefore("?token=")}")
            say(tr(R.string.voice_could_not_play_toast))
            main.post { stop() }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener as well.
            true
        }
        // The state is set before render and prepareAsync. The new row then paints as preparing,
        // and the prepared listener's playingId check can recognise this message.
        player = p
        playingId = id
        preparing = true
        // An indeterminate bar has to spin before the duration is known.
        render()
        // setDataSource and prepareAsync can throw several kinds of exception, so any Exception
        // ends in stop.
        try {
            p.setDataSource(url)
            p.prepareAsync()
        } catch (e: Exception) {
            Log.w(TAG, "cannot open ${url.substringBefore("?token=")}: $e")
            say(tr(R.string.voice_could_not_play_toast))
            stop()
            return
        }
        // 15 s after a prepare starts, with no reply, the watchdog gives up.
        main.postDelayed(prepareWatchdog, PREPARE_MS)
    }

    /** Pauses the track but KEEPS it: play / progress bar / clock stay on screen in the
     *  pause state, so the user sees where they were. [stop] is the total destroy. When the
     *  pause is forced (a transient focus loss) and not by the user, the focus is NOT given
     *  up, and [resumeAfterFocus] resumes it on gain. Only the user's pause ([giveUpFocus]
     *  true) gives the audio focus up. */
    private fun pauseNow(why: String, giveUpFocus: Boolean) {
        // With no player there is nothing to pause and nothing is repainted.
        val p = player ?: return
        main.removeCallbacks(tick)
        try {
            // isPlaying throws before prepare like pause() does, the guard has to cover the
            // probe, not just the call after it.
            if (p.isPlaying) p.pause()
        } catch (e: IllegalStateException) {
            Log.w(TAG, "pause refused: $e")
            stop()
            return
        }
        // A forced pause keeps the focus, so the later AUDIOFOCUS_GAIN still reaches this player's
        // listener.
        if (giveUpFocus) abandonFocus()
        Log.i(TAG, "paused -- $why")
        render()
    }

    /**
     * The fields are cleared before the player is torn down, so render and any late listener
     * already see no current message.
     */
    private fun stop() {
        val p = player
        player = null
        playingId = null
        // One per track: a resume while this stands would start the next message by itself.
        pausedByFocus = false
        preparing = false
        main.removeCallbacks(tick)
        main.removeCallbacks(prepareWatchdog)
        abandonFocus()
        if (p != null) {
            // reset and release each sit in their own try, so a failing reset still lets release
            // run.
            try { p.reset() } catch (e: Exception) { Log.w(TAG, "reset: $e") }
            try { p.release() } catch (e: Exception) { Log.w(TAG, "release: $e") }
        }
        // With playingId null, every row repaints as play with the unknown-length label.
        render()
    }

    /**
     * A state exception reads as not playing, so the tick stops and the glyph shows play rather
     * than crashing.
     */
    private fun isPlayingNow(): Boolean {
        val p = player ?: return false
        return try { p.isPlaying } catch (e: IllegalStateException) {
            Log.w(TAG, "isPlaying: $e"); false
        }
    }

    /** Repaints only the message that is playing: a 250 ms tick does not rebind the rest. */
    private fun paintPlaying() {
        val id = playingId ?: return
        // Every row bound to the playing id is painted, including two visible rows of the same
        // message.
        rows.forEach { (play, row) -> if (row.id == id) paint(play, row) }
    }

    /** Repaints every bound row so they all agree on who is playing. A row whose play button
     *  is off screen and that is not playing is dropped rather than kept holding its views. */
    private fun render() {
        if (rows.isNotEmpty()) {
            // A detached row that is still playing stays, so paintPlaying keeps finding it until a
            // stop lets it go.
            rows.entries.removeAll { (play, row) ->
                !play.isAttachedToWindow && row.id != playingId
            }
        }
        rows.forEach { (play, row) -> paint(play, row) }
    }

    /** Draws one row: its play glyph, its volume glyph, and its clock and progress bar. */
    private fun paint(play: ImageButton, row: Row) {
        // Only the playing message's row sees the player. For every other row p is null, and it
        // takes the idle branch below.
        val mine = row.id == playingId
        val p = if (mine) player else null
        val playing = mine && isPlayingNow()
        play.setImageResource(if (playing) R.drawable.ic_pause_24 else R.drawable.ic_play_24)
        // The glyph follows the current level, also before the message has played.
        row.vol.setImageResource(
            VolumeControl.glyph(VolumeControl.level(ctx)),
        )
        // Only the row of the message being prepared spins.
        row.bar.isIndeterminate = mine && preparing
        // Only the message that is prepared and playing shows its position and length.
        if (p == null || preparing) {
            row.bar.progress = 0
            row.time.text = tr(R.string.voice_unknown_length_label)
            return
        }
        val duration = lengthOf(p)
        val position = positionOf(p).coerceAtLeast(0)
        // When there is no positive duration, max falls back to 1 so the bar stays valid. Example:
        // a duration of 12000 and a position of 5000 give max 12000 and progress 5000. A duration
        // of 0 gives max 1, and the progress is capped at 1.
        row.bar.max = if (duration > 0) duration else 1
        // The position is capped at max, so the bar never overflows when the position reads past
        // the duration.
        row.bar.progress = position.coerceAtMost(row.bar.max)
        row.time.text = tr(
            R.string.voice_elapsed_of_format,
            VoiceClock.of(position),
            VoiceClock.of(duration),
        )
    }

    /** [MediaPlayer] throws before prepare and the painter calls this on a 250 ms tick. */
    private fun lengthOf(p: MediaPlayer): Int =
        try { p.duration } catch (e: IllegalStateException) {
            Log.w(TAG, "duration: $e"); 0
        }

    /** [MediaPlayer] throws before prepare and the painter calls this on a 250 ms tick. */
    private fun positionOf(p: MediaPlayer): Int =
        try { p.currentPosition } catch (e: IllegalStateException) {
            Log.w(TAG, "position: $e"); 0
        }

    /** Applies the current playback level to [p]. Called when opening, once prepared, and
     *  again when a new level is chosen. */
    private fun applyVolume(p: MediaPlayer) {
        // The same gain goes to the left and right channels.
        val gain = VolumeControl.gain(ctx)
        try {
            p.setVolume(gain, gain)
        } catch (e: Exception) {
            // A gain the player refuses is logged, never breaks the playback.
            Log.w(TAG, "setVolume refused: $e")
        }
    }

    // The rocker's playback volume: the live player follows the same level the rows show.
    override fun onPlaybackVolume(percent: Int) {
        // Without a player only the glyphs are repainted. A player that is opened later picks up
        // the level in open.
        player?.let { applyVolume(it) }
        Log.i(TAG, "voice follows volume $percent%")
        // render, not paintPlaying, so that every row's volume glyph shows the new level.
        render()
    }

    /**
     * Claims the audio focus for a message we are about to start or resume. The listener
     * stops the track on a loss for good, pauses it on a transient loss (resuming on gain if
     * it was playing), and leaves every other change as it is. The whole claim lives in
     * [WikAudio], this is only the usage and the answer.
     */
    private fun requestFocus(): Boolean =
        WikAudio.claim(
            ctx, this, "voice", 2, WikAudio.attributes(AudioAttributes.USAGE_MEDIA),
        ) { change ->
            when (change) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    // "Only if it was playing": a pause while preparing or already paused
                    // must not auto-resume a track that was never running.
                    val wasPlaying = isPlayingNow()
                    // wasPlaying is read before pauseNow, because after the pause isPlayingNow
                    // reports false.
                    pauseNow("audio focus lost briefly", giveUpFocus = false)
                    pausedByFocus = wasPlaying
                    if (wasPlaying) {
                        Log.i(TAG, "paused by a transient loss (the ring) -- it resumes on GAIN")
                    }
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    Log.i(TAG, "audio focus lost -- stopping")
                    stop()
                }
                // A gain does nothing unless a transient loss set pausedByFocus.
                AudioManager.AUDIOFOCUS_GAIN -> resumeAfterFocus()
                else -> Log.i(TAG, "audio focus change $change -- left as it is")
            }
        }

    /** The interruption is over: if a transient focus loss paused the track, it resumes. */
    private fun resumeAfterFocus() {
        if (!pausedByFocus) {
            Log.i(TAG, "audio focus gain -- not paused by it, left as it is")
            return
        }
        // The flag is cleared before the start, so a repeated gain cannot resume the track twice.
        pausedByFocus = false
        val p = player ?: return
        // A player still preparing is left alone, and its prepared listener decides whether it
        // starts.
        if (preparing) return
        try {
            p.start()
        } catch (e: IllegalStateException) {
            // Same handling as the resume in toggle.
            Log.w(TAG, "resume after focus refused: $e")
            stop()
            return
        }
        Log.i(TAG, "resumed by the ring's end (GAIN) $playingId")
        main.removeCallbacks(tick)
        main.post(tick)
        render()
    }

    /** Gives this player's audio focus back through [WikAudio]. */
    private fun abandonFocus() {
        WikAudio.release(this)
    }

    private companion object {
        /**
         * Every log line of this class is tagged with this.
         */
        const val TAG = "WikVoice"

        /** How long to wait for prepare to report back before admitting defeat. */
        const val PREPARE_MS = 15_000L
    }
}
