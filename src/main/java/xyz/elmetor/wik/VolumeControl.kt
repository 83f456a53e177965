/*
 * Keeps one stored playback volume plus a three-way video sound state, and shows a slider popup
 * that edits them. Changes go through set and setVideoSound. These store the value and then call
 * every live follower, which is held by weak reference, so followers never need to unregister. The
 * popup is a single shared PopupWindow: toggle and toggleVideo open it, or close whichever one is
 * open. Drags restart a two-second auto-hide timer on the main looper, and the dismiss listener
 * clears the shared popup and anchor fields.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import java.lang.ref.WeakReference

/** One playback volume shared by every reader. The user moves it from
 * a popup anchored to a button; every follower tracks changes live. */
object VolumeControl {

    /** Readers that follow changes live. [onVideoSound] fires only when
     * the video sound state actually changes. */
    interface Follower {
        fun onPlaybackVolume(percent: Int)

        fun onVideoSound(on: Boolean) {}
    }

    /**
     * Weak references let followers be collected without unregistering; cleared entries are pruned
     * in set, setVideoSound and follow.
     */
    private val followers = mutableListOf<WeakReference<Follower>>()

    /** The stored video sound state: 1 is always heard, 2 is muted, any
     * other value is heard only when the video is tapped. */
    fun videoSoundState(ctx: Context): Int = DisplayPrefs.getVideoSound(ctx)

    fun videoSound(ctx: Context): Boolean = videoSoundState(ctx) == 1

    fun autoplayHeard(ctx: Context): Boolean = videoSoundState(ctx) == 1
    fun tapHeard(ctx: Context): Boolean = videoSoundState(ctx) != 2

    /**
     * Returns 0 when videos are muted (state 2); otherwise it returns the playback volume, since
     * videos share it.
     */
    fun videoLevel(ctx: Context): Int = if (videoSoundState(ctx) == 2) 0 else level(ctx)

    fun videoGain(ctx: Context): Float = gainOf(videoLevel(ctx))

    fun setVideoSound(ctx: Context, on: Boolean, why: String) {
        val state = if (on) 1 else 2
        // Returns before storing or notifying when the state is already the one asked for, so
        // followers get onVideoSound only on a real change.
        if (videoSoundState(ctx) == state) return
        DisplayPrefs.setVideoSound(ctx, state)
        followers.removeAll { it.get() == null }
        Log.i(
            TAG,
            "video sound " + (if (on) "on" else "off") +
                    " ($why) level ${level(ctx)}% -> ${followers.size} follower(s)")
        // Iterates over a copy, so a follower that calls follow from its callback does not modify
        // the list being looped over.
        for (ref in ArrayList(followers)) ref.get()?.onVideoSound(on)
    }

    /** The video slider: 0 mutes videos and puts the playback volume
     * back to [restore]; anything else sets the playback volume and
     * unmutes videos. */
    fun setVideo(ctx: Context, percent: Int, restore: Int) {
        val p = percent.coerceIn(0, 100)
        if (p <= 0) {
            setVideoSound(ctx, false, "a video's volume set to 0")
            // Dragging down to 0 passes through small levels, and set stores each of them. Putting
            // back the level read when the popup opened keeps muting from also lowering the
            // playback volume. Example: a popup opened at 40 and dragged to 12, 3, then 0 leaves
            // videos muted and the level at 40.
            if (level(ctx) != restore) set(ctx, restore)
        } else {
            set(ctx, p)
            // The volume is stored before sound is turned on, so a follower reacting to
            // onVideoSound already reads the new level.
            setVideoSound(ctx, true, "a video's volume set to $p%")
        }
    }

    fun glyph(percent: Int): Int = if (percent <= 0) R.drawable.ic_volume_off_24 else R.drawable.ic_volume_24

    const val TAG = "WikAudio"

    /** Playback volume follows a perceived-loudness curve: the gain
     * reaches 0.1 (-20 dB) at a third of the dial, so the stored percent
     * is raised to CURVE_K (about 2.1). 100% is still unity. */
    private const val CURVE_GAIN = 0.1

    private const val CURVE_AT_POS = 1.0 / 3.0

    /**
     * log(0.1) / log(1/3) is about 2.096, so gainOf(33) is about 0.098, gainOf(50) about 0.234 and
     * gainOf(100) exactly 1.
     */
    val CURVE_K = Math.log(CURVE_GAIN) / Math.log(CURVE_AT_POS)

    /** Current playback volume, 0..100. */
    fun level(ctx: Context): Int = DisplayPrefs.getPlaybackVolumePos(ctx)

    /** Perceived loudness mapping applied to the dial (shared by the
     * voice and video sliders). */
    fun gainOf(percent: Int): Float {
        val p = percent.coerceIn(0, 100)
        if (p == 0) return 0f
        // Input is clamped first, so 150 gives 1 and -5 gives 0.
        return Math.pow(p / 100.0, CURVE_K).toFloat()
    }

    fun gain(ctx: Context): Float = gainOf(level(ctx))

    fun set(ctx: Context, percent: Int) {
        val p = percent.coerceIn(0, 100)
        DisplayPrefs.setPlaybackVolumePos(ctx, p)
        followers.removeAll { it.get() == null }
        Log.i(TAG, "playback volume $p% -> ${followers.size} follower(s)")
        for (ref in ArrayList(followers)) ref.get()?.onPlaybackVolume(p)
    }

    fun follow(f: Follower) {
        // Drops any entry equal to f first, so following twice still yields one callback per
        // change.
        followers.removeAll { it.get() == null || it.get() == f }
        followers.add(WeakReference(f))
    }

    private var popup: PopupWindow? = null

    private var popupAnchor: View? = null

    private val hideHandler = Handler(Looper.getMainLooper())

    private val hideRun = Runnable { dismiss() }

    /** How long the popup stays open without user input. */
    const val AUTO_HIDE_MS = 2000L

    private fun armAutoHide() {
        // Cancels the pending hide before posting, so each call restarts the full AUTO_HIDE_MS
        // countdown instead of stacking timers.
        hideHandler.removeCallbacks(hideRun)
        hideHandler.postDelayed(hideRun, AUTO_HIDE_MS)
    }

    const val ROLL_UP_GRAVITY = Gravity.END

    /** @param shown the level the slider opens at (clamped to 0..100). */
    fun toggle(
        anchor: View,
        shown: Int,
        onPick: ((Int) -> Unit)?
    ) {
        // Any open popup is closed whatever its anchor, and nothing new opens, so a second tap on
        // any volume button only closes it.
        if (popup != null) {
            dismiss()
            return
        }
        open(anchor, shown, onPick)
    }

    /** The video's volume popup: opens at [videoLevel] and routes drags
     * through [setVideo]. */
    fun toggleVideo(anchor: View, onPick: ((Int) -> Unit)?) {
        if (popup != null) {
            dismiss()
            return
        }
        open(anchor, videoLevel(anchor.context), onPick, video = true)
    }

    private fun open(
        anchor: View,
        shown: Int,
        onPick: ((Int) -> Unit)?,
        video: Boolean = false
    ) {
        // Closes any previous popup so its dismiss listener clears shared state before the new
        // fields are set.
        dismiss()
        val ctx = anchor.context
        // The playback volume a video slider puts back when it mutes.
        val restore = level(ctx)
        val t = ThemeModule.get()
        val host = FrameLayout(ctx)
        // Inflating against a throwaway FrameLayout without attaching fills root.layoutParams from
        // the layout, and their width and height size the PopupWindow.
        val root = LayoutInflater.from(ctx).inflate(R.layout.popup_voice_volume, host, false)
        val inset = root.layoutParams
        val seek = root.findViewById<SeekBar>(R.id.sbVoiceVolume)
        root.background = t.cardAccent()
        val accent = ColorStateList.valueOf(t.accent())
        seek.progressTintList = accent
        seek.thumbTintList = accent
        seek.progressBackgroundTintList = ColorStateList.valueOf(t.iconTint())
        seek.max = 100
        seek.progress = shown.coerceIn(0, 100)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Only user input refreshes the auto-hide countdown.
                    armAutoHide()
                    // The voice slider is the playback volume; the video
                    // slider also decides whether videos are heard.
                    if (video) setVideo(ctx, progress, restore) else set(ctx, progress)
                    onPick?.invoke(progress)
                }
            }

            override fun onStartTrackingTouch(s: SeekBar) {}

            override fun onStopTrackingTouch(s: SeekBar) {}
        })
        val win = PopupWindow(root, inset.width, inset.height, true)
        win.animationStyle = 0
        win.isOutsideTouchable = true
        win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Close the popup if its anchor leaves the window.
        val attach = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                dismiss()
            }
        }
        // Runs on every close path (timer, outside tap, toggle or anchor detach) and undoes what
        // open set up, so later toggles see no popup.
        win.setOnDismissListener {
            hideHandler.removeCallbacks(hideRun)
            anchor.removeOnAttachStateChangeListener(attach)
            popup = null
            popupAnchor = null
            Log.i(TAG, "volume popup closed")
        }
        anchor.addOnAttachStateChangeListener(attach)
        popup = win
        popupAnchor = anchor
        // The timer starts at open, so an untouched popup closes after AUTO_HIDE_MS.
        armAutoHide()
        // yoff example: a popup 48px tall over a 40px anchor gives -88, which lifts the popup from
        // below the anchor to just above it.
        try {
            // Shown over the anchor, end-aligned with it.
            win.showAsDropDown(anchor, 0, -(inset.height + anchor.height), ROLL_UP_GRAVITY)
        } catch (e: Exception) {
            // The anchor's window may be gone by now.
            Log.w(TAG, "volume popup refused: $e")
            dismiss()
            return
        }
        Log.i(
            TAG,
            "volume popup open at $shown% (stored ${level(ctx)}%), " +
                    "end-aligned: popup ${inset.width}px over button ${anchor.width}px"
        )
    }

    fun dismiss() {
        val w = popup ?: return

        try {
            // On success, the dismiss listener set in open clears the shared fields.
            w.dismiss()
        } catch (e: Exception) {
            Log.w(TAG, "volume popup dismiss: $e")
            // With popup cleared, a later dismiss() from the attach
            // listener is a no-op.
            popup = null
            popupAnchor = null
        }
    }

    /** Close the popup if it is anchored to [anchor]. */
    fun dismissIfAnchor(anchor: View) {
        // Compares by identity, so only the very view the popup was opened from closes it.
        if (popupAnchor === anchor) dismiss()
    }

    fun isAnchor(anchor: View): Boolean = popup != null && popupAnchor === anchor
}
