/*
 * The film that plays inline in the posts list: one media3 player shared by every card, playing
 * the row whose id is playingId into that row's TextureView. A card registers its row through
 * bindCard; its play button starts or pauses it, its seek bar (InlineVideoSeekOwner) seeks, its
 * texture (InlineVideoSurfaceListener) gives and takes back the surface. The row's controls hide
 * themselves while it plays (AutoHide.FilmSet), the screen stays on while it plays (ScreenAwake),
 * and an embed that plays over the list, or a tapped one, pauses the film. The cards' embeds are
 * bound here too (bindEmbed), and the one on screen starts by itself as the autoplay setting says.
 */
package xyz.elmetor.wik

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import java.util.WeakHashMap

/** The inline film of the posts list. */
object InlineVideo {

    private const val TAG = "WikVideo"

    /** What the playing row is meant to do: nothing, play without sound, or play heard. */
    enum class Want { NONE, MUTED, SOUND }

    /** One card's film: its key [id], its [url] and the views it plays in. */
    class Row(
        val id: String, val url: String, val frame: FrameLayout, val poster: ImageView,
        val texture: TextureView, val play: ImageButton, val progress: ProgressBar,
        val volume: ImageButton, val full: ImageButton,
    ) {
        /** The seek bar under the corner buttons. */
        val seek: FilmSeekBar? = VideoControls.seekIn(play)

        /** The controls that hide themselves while the film plays. */
        val controls: List<View> get() = listOfNotNull(play, volume, full, seek)
    }

    /** The row registered on each card's media frame. */
    val rows = WeakHashMap<View, Row>()

    /** The key of the row the player belongs to, or null. */
    var playingId: String? = null
        private set

    /** What the playing row is meant to do; [sync] applies it to the player. */
    var want = Want.NONE

    /** The playing row's surface while its texture is available. */
    var surface: Surface? = null
        private set

    private var player: ExoPlayer? = null
    private var playerUrl = ""
    private var videoW = 0
    private var videoH = 0
    /** Where each film was left, by key, so it resumes there. */
    private val places = HashMap<String, Long>()
    /** The window kept on while the film plays. */
    private var held: Window? = null
    private var hider: AutoHide.FilmSet? = null
    private val main = Handler(Looper.getMainLooper())

    /** Shows the playing film's position on its seek bar twice a second while it plays. */
    private val tick = object : Runnable {
        override fun run() {
            val p = player ?: return
            val row = playing() ?: return
            val len = p.duration.takeIf { it > 0 } ?: 0L
            row.seek?.showPosition(p.currentPosition.toInt(), len.toInt())
            if (p.isPlaying) main.postDelayed(this, 500L)
        }
    }

    private fun playing(): Row? = playingId?.let { id -> rows.values.firstOrNull { it.id == id } }

    /** Forgets where the inline films would resume (the account changed). */
    fun forgetPlace() {
        places.clear()
    }

    /** The list moved ([why] says how): a playing film that left the screen pauses. */
    fun nudge(why: String) {
        val row = playing() ?: return
        if (want == Want.NONE || row.frame.getGlobalVisibleRect(android.graphics.Rect())) return
        stop("scrolled away ($why)")
    }

    // The embeds tell the film what they do, so that it can make way for them; one that plays
    // over the list or is tapped pauses the film. The bound embeds autoplay as DisplayPrefs'
    // autoplay mode says.

    /** A card box's embed: its [key], its [vendor] and what [start]s it by itself. */
    private class Embed(val key: String, val vendor: String, val start: () -> Unit)

    /** The embed each card box holds. */
    private val embeds = WeakHashMap<View, Embed>()
    /** The embeds a person paused, by key: autoplay leaves them paused. */
    private val pausedByPerson = HashSet<String>()

    /** [box] now holds the embed [key] of [vendor]; [start] plays it, once the box is laid out on screen. */
    fun bindEmbed(key: String, vendor: String, box: View, start: () -> Unit) {
        embeds[box] = Embed(key, vendor, start)
        androidx.core.view.OneShotPreDrawListener.add(box) { autoplay(box) }
    }

    /** [box] no longer holds an embed. */
    fun unbindEmbed(box: View) {
        embeds.remove(box)
    }

    /** A person stopped ([paused]) or started the embed [key]. */
    fun embedPausedByPerson(key: String, paused: Boolean) {
        if (paused) pausedByPerson.add(key) else pausedByPerson.remove(key)
    }

    /**
     * Starts [box]'s embed by itself when the mode allows it ("always", or "unmetered" on an
     * unmetered link), its person did not pause it, nothing else plays and the box is on screen.
     */
    private fun autoplay(box: View) {
        val e = embeds[box] ?: return
        val ctx = box.context
        val mode = DisplayPrefs.getAutoplayVideos(ctx)
        val metered = mode == "unmetered" && isNetworkMetered(ctx)
        val skip = when {
            mode == "off" -> "autoplay is off"
            metered -> "the link is metered"
            e.key in pausedByPerson -> "its person paused it"
            InlineEmbed.liveCount() > 0 || want != Want.NONE -> "a film plays"
            !box.isShown || !box.getGlobalVisibleRect(android.graphics.Rect()) -> "off screen"
            else -> null
        }
        Log.i(TAG, "autoplay decision mode=$mode kind=${e.vendor} decision=${skip?.let { "skip:$it" } ?: "start"} " +
            "metered=$metered row=${e.key} live=${InlineEmbed.liveCount()}")
        if (skip == null) e.start()
    }

    /** An embed plays over the list: the film pauses. */
    fun cover() {
        if (want != Want.NONE) stop("an embed plays")
    }

    /** The embed that covered the list was let go. */
    fun uncovered() {
    }

    /** A tapped embed takes the screen; the inline film stops for it ([why] is logged). */
    fun yieldForTap(why: String) {
        if (want != Want.NONE) stop("yield: $why")
    }

    /**
     * Binds the card media in [frame] to the film [url] under [key] (null: the card plays no film
     * and lets the player go). The card keeps its [poster] until a frame is drawn; [play] starts
     * or pauses the film, [volume] opens the video volume, [full] stays as the card set it.
     */
    fun bindCard(
        key: String?, url: String, frame: View, poster: ImageView, texture: TextureView,
        play: ImageButton, progress: ProgressBar, volume: ImageButton, full: ImageButton,
    ) {
        val old = rows.remove(frame)
        if (old != null && old.id == playingId && old.id != key) stop("the card was bound again")
        if (key == null || url.isBlank() || frame !is FrameLayout) {
            texture.visibility = View.GONE
            play.visibility = View.GONE
            progress.visibility = View.GONE
            volume.visibility = View.GONE
            VideoControls.seekOf(play)?.let { it.clear(); VideoControls.seekGone(it) }
            return
        }
        val row = Row(key, url, frame, poster, texture, play, progress, volume, full)
        rows[frame] = row
        row.seek?.setOwner(InlineVideoSeekOwner(row))
        texture.surfaceTextureListener = InlineVideoSurfaceListener(frame)
        texture.visibility = View.VISIBLE
        val mine = key == playingId
        texture.alpha = if (mine && surface != null) 1f else 0f
        progress.visibility = View.GONE
        play.visibility = View.VISIBLE
        volume.visibility = View.VISIBLE
        play.setImageResource(VideoControls.playGlyph(mine && want != Want.NONE))
        play.contentDescription = VideoControls.playWords(mine && want != Want.NONE)
        play.setOnClickListener { toggle(row) }
        volume.setImageResource(VolumeControl.glyph(VolumeControl.videoLevel(volume.context)))
        volume.setOnClickListener { VolumeControl.toggleVideo(volume) { player?.volume = VolumeControl.videoGain(volume.context) } }
        frame.setOnClickListener { if (row.id == playingId) hider?.show("tapped") }
    }

    /** The media [frame] of a card changed size; a film playing in it is fitted again. */
    fun refit(frame: View) {
        if (rows[frame]?.id == playingId) applyTransform()
    }

    /** Starts [row]'s film heard, or pauses it when it is the one playing. */
    private fun toggle(row: Row) {
        if (row.id == playingId && want != Want.NONE) {
            stop("paused by a tap")
            return
        }
        if (row.id != playingId) {
            stop("another film")
            detachSurface()
            playingId = row.id
        }
        val ctx = row.frame.context
        want = if (VolumeControl.tapHeard(ctx) &&
            WikAudio.claim(ctx, this, "inline video", AudioManager.AUDIOFOCUS_GAIN,
                WikAudio.attributes(AudioManager.STREAM_MUSIC)) { change ->
                if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) stop("audio focus lost")
            }) Want.SOUND else Want.MUTED
        row.progress.visibility = View.VISIBLE
        if (surface == null && row.texture.isAvailable) row.texture.surfaceTexture?.let { attach(it) }
        sync()
    }

    /** Pauses the film and keeps its place ([why] is logged). */
    private fun stop(why: String) {
        Log.i(TAG, "inline film stops: $why")
        dropHeld(why)
        want = Want.NONE
        sync()
    }

    /** Gives the playing row's texture [st] to the player. */
    fun attach(st: SurfaceTexture) {
        val s = Surface(st)
        surface = s
        player?.setVideoSurface(s)
        applyTransform()
    }

    /** Takes the surface back from the player and lets it go. */
    fun detachSurface() {
        player?.clearVideoSurface()
        surface?.release()
        surface = null
        playing()?.let { it.texture.alpha = 0f; it.poster.visibility = View.VISIBLE }
    }

    /** Pauses an autoplaying film whose surface went, keeping its place and its row. */
    fun park(why: String) {
        Log.i(TAG, "inline film parked: $why")
        want = Want.NONE
        sync()
        detachSurface()
    }

    /** Lets go of the screen kept on for the film ([why] is logged). */
    fun dropHeld(why: String) {
        held?.let { ScreenAwake.let(it, "inline_video", why) }
        held = null
    }

    /** Applies [want] to the player: made and started for the playing row, or paused. */
    fun sync() {
        val row = playing()
        if (want == Want.NONE || row == null) {
            val p = player
            if (p != null) {
                playingId?.let { places[it] = p.currentPosition }
                p.playWhenReady = false
            }
            WikAudio.release(this)
            row?.let { paint(it, false) }
            hider?.runs(false, "paused")
            return
        }
        val ctx = row.frame.context
        val p = player ?: ExoPlayer.Builder(ctx.applicationContext).build().also { made ->
            player = made
            made.addListener(Events)
        }
        if (playerUrl != row.url) {
            playerUrl = row.url
            videoW = 0; videoH = 0
            p.setMediaItem(MediaItem.fromUri(row.url), places[row.id] ?: 0L)
            p.prepare()
        }
        surface?.let { p.setVideoSurface(it) }
        p.volume = if (want == Want.SOUND) VolumeControl.videoGain(ctx) else 0f
        p.playWhenReady = true
        if (held == null) ScreenAwake.windowOf(row.frame)?.let { w ->
            held = w
            ScreenAwake.hold(w, "inline_video", "playing")
        }
        if (hider == null) hider = AutoHide.FilmSet("inline", { playing()?.frame?.context }, { playingId },
            { playing()?.let { VideoControls.sliderOpenOn(it.controls) } ?: false }) {
            playing()?.let { VideoControls.show(it.controls, if (hider?.hidden == true) View.INVISIBLE else View.VISIBLE) }
        }
        paint(row, true)
    }

    /** The play button of [row] as [running] says. */
    private fun paint(row: Row, running: Boolean) {
        row.play.setImageResource(VideoControls.playGlyph(running))
        row.play.contentDescription = VideoControls.playWords(running)
    }

    /** The first frame is drawn: the poster and the spinner give way to the film. */
    fun reveal(why: String) {
        val row = playing() ?: return
        if (row.texture.alpha == 1f) return
        row.texture.alpha = 1f
        row.poster.visibility = View.INVISIBLE
        row.progress.visibility = View.GONE
        Log.i(TAG, "inline film ${row.id} shows ($why)")
    }

    /** Fits the film into the playing row's texture. */
    fun applyTransform() {
        playing()?.let { fitInto(it.texture, videoW, videoH) }
    }

    /** Scales [tv]'s picture so a [w]×[h] film fits it whole, centred, keeping its shape. */
    fun fitInto(tv: TextureView, w: Int, h: Int) {
        val vw = tv.width.toFloat()
        val vh = tv.height.toFloat()
        if (w <= 0 || h <= 0 || vw <= 0f || vh <= 0f) return
        val scale = minOf(vw / w, vh / h)
        tv.setTransform(Matrix().apply { setScale(w * scale / vw, h * scale / vh, vw / 2f, vh / 2f) })
    }

    /** A drag on [row]'s seek bar began: its controls stay up. */
    fun seekBegan(row: Row) {
        if (row.id == playingId) hider?.hold("seeking")
    }

    /** The drag on [row]'s seek bar is at [ms]. */
    fun seekPreviewAt(row: Row, ms: Int) {
        if (row.id == playingId) player?.seekTo(ms.toLong())
    }

    /** [row]'s film goes to [ms]; a film not playing resumes there. */
    fun seekCommit(row: Row, ms: Int) {
        places[row.id] = ms.toLong()
        if (row.id != playingId) return
        player?.seekTo(ms.toLong())
        hider?.show("sought")
    }

    /** What the player tells: its size, its first frame, when it plays or waits. */
    private object Events : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            videoW = videoSize.width
            videoH = videoSize.height
            applyTransform()
        }

        override fun onRenderedFirstFrame() = reveal("first frame")

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            hider?.runs(isPlaying, if (isPlaying) "playing" else "stopped")
            if (isPlaying) { main.removeCallbacks(tick); main.post(tick) }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            val row = playing() ?: return
            row.progress.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            if (playbackState == Player.STATE_ENDED) {
                places.remove(row.id)
                player?.seekTo(0L)
                stop("played to the end")
            }
        }

        override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
            Log.w(TAG, "inline film ${playingId}: $error")
            playerUrl = ""
            stop("player error")
        }
    }
}
