/*
 * Shows one video full screen inside a dialog, with a poster cover, a spinner, a title, save and
 * close buttons, and the platform MediaController. show() builds the views and claims audio focus.
 * It then opens the source's store on a background thread and hands the source, or a streaming
 * URL, to a MediaPlayer that prepares asynchronously. Playback begins only once the player is
 * prepared and the TextureView has supplied a Surface; whichever of the two arrives last calls
 * startIfReady(). Two watchdogs cover a prepare that never answers and a prepared file that never
 * draws. release() tears everything down exactly once and reports the last position through
 * onClosed.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

/**
 * startMs is the first seek target, used when no position is remembered. onClosed receives the
 * position in ms at release, whichever path closed the screen.
 */
class VideoScreen(
    private val activity: Activity,
    private val relPath: String,
    private val version: Long?,
    private val fileSize: Long,
    private val title: String,
    private val poster: Bitmap?,
    private val startMs: Int,
    private val onSave: () -> Unit,
    private val say: (String) -> Unit,
    private val onClosed: (Int) -> Unit = {},
) {
    // Watchdogs and the store thread's result are posted here, so the fields below are read and
    // written from the main thread.
    private val main = Handler(Looper.getMainLooper())
    private val density = activity.resources.displayMetrics.density
    // Rounds to the nearest pixel. For example, at density 2.75, dp(44) is 44 × 2.75 + 0.5 =
    // 121.5, which truncates to 121.
    private fun dp(v: Int) = (v * density + 0.5f).toInt()
    private var openedAt = 0L
    // Returns -1 until show() stamps openedAt, so an early log shows -1 instead of a huge uptime.
    private fun sinceOpen(): Long =
        if (openedAt <= 0L) -1 else SystemClock.elapsedRealtime() - openedAt

    // Recomputed on every read and used only as the key in log lines.
    private val what get() = MediaCache.keyFor(relPath, version)

    private var dialog: Dialog? = null
    private var player: MediaPlayer? = null
    private var controller: MediaController? = null
    private var texture: TextureView? = null
    private var surface: Surface? = null
    private var cover: ImageView? = null
    private var spinner: ProgressBar? = null
    private var source: VideoSource? = null

    // Stays 0 until prepare or a size change fills it, and fitInto is called with these values
    // even while they are still 0.
    private var videoW = 0
    private var videoH = 0
    // Holds the remembered position in ms. It is saved on texture loss, on a transient focus loss
    // and on seeks, and reset to 0 on completion. startIfReady prefers it over startMs whenever it
    // is above 0.
    private var positionMs = 0
    // Set only by the prepared listener; every player call that needs a prepared player is guarded
    // by it.
    private var prepared = false
    // This flag only ever goes from false to true. Once it is set, release() returns at once and
    // late callbacks drop their work.
    private var released = false
    // True only while a transient focus loss has paused a playing video. A manual start or pause
    // clears it, so a later GAIN does not override the user.
    private var pausedByFocus = false
    // Makes reveal() apply its view changes only once.
    private var rendered = false

    fun show() {
        // A cached source wins. The URL is looked up only when there is none, so url stays empty
        // whenever src is set.
        val src = VideoSources.open(relPath, version, fileSize)
        val url = if (src == null) VideoSources.urlFor(relPath) else ""
        if (src == null && url.isBlank()) {
            Log.w(TAG, "nothing to play $relPath from -- no server is connected")
            // No player exists yet, so release() reports position 0 to onClosed.
            say(tr(R.string.video_could_not_play_toast)); release(); return
        }
        source = src

        val root = FrameLayout(activity).apply { setBackgroundColor(Color.argb(0xF5, 4, 6, 20)) }
        val videoArea = FrameLayout(activity).apply { setPadding(0, dp(64), 0, dp(72)) }
        // The texture starts invisible with the poster on top of it. reveal() swaps the two, so no
        // black frame shows before the first real one.
        val tv = TextureView(activity).apply { alpha = 0f }
        videoArea.addView(tv, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER))
        val img = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            if (poster != null) setImageBitmap(poster)
        }
        videoArea.addView(img, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER))
        root.addView(videoArea, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val titleView = TextView(activity).apply {
            text = title; maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE
            setTextColor(Color.WHITE); setTextSize(SizeTokens.at(14f, activity.applicationContext))
        }
        // The 130dp end margin keeps the single-line title clear of the buttons: two 44dp buttons,
        // two 10dp gaps and the 14dp end margin take 122dp.
        root.addView(titleView, FrameLayout.LayoutParams(-1, -2, Gravity.TOP or Gravity.START).apply {
            setMargins(dp(16), dp(18), dp(130), 0)
        })
        val spin = ProgressBar(activity).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(ThemeModule.get().accent())
            contentDescription = tr(R.string.common_loading_label)
        }
        root.addView(spin, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER))

        val bar = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        bar.addView(barButton(R.drawable.ic_download_24, tr(R.string.common_save_label)) { onSave() },
            LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginStart = dp(10) })
        // The close button goes through release(), which also dismisses the dialog.
        bar.addView(barButton(R.drawable.ic_close_24, tr(R.string.chat_close_label)) { release() },
            LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginStart = dp(10) })
        root.addView(bar, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
            setMargins(0, dp(8), dp(14), 0)
        })

        val dlg = Dialog(activity, R.style.Theme_Wik_ViewerDialog)
        dlg.setContentView(root)
        // Back or an outside touch closes through release(). When release() itself dismisses the
        // dialog, this second call returns on the released flag.
        dlg.setOnDismissListener { release() }
        // the title and the buttons sit under the status bar, not on it
        val wbands = WikFullScreen.Bands(root, videoArea, false, "video player")
        WikFullScreen.dress(dlg, root, "video player") { top, bot ->
            wbands.insets(top, bot)
            (titleView.layoutParams as FrameLayout.LayoutParams).apply {
                // The top inset is added to the base margin. For example, a 24px status bar puts
                // the title at dp(18) + 24.
                setMargins(dp(16), dp(18) + top, dp(130), 0)
            }.let { titleView.layoutParams = it }
            // the buttons float over the picture, so they move down too
            (bar.layoutParams as FrameLayout.LayoutParams).apply {
                setMargins(0, dp(8) + top, dp(14), 0)
            }.let { bar.layoutParams = it }
        }

        // The controller is dressed now and again before each show in showTransport().
        val mc = MediaController(activity).apply {
            setAnchorView(videoArea)
            dressTransport(this)
        }
        // touching the picture raises or lowers the transport
        videoArea.isClickable = true
        videoArea.setOnClickListener { showTransport() }

        dialog = dlg; texture = tv; controller = mc; cover = img; spinner = spin
        // a refused audio focus means the player is never opened
        if (!WikAudio.claim(activity, this, "video", AudioManager.AUDIOFOCUS_GAIN,
                WikAudio.attributes(AudioManager.STREAM_MUSIC)) { change -> onFocus(change) }) {
            Log.i(TAG, "not opening $what -- the speaker was refused")
            say(tr(R.string.video_could_not_play_toast)); release(); return
        }
        if (VolumeControl.videoSoundState(activity) == 2) {
            VolumeControl.setVideoSound(activity, true, "full screen")
        }
        // The dialog is shown only after focus is granted, and before the surface listener is
        // attached.
        dlg.show()
        // the screen stays on during playback
        try {
            // A failure to hold the screen on is only logged, and playback goes on.
            ScreenAwake.hold(dlg.window, "video_screen", "shown")
        } catch (e: Exception) { Log.w(TAG, "keep-screen-on: $e") }

        tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                // A second availability is ignored while a Surface is held. The player, if it
                // exists, gets the surface at once, and startIfReady() starts playback only if
                // prepare has finished too.
                if (released || surface != null) return
                val s = Surface(st); surface = s
                player?.let { p -> try { p.setSurface(s) } catch (e: Exception) { Log.w(TAG, "setSurface: $e") } }
                InlineVideo.fitInto(tv, videoW, videoH)
                startIfReady()
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                InlineVideo.fitInto(tv, videoW, videoH)
            }
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                // the texture goes; the position is the only thing that survives
                val p = player
                if (p != null && prepared) {
                    positionMs = positionOf(p)
                    try { if (p.isPlaying) p.pause() } catch (e: IllegalStateException) { Log.w(TAG, "pause: $e") }
                    try { p.setSurface(null) } catch (e: Exception) { Log.w(TAG, "setSurface(null): $e") }
                }
                val s = surface; surface = null
                if (s != null) try { s.release() } catch (e: Exception) { Log.w(TAG, "surface release: $e") }
                return true
            }
            // This runs for every drawn frame, but reveal() acts only on the first.
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) { reveal("a frame was drawn") }
        }

        // Stamped just before the player exists, so the prepare and first-frame times in the logs
        // are measured from here.
        openedAt = SystemClock.elapsedRealtime()
        val mp = MediaPlayer()
        // the gain follows the video volume set in the app
        val g = VolumeControl.videoGain(activity)
        // The same gain is applied to both channels, and a refusal is only logged.
        try { mp.setVolume(g, g) } catch (e: Exception) { Log.w(TAG, "setVolume refused: $e") }
        try { mp.setAudioAttributes(WikAudio.attributes(AudioManager.STREAM_MUSIC)) }
        catch (e: Exception) { Log.w(TAG, "setAudioAttributes refused: $e") }
        mp.setOnPreparedListener { p ->
            if (released || player !== p) return@setOnPreparedListener
            main.removeCallbacks(prepareWatchdog)
            prepared = true
            videoW = p.videoWidth; videoH = p.videoHeight
            val t = sinceOpen()
            Log.i(TAG, "prepared $what in $t ms -- ${lengthOf(p)} ms long, ${videoW}x$videoH")
            // s is the src captured at show(); null means the file was streamed from url.
            val s = src
            if (s != null) {
                MediaCache.logOpen(s.key, s.sizeBytes, s.havePercent(), s.netBytes, s.netRequests, s.diskBytes, t)
                s.prefetch()
            } else {
                Log.i(TAG, "key=$what UNCACHED (over the per-file cap or no store) -- streamed, prepared=$t ms")
            }
            texture?.let { InlineVideo.fitInto(it, videoW, videoH) }
            // prepared but not painting: the cover stays, and the decoder is given
            // a deadline
            main.postDelayed(renderWatchdog, RENDER_MS)
            // This returns without starting if the Surface has not arrived yet, in which case the
            // surface callback calls it again.
            startIfReady()
        }
        mp.setOnVideoSizeChangedListener { p, w, h ->
            if (player !== p || w <= 0 || h <= 0) return@setOnVideoSizeChangedListener
            videoW = w; videoH = h
            texture?.let { InlineVideo.fitInto(it, w, h) }
        }
        mp.setOnInfoListener { p, what, _ ->
            if (player === p && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) reveal("first frame")
            // Returning false reports the event as unhandled; only the rendering-start event is
            // acted on.
            false
        }
        mp.setOnCompletionListener { p ->
            if (player !== p) return@setOnCompletionListener
            Log.i(TAG, "finished $what -- the transport stays up for a replay")
            // The transport is held up so the user can replay; the platform player restarts from
            // the beginning on start().
            positionMs = 0
            stayWhileStill("played to the end")
        }
        mp.setOnErrorListener { p, what, extra ->
            if (player !== p) return@setOnErrorListener true
            main.removeCallbacks(prepareWatchdog); main.removeCallbacks(renderWatchdog)
            Log.w(TAG, "player error what=$what extra=$extra on ${this.what}")
            say(tr(R.string.video_could_not_play_toast)); main.post { release() }
            true
        }
        player = mp
        // Transport is the only bridge between the controller and the player.
        mc.setMediaPlayer(Transport())
        mc.isEnabled = true
        // The prepare watchdog starts before the store opens, so its 20 seconds cover the disk
        // work as well as the prepare.
        main.postDelayed(prepareWatchdog, PREPARE_MS)

        Log.i(TAG, "opening $what at $startMs ms -- " + when {
            src != null -> "from this phone's own copy, fetching only the chunks it does not have"
            else -> "streamed: this file is not cached"
        })
        // the store opens on a plain thread, so the disk cannot stall the screen
        Thread({
            // With no src there is no store to open, so ready is true and the url is used.
            val ready = src == null || src.prepareStore()
            main.post {
                // While the disk work ran, the screen may have closed or another player may have
                // replaced mp.
                if (released || player !== mp) {
                    Log.i(TAG, "the store opened after the screen closed, dropped")
                    return@post
                }
                if (!ready) {
                    Log.w(TAG, "the store would not open for $what")
                    say(tr(R.string.video_could_not_play_toast)); release(); return@post
                }
                try {
                    // prepareAsync returns at once; the outcome arrives through the prepared or
                    // error listener, or the watchdog.
                    if (src != null) mp.setDataSource(src) else mp.setDataSource(url)
                    mp.prepareAsync()
                } catch (e: Exception) {
                    Log.w(TAG, "cannot open $what: $e")
                    say(tr(R.string.video_could_not_play_toast)); release()
                }
            }
        }, "WikVideoOpen").start()
    }

    // Removed by onPrepared, onError and release(), so it fires only when none of those ran within
    // PREPARE_MS.
    private val prepareWatchdog = Runnable {
        Log.w(TAG, "GIVING UP after $PREPARE_MS ms on $what -- no onPrepared and no error: the media " +
            "stack never answered.")
        say(tr(R.string.video_could_not_play_toast)); release()
    }

    // Removed by reveal() and release(). It keeps the spinner and poster from staying forever on a
    // file that prepares but never draws.
    private val renderWatchdog = Runnable {
        Log.w(TAG, "prepared but no rendered frame within $RENDER_MS ms on $what -- revealing the " +
            "player; the file may carry no video track")
        reveal("watchdog")
    }

    private fun reveal(why: String) {
        // The watchdog is removed before the guard, so every call cancels it even when the views
        // were already swapped.
        main.removeCallbacks(renderWatchdog)
        if (rendered || released) return
        rendered = true
        spinner?.visibility = View.GONE
        cover?.visibility = View.GONE
        texture?.alpha = 1f
        Log.i(TAG, "first frame ($why) ${sinceOpen()} ms after opening $what")
    }

    /** While the video is not playing the transport is held up; while it plays,
     *  a touch toggles it. */
    private fun showTransport() {
        val mc = controller ?: return
        dressTransport(mc)
        try {
            // While the video is still, STAY_MS keeps the transport up for a day. While it plays,
            // show() uses the platform's default timeout.
            if (!playingNow()) mc.show(STAY_MS)
            else if (mc.isShowing) mc.hide() else mc.show()
        } catch (e: Exception) { Log.w(TAG, "transport toggle: $e") }
    }

    /** Dresses every seek bar inside the platform controller; returns how many
     *  were found. */
    private fun dressTransport(mc: MediaController): Int {
        var seekBars = 0
        // Walks the controller's view tree depth first, counting every SeekBar it dresses.
        fun walk(v: View) {
            if (v is SeekBar) { VideoControls.dressFilmSeek(v); seekBars++ }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        try { walk(mc) } catch (e: Exception) { Log.w(TAG, "transport dress: $e") }
        if (seekBars == 0) Log.w(TAG, "transport dress: no seek bar found in the platform controller")
        return seekBars
    }

    /** Keeps the transport on screen while the video is not playing. */
    private fun stayWhileStill(why: String) {
        main.post {   // posted, so it runs after the state change
            val mc = controller ?: return@post
            if (released || playingNow()) return@post
            try { mc.show(STAY_MS) } catch (e: Exception) { Log.w(TAG, "transport stay: $e") }
            // Seeks made while still are frequent, so they are not logged.
            if (why != "sought while still")
                Log.i(TAG, "transport kept on screen -- $why")
        }
    }

    // False when there is no player, before prepare, or when isPlaying throws.
    private fun playingNow() = player?.let { p ->
        prepared && try { p.isPlaying } catch (e: IllegalStateException) { false }
    } ?: false

    // Needs both prepared and a Surface. Both callbacks call it, so whichever arrives second
    // starts playback, and the isPlaying check stops a double start.
    private fun startIfReady() {
        val p = player ?: return
        if (released || !prepared || surface == null) return
        try { if (p.isPlaying) return } catch (e: IllegalStateException) { Log.w(TAG, "isPlaying: $e"); return }
        // For example, startMs 5000 with positionMs 0 seeks to 5000. After a texture loss at 12000
        // it resumes at 12000, and with both at 0 there is no seek.
        val from = if (positionMs > 0) positionMs else startMs
        if (from > 0) try { p.seekTo(from) } catch (e: IllegalStateException) { Log.w(TAG, "seekTo $from: $e") }
        try { p.start() } catch (e: IllegalStateException) {
            // A refused start closes the whole screen rather than leaving a still picture.
            Log.w(TAG, "start refused: $e"); say(tr(R.string.video_could_not_play_toast)); release(); return
        }
        Log.i(TAG, "playing $what from $from ms")
        try { controller?.show() } catch (e: Exception) { Log.w(TAG, "transport show: $e") }
    }

    fun release() {
        if (released) return
        // Fields are copied to locals and nulled before any teardown, so callbacks arriving later
        // find nothing to act on.
        released = true
        // the watchdogs are stopped first
        main.removeCallbacks(prepareWatchdog); main.removeCallbacks(renderWatchdog)
        val d = dialog; val p = player; val mc = controller; val s = surface; val src = source
        // The position is read before the player is detached; an unprepared player falls back to
        // the remembered one.
        val pos = if (p != null && prepared) positionOf(p) else positionMs
        dialog = null; player = null; controller = null; cover = null; spinner = null
        texture = null; surface = null; source = null
        WikAudio.release(this)   // the speaker is given back, whatever path closed the screen
        // cancel() runs here on the main thread, before the background close.
        if (src != null) try { src.cancel() } catch (e: Exception) { Log.w(TAG, "source cancel: $e") }
        try { mc?.hide() } catch (e: Exception) { Log.w(TAG, "controller hide: $e") }
        // The player is detached before the Surface it draws into is released.
        if (p != null) try { p.setSurface(null) } catch (e: Exception) { Log.w(TAG, "setSurface(null): $e") }
        if (s != null) try { s.release() } catch (e: Exception) { Log.w(TAG, "surface release: $e") }
        // A thread is started only when there is a player or a source to close.
        if (p != null || src != null) {
            // reset() and release() may block, so they are kept off the main
            // thread; the store is closed and the cache swept behind them
            val appCtx = activity.applicationContext
            Thread({
                if (p != null) try {
                    p.reset()
                } catch (e: Exception) { Log.w(TAG, "reset: $e") } finally {
                    try { p.release() } catch (e: Exception) { Log.w(TAG, "release: $e") }
                }
                if (src != null) try {
                    src.close()
                } catch (e: Exception) { Log.w(TAG, "source close: $e") }
                // The sweep runs after both closes, even when they failed.
                MediaCache.sweep(appCtx)
            }, "WikCacheClose").start()
        }
        // The dialog is dismissed near the end; its dismiss listener calls release() again, which
        // returns on the flag.
        if (d != null) try { d.dismiss() } catch (e: Exception) { Log.w(TAG, "dismiss: $e") }
        Log.i(TAG, "player released for $what at $pos ms")
        // A throwing onClosed is logged rather than propagated.
        try { onClosed(pos) } catch (e: Exception) { Log.w(TAG, "onClosed: $e") }
    }

    /** Every focus change is logged; only a pause caused by a transient loss is
     *  undone on gain, and a full loss closes the player. */
    private fun onFocus(change: Int) {
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Log.i(TAG, "audio focus lost briefly -- pausing")
                player?.let { p ->
                    if (!prepared) return
                    positionMs = positionOf(p)
                    // Whether the video was playing is read before pausing, since isPlaying turns
                    // false once paused.
                    val playing = try { p.isPlaying } catch (e: IllegalStateException) { false }
                    try { if (p.isPlaying) p.pause() } catch (e: IllegalStateException) { Log.w(TAG, "pause: $e") }
                    // A loss while the video is already paused sets false, so a GAIN leaves the
                    // paused video paused.
                    pausedByFocus = playing
                    if (playing) Log.i(TAG, "paused by a transient loss (the ring) -- it resumes on GAIN")
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                Log.i(TAG, "audio focus lost ${sinceOpen()} ms after opening -- closing the player")
                // A full loss closes the screen, and onClosed still receives the position.
                release()
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                val p = player
                if (pausedByFocus && p != null && prepared && !released) {
                    // The flag is cleared before start, so a failed resume is not retried on a
                    // later GAIN.
                    pausedByFocus = false
                    try { p.start() } catch (e: IllegalStateException) { Log.w(TAG, "resume after focus: $e"); return }
                    Log.i(TAG, "resumed by the ring's end (GAIN) $what from $positionMs ms")
                } else Log.i(TAG, "audio focus gain -- not paused by it, left as it is")
            }
            else -> Log.i(TAG, "audio focus change $change -- left as it is")
        }
    }

    // Negative positions are clamped to 0. If the player is in the wrong state, the remembered
    // position stands in.
    private fun positionOf(p: MediaPlayer) = try {
        p.currentPosition.coerceAtLeast(0)
    } catch (e: IllegalStateException) { Log.w(TAG, "position: $e"); positionMs }

    // The value is passed through as the player gives it, or 0 if the player is in the wrong
    // state.
    private fun lengthOf(p: MediaPlayer) = try {
        p.duration
    } catch (e: IllegalStateException) { Log.w(TAG, "duration: $e"); 0 }

    // The background is two stacked CapsuleDrawable layers, a dark fill under one drawn in the
    // logo frame colour.
    private fun barButton(icon: Int, desc: String, onClick: () -> Unit): ImageButton =
        ImageButton(activity).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            background = LayerDrawable(arrayOf<Drawable>(
                CapsuleDrawable(activity, color = Color.argb(0xDC, 4, 10, 38)),
                CapsuleDrawable(activity, false, ThemeModule.get().ink(R.color.c_logo_frame)))
            )
            setPadding(dp(10), dp(10), dp(10), dp(10))
            contentDescription = desc
            setOnClickListener { onClick() }
        }

    /** What MediaController drives. While the player is missing or not prepared,
     *  the remembered position stands in for the player's. */
    private inner class Transport : MediaController.MediaPlayerControl {
        /**
         * Unlike startIfReady, this does no seek and no surface check.
         */
        override fun start() {
            val p = player ?: return
            if (!prepared) return
            // a manual resume forgets that a transient focus loss paused it
            pausedByFocus = false
            try { p.start() } catch (e: IllegalStateException) { Log.w(TAG, "transport start: $e") }
        }

        // a manual pause must not be undone by a later focus gain, and the
        // transport stays up while paused
        override fun pause() {
            val p = player ?: return
            if (!prepared) return
            pausedByFocus = false
            try { if (p.isPlaying) p.pause() } catch (e: IllegalStateException) { Log.w(TAG, "transport pause: $e") }
            stayWhileStill("paused")
        }

        /**
         * Reports 0 before prepare, so the controller shows no length yet.
         */
        override fun getDuration(): Int = player?.let { if (prepared) lengthOf(it) else 0 } ?: 0

        override fun getCurrentPosition(): Int = player?.let { p ->
            if (prepared) positionOf(p) else positionMs
        } ?: positionMs

        override fun seekTo(pos: Int) {
            val p = player ?: return
            if (!prepared) return
            // positionMs is set first, so the target survives even when the seek throws.
            positionMs = pos
            try { p.seekTo(pos) } catch (e: IllegalStateException) { Log.w(TAG, "transport seek: $e") }
            stayWhileStill("sought while still")
        }

        override fun isPlaying(): Boolean = player?.let {
            prepared && try { it.isPlaying } catch (e: IllegalStateException) {
                Log.w(TAG, "transport isPlaying: $e"); false }
        } ?: false

        /**
         * Comes from the source's own counts and is 0 when the file is streamed.
         */
        override fun getBufferPercentage(): Int = source?.havePercent() ?: 0

        override fun getAudioSessionId(): Int = try {
            // Reports 0 when there is no player or the call throws.
            player?.audioSessionId ?: 0
        } catch (e: Exception) { Log.w(TAG, "audioSessionId: $e"); 0 }

        /**
         * Pause and seeking in both directions are always offered, and each method above guards
         * itself.
         */
        override fun canPause() = true
        override fun canSeekBackward() = true
        override fun canSeekForward() = true
    }

    // STAY_MS is 24 × 60 × 60 × 1000 = 86,400,000 ms.
    private companion object {
        const val TAG = "WikVideo"
        /** a prepare that neither succeeds nor fails is given up after this */
        const val PREPARE_MS = 20_000L
        /** prepared but painting nothing within this: the player is revealed anyway */
        const val RENDER_MS = 8_000L
        /** how long the transport is held up while the video is still: one day */
        const val STAY_MS = 86_400_000
    }
}
