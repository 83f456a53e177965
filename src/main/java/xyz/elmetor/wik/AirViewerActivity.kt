/*
 * Shows the room's shared screen fullscreen in a view tree built in code: a renderer filling the
 * frame, a centered status line and a close button. onStart finishes at once when there is no
 * active room; otherwise it registers as listener, keeps the screen awake and calls bind, which
 * join and people callbacks run again. bind initializes the renderer once per room serial and
 * attaches it as the room's sink. onStop undoes onStart, and releaseVideo, reached from onStop,
 * onDestroy or a serial change, clears mSerial and releases the renderer.
 */
package xyz.elmetor.wik

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import livekit.org.webrtc.SurfaceViewRenderer

/**
 * SCREEN SHARE -- the VIEWER's screen: the room's shared screen, fullscreen,
 * with a status line and a close button. It closes when the room is gone or
 * ends, and when a share it was showing stops while still joined.
 */
class AirViewerActivity : WikActivity(), WikAir.Callback {

    private lateinit var frame: FrameLayout
    private lateinit var video: SurfaceViewRenderer
    private lateinit var status: TextView
    private lateinit var close: ImageButton

    /** -1 = nothing bound; else the serial this renderer is initialized for. */
    private var mSerial = -1
    /** A share was live since entry: going dark after that means it ended. */
    private var mSawShare = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scale = DisplayPrefs.getFontOffset(applicationContext)
        frame = FrameLayout(this).apply { setBackgroundColor(ThemeModule.get().ink(R.color.c_bg)) }
        video = SurfaceViewRenderer(this).apply {
            contentDescription = tr(R.string.air_viewer_cd)
        }
        frame.addView(video, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        status = TextView(this).apply {
            textSize = SizeTokens.secondary(scale)
            setTextColor(ThemeModule.get().ink(R.color.c_subtext))
            gravity = Gravity.CENTER
        }
        frame.addView(status, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER))
        // The close button in the top end corner.
        close = ImageButton(this).apply {
            setImageResource(R.drawable.ic_close_24)
            setColorFilter(ThemeModule.get().ink(R.color.c_icon))
            background = null
            contentDescription = tr(R.string.air_viewer_close_cd)
            setOnClickListener {
                Log.i("WikAir", "viewer closed by the person")
                finish()
            }
        }
        // Converts 48 dp to pixels, rounded: at density 2.75, 132 + 0.5 truncates to 132.
        val size = (48f * resources.displayMetrics.density + 0.5f).toInt()
        frame.addView(close, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END))
        setContentView(frame)
        // Keep the close button below the top inset.
        WikFullScreen.dressWindow(window, frame, "air") { top, _ ->
            (close.layoutParams as? FrameLayout.LayoutParams)?.let {
                it.topMargin = top
                close.layoutParams = it
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val air = WikAir.peek()
        // Checked before addListener, so a finished viewer never stays registered.
        if (air == null || !air.active) {
            finish()
            return
        }
        air.addListener(this)
        ScreenAwake.hold(window, "air_view", "watching")
        bind()
    }

    override fun onStop() {
        super.onStop()
        ScreenAwake.let(window, "air_view", "stopped")
        WikAir.peek()?.let {
            // Detached here even when mSerial is -1, where releaseVideo would return before its
            // own watch(null).
            it.watch(null)
            it.removeListener(this)
        }
        releaseVideo()
    }

    // Release the renderer in case it is still bound.
    override fun onDestroy() {
        releaseVideo()
        super.onDestroy()
    }

    /**
     * Shows the current share state: binds the renderer to the room's video,
     * shows the waiting text, or closes when the room or the share is gone.
     */
    private fun bind() {
        // Listener callbacks may still arrive after finish(), and the renderer must not be bound
        // then.
        if (isFinishing || isDestroyed) return
        val air = WikAir.peek() ?: run { finish(); return }
        if (!air.active) { finish(); return }
        val live = air.shareLive()
        if (!live) {
            // The share ended while we watched: the viewer has nothing left to show.
            if (mSawShare && air.conn == "joined") {
                Log.i("WikAir", "viewer: the share ended -- closing")
                finish(); return
            }
            // No share yet: wait where we are.
            status.text = tr(R.string.air_viewer_waiting)
            status.visibility = View.VISIBLE
            return
        }
        // The renderer is initialized again only for a new room serial; the
        // watch attach always runs.
        val roomSerial = air.roomSerial
        if (roomSerial != mSerial) {
            releaseVideo()
            // On a negative result mSerial stays -1, nothing is attached, and the next callback
            // retries the init.
            if (air.initRenderer(video) < 0) return
            mSerial = roomSerial
        }
        // Runs on every bind, even for an unchanged serial, so the renderer is attached again
        // after onStop detached it.
        air.watch(video)
        mSawShare = true
        status.text = if (air.sharePaused()) tr(R.string.air_viewer_paused) else ""
        // An empty text (share playing, not paused) hides the line so it does not cover the video.
        status.visibility = if (status.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun releaseVideo() {
        // Makes the call idempotent: onStop and onDestroy both reach it, and the second call
        // returns here.
        if (mSerial < 0) return
        mSerial = -1
        // The sink is detached from the room before the renderer is released.
        WikAir.peek()?.watch(null)
        video.release()
    }

    // Levels are not shown here: onAirLevels stays empty.
    override fun onAirLevels(levels: Map<String, Float>) {}

    override fun onAirNotice(text: String) { super.onAirNotice(text) }

    override fun onAirJoined(asSpeaker: Boolean) = bind()

    override fun onAirPeople() = bind()

    override fun onAirEnded(why: String) {
        // Checked so a second end notice does not call finish() again.
        if (!isFinishing) finish()
    }
}
