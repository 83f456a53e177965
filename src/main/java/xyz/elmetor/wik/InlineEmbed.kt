/*
 * Runs at most one YouTube or Facebook embed at a time in a WebView stacked inside a card's box
 * directly above the poster, with a transparent catcher view above it. The player is driven only
 * by injected JavaScript: play, pause, seek, gain and full-screen commands go to the page, and a
 * 500 ms poll reads the state, mute and time back. All state lives in this singleton's fields on
 * the main thread; play() fills them, release() clears every one, and each asynchronous callback
 * checks that `web` is still the same WebView so answers from a released player are dropped. The
 * speaker is shared with the rest of the app through WikAudio claims owned by a per-play token. An
 * autoplay that cannot get the speaker plays muted until a tap, the video-sound setting or the
 * page's own control unmutes it. Full screen is first asked of the page, then falls back to a
 * dialog, and afterBind moves the player along with its post when rows are rebound.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Plays one YouTube or Facebook embed at a time in a WebView laid over a
 * card's poster, with a tap catcher above it, the card's own controls and
 * seek bar, and a dialog as the fallback full screen.
 */
object InlineEmbed: VolumeControl.Follower {

    private const val TAG = "WikEmbed"
    /**
     * Label passed with every speaker claim this object makes.
     */
    private const val CLAIM = "embed-inline"

    /**
     * With the 500 ms poll, the Facebook start script is sent at most 16 times, which is about 8
     * seconds, before the poll gives up on starting.
     */
    private const val START_TRIES = 16
    private const val STATE_POLL_MS = 500L
    /**
     * After a row is rebound away from the film, the player waits this long before release, so a
     * bind that shows the same post in another row can take it over first.
     */
    private const val GRACE_MS = 300L
    private const val FS_PEEK_MS = 120L
    /**
     * fsJudge reads the page's answer twice: at 120 ms it acts only on an explicit refusal, and at
     * 800 ms any answer short of the page's own view appearing sends the film to the dialog.
     */
    private const val FS_BOUND_MS = 800L
    /**
     * For one second after a seek, polled positions are ignored so the bar does not jump back to
     * the old position.
     */
    private const val SEEK_SETTLE_MS = 1000L
    /**
     * How long a "false" mute report is tolerated after we pushed a mute, before it is read as the
     * page's own control turning the sound on.
     */
    private const val REMUTE_BOUND_MS = 4_000L
    /**
     * Once this long has passed since the last play request, auto-hide may arm even if state 1 was
     * never reported.
     */
    private const val EMBED_ARM_BOUND_MS = 6_000L
    /**
     * First resend of the gain after opening; a second one follows at 4500 ms.
     */
    private const val GAIN_RETRY_MS = 1500L
    private const val BAND_FADE_MS = 250L
    /**
     * Equals View.INVISIBLE; showControls treats this value as "controls hidden" and puts the
     * catcher up to take the next tap.
     */
    private const val HIDDEN_WHILE_PLAYING = 4
    /** The longest film length the page is believed about, in seconds. */
    private const val MAX_LENGTH_S = 604800.0

    /**
     * pollState drops any state outside this set, and answers that are not integers, such as
     * "no-video", never reach the set check.
     */
    private val KNOWN_STATES = setOf(-1, 0, 1, 2, 3, 5) // unstarted, ended, playing, paused, buffering, cued

    private enum class Vendor { YOUTUBE, FACEBOOK }

    /**
     * Polls, retries and delayed releases are all posted here, so they run on the same thread as
     * the views they touch.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * The live player; non-null means a film is playing here, and it is the identity every late
     * callback compares against.
     */
    private var web: WebView? = null
    /**
     * The card box holding the player; null during the grace period after the row was rebound to
     * another post.
     */
    private var host: FrameLayout? = null
    private var poster: View? = null
    private var key: String? = null
    private var vendor = Vendor.YOUTUBE
    /**
     * True only for Facebook until the poll sees the video running or the tries run out.
     */
    private var starting = false
    private var startTries = 0
    /**
     * A fresh object per play, used as the owner of the speaker claim; callbacks compare it with
     * the current token so a loss reported for an older play cannot stop a newer one.
     */
    private var token: Any? = null
    /**
     * link, site and say feed the way-back band and the open-link action of the fallback dialog.
     */
    private var link = ""
    private var site = ""
    private var say: ((String) -> Unit)? = null
    /**
     * The film has no speaker claim and is held at gain 0; applyGain sends 0 whatever the level
     * while this is set.
     */
    private var autoMuted = false
    /**
     * Set when we pushed a mute; mutedReport waits for the page to confirm it before reading a
     * "false" as a person's unmute.
     */
    private var remuting = false
    private var remutingSince = 0L
    /** The last state the page reported that this controller acted on. */
    private var state = -1
    /** Started by autoplay rather than by a tap. */
    private var auto = false
    /**
     * True once state 1 was seen since the last non-running state; it lets auto-hide arm
     * immediately.
     */
    private var playSeen = false
    /**
     * Time of the last play request: opening, resume, or any non-running state; measured against
     * EMBED_ARM_BOUND_MS.
     */
    private var askedAt = 0L
    /**
     * Index 0 is the play/pause image and index 1 the volume image, as paintPlay and the glyph
     * updates read them.
     */
    private var controls: List<View> = emptyList()
    private var seek: FilmSeekBar? = null
    /**
     * Both in ms; a positive lengthMs is what makes the film seekable and puts the seek bar up.
     */
    private var timeMs = 0
    private var lengthMs = 0
    /**
     * Until this time, polled positions leave timeMs alone.
     */
    private var seekQuietUntil = 0L

    /**
     * Only plain digits with an optional fraction, so signs, exponents, "NaN" and "undefined" fail
     * before any number is parsed.
     */
    private val TIME_FIELD = Regex("""\d+(\.\d+)?""")

    /**
     * The auto-hide set for the card's controls; the last lambda repaints them from wanted() while
     * a player lives and is labelled "timer".
     */
    private val film = AutoHide.FilmSet(
        "embed",
        { controls.firstOrNull()?.context },
        { key },
        { VideoControls.sliderOpenOn(withSeek(controls, seek)) },
        { if (web != null) showControls(wanted(), key, "timer") },
    )

    /**
     * Buffering counts as running, so a stall does not flip the glyph to play or drop the
     * screen-awake hold.
     */
    private fun runs(state: Int) = state == 1 || state == 3

    /** The state the play glyph was last painted from, -1 before any. */
    private var reported = -1

    /**
     * Gives "youtube" or "facebook"; used in logs and as the kind handed to InlineVideo.bindEmbed.
     */
    private fun vendorName(v: Vendor) = v.name.lowercase(Locale.ROOT)

    /**
     * Receives drags from the card's seek bar; only the committed position acts, and previews are
     * ignored.
     */
    private val seekOwner = object : FilmSeekBar.Owner {
        override fun seekStarted() {
            Log.i(TAG, "seek drag kind=${vendorName(vendor)} by=inline")
            showWhileRunning("seek")
        }
        override fun seekTo(ms: Int) = seekCommit(ms)
        override fun seekPreview(ms: Int) {}
    }

    /**
     * Only a change in width or height triggers resize, not a move; the change is posted so it
     * lands after the current layout pass.
     */
    private val follow = View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) main.post { resize(v) }
    }

    /** Sits above the player and lifts the controls when they are hidden. */
    private var catcher: View? = null

    /** The page's own full screen view. */
    private var custom: View? = null
    /**
     * Must be called when we close the page's view ourselves, so the WebView leaves its
     * full-screen state too.
     */
    private var customCallback: WebChromeClient.CustomViewCallback? = null

    /** Our own full screen dialog. */
    private var full: Dialog? = null
    /**
     * Root of our dialog; showCustom puts the page's own view here while the dialog is up.
     */
    private var fullRoot: FrameLayout? = null
    /**
     * Back-press callback registered only while the page's own view is up.
     */
    private var back: OnBackPressedCallback? = null
    /**
     * Weak so a finished activity's window is not kept alive by the awake hold.
     */
    private var awakeWin: WeakReference<Window>? = null
    private var activity: WeakReference<Activity>? = null
    /** Generation of the full screen request; a late answer for an older one is ignored. */
    private var fsGen = 0
    /**
     * Non-zero while a full-screen ask is pending; it blocks a second ask, gates fsJudge and the
     * fallback, and is zeroed when the ask is answered either way.
     */
    private var fsAskedAt = 0L
    /**
     * Time of the last ask, kept after it was answered, so showCustom can tell a grant that
     * arrives after the dialog is up ("script-late").
     */
    private var fsLastAsk = 0L
    private var startedAt = 0L
    /**
     * VolumeControl.follow is registered at the first play and only then.
     */
    private var followed = false

    /**
     * Counts only films started by a tap or adopted by a person; an autoplay is not "playing"
     * here.
     */
    fun playing(): Boolean = web != null && !auto
    fun liveCount(): Int = if (web != null) 1 else 0
    fun isAutoKey(k: String): Boolean = web != null && auto && key == k

    /**
     * Identity check: the key is given only for the box that hosts the live player.
     */
    fun keyIn(box: View): String? = if (host === box) key else null

    /**
     * Stops only an autoplay; a film a person started is left alone.
     */
    fun parkAuto(why: String) {
        if (web != null && auto) release(why)
    }

    /** Offers the embed to InlineVideo for autoplay, or unbinds the box when it is not one we play. */
    fun offer(
        activity: AppCompatActivity,
        box: FrameLayout,
        poster: View,
        controls: List<View>,
        key: String,
        embed: String,
        link: String,
        site: String,
        say: (String) -> Unit,
    ) {
        // Same detection order as play(): an embed that yields a YouTube id is treated as YouTube
        // even if a Facebook id would match too.
        val vendor = when {
            WikWebView.youTubeId(embed) != null -> Vendor.YOUTUBE
            WikWebView.facebookId(embed) != null -> Vendor.FACEBOOK
            else -> null
        }
        if (vendor == null) {
            // The box's embed is not one this player can run, so InlineVideo forgets any binding
            // for it.
            InlineVideo.unbindEmbed(box)
        } else {
            // InlineVideo calls this lambda when it decides to autoplay the card; it starts the
            // same player with auto = true.
            InlineVideo.bindEmbed(key, vendorName(vendor), box) {
                play(
                    activity, box, poster, controls, key, embed, link, site, say,
                    auto = true,
                )
            }
        }
    }

    /**
     * A passive claim that may take the speaker from others; the loss callback is posted and
     * checks the token, so a loss reported after a newer play began is ignored.
     */
    private fun claimFor(claim: Any): Boolean = WikAudio.claimPassive(claim, CLAIM) {
        Log.i(TAG, "the speaker was taken by something else in the app -- stopping the inline player")
        main.post { if (token === claim) release("the speaker was taken") }
    }

    /** Takes the speaker only if nobody holds it; an autoplaying film that loses it goes silent. */
    private fun claimIfFreeFor(claim: Any): Boolean = WikAudio.claimPassiveIfFree(claim, CLAIM) {
        // An autoplay only goes silent and keeps playing, while a film a person started is
        // stopped.
        Log.i(TAG, "the speaker was taken by something else in the app -- the autoplaying embed goes silent")
        main.post {
            if (token === claim) {
                if (auto) silence("the speaker was taken") else release("the speaker was taken")
            }
        }
    }

    /**
     * Listener for the app's video-sound setting: when it is turned on, a muted autoplay tries
     * only a free speaker, while a muted tapped film claims it; when it is turned off, any audible
     * film goes silent.
     */
    override fun onVideoSound(on: Boolean) {
        if (web == null) return
        when {
            on && autoMuted -> if (auto) hearAuto("video sound turned on")
                else unmute("video sound turned on")
            !on && !autoMuted -> silence("video sound turned off")
        }
    }

    /**
     * Unlike unmute, this neither adopts the film nor changes the video-sound setting, so the film
     * stays an autoplay.
     */
    private fun hearAuto(why: String) {
        if (web == null || !autoMuted || !auto) return
        val t = token ?: return
        // A refusal leaves the film muted and changes nothing.
        if (!claimIfFreeFor(t)) {
            Log.i(TAG, "stays silent $key ($why) -- the speaker is not free by=inline")
            return
        }
        autoMuted = false
        remuting = false
        remutingSince = 0L
        // Falls back to level 0 when the activity is gone, which paints the muted glyph and sends
        // gain 0.
        val level = activity?.get()?.let { VolumeControl.level(it.applicationContext) } ?: 0
        (controls.getOrNull(1) as? ImageView)
            ?.setImageResource(VolumeControl.glyph(level))
        // autoMuted is already false here, so applyGain sends the real level rather than 0.
        applyGain(level)
        Log.i(
            TAG,
            "heard $key ($why) at level $level by=inline vendor=${vendorName(vendor)} auto=true",
        )
    }

    /**
     * A no-op when already muted, so repeated calls do not restart the re-mute timer.
     */
    private fun silence(why: String) {
        if (web == null || autoMuted) return
        // Marks our own mute as pending, so a "false" the page reports before it takes effect is
        // not read as a person's unmute.
        remuting = true
        remutingSince = SystemClock.elapsedRealtime()
        autoMuted = true
        applyGain(0)
        // The speaker claim is given up, but the token stays, so a later hearAuto or unmute claims
        // again under the same owner.
        token?.let(WikAudio::release)
        (controls.getOrNull(1) as? ImageView)
            ?.setImageResource(VolumeControl.glyph(0))
        Log.i(
            TAG,
            "silent $key ($why) by=inline vendor=${vendorName(vendor)}",
        )
    }

    /** A person took over an autoplaying film: it is no longer an autoplay. */
    private fun adopt(why: String) {
        // Only an autoplay can be adopted; the film then counts as a person's and parkAuto no
        // longer stops it.
        if (web == null || !auto) return
        auto = false
        InlineVideo.cover()
        Log.i(TAG, "adopted $key ($why) by=inline")
    }

    /**
     * Unmuting needs a speaker claim; on refusal the person is told and the mute is pushed again.
     */
    private fun unmute(why: String) {
        if (web == null || !autoMuted) return
        val t = token ?: return
        if (!claimFor(t)) {
            Log.i(TAG, "not unmuting $key ($why) -- the speaker was refused by=inline")
            say?.invoke(tr(R.string.video_could_not_play_toast))
            // Push the mute again in case the page already turned itself audible.
            remuting = true
            // Starts the REMUTE_BOUND_MS window in which mutedReport waits for the page to
            // confirm.
            remutingSince = SystemClock.elapsedRealtime()
            applyGain(0)
            return
        }
        // An unmuted autoplay becomes a person's film, the same as adopt().
        autoMuted = false
        if (auto) {
            auto = false
            InlineVideo.cover()
        }
        // The app-wide video-sound setting is turned on, so later films start audible too.
        activity?.get()?.let {
            VolumeControl.setVideoSound(it.applicationContext, true, "unmuted an embed ($why)")
        }
        val level = activity?.get()?.let { VolumeControl.level(it.applicationContext) } ?: 0
        (controls.getOrNull(1) as? ImageView)
            ?.setImageResource(VolumeControl.glyph(level))
        applyGain(level)
        Log.i(
            TAG,
            "unmuted $key ($why) at level $level by=inline vendor=${vendorName(vendor)}",
        )
    }

    /**
     * Builds the player and returns false when it did not start. A tap claims the speaker outright
     * and gives up without it; an autoplay takes only a free speaker and otherwise plays muted.
     */
    fun play(activity: AppCompatActivity, box: FrameLayout, poster: View,
             controls: List<View>, key: String, embed: String, link: String,
             site: String, say: (String) -> Unit, auto: Boolean = false): Boolean {
        // The old player is released before the vendor is checked, so a tap on an unplayable embed
        // still stops the current film.
        if (web != null) release("another card started")
        if (!auto) InlineVideo.embedPausedByPerson(key, false)
        if (!auto) InlineVideo.yieldForTap("an embed was tapped")
        val v = when {
            WikWebView.youTubeId(embed) != null -> Vendor.YOUTUBE
            WikWebView.facebookId(embed) != null -> Vendor.FACEBOOK
            else -> {
                Log.w(
                    TAG,
                    "not a youtube or facebook embed, not playing it inline: ${embed.substringBefore("?")}"
                )
                return false
            }
        }
        val w = WebView(activity)
        val token = Any()
        // Whether sound is wanted at all, under the autoplay or the tap setting; when it is false
        // no claim is tried and the film starts muted.
        val heard =
            if (auto)
                VolumeControl.autoplayHeard(activity.applicationContext)
            else VolumeControl.tapHeard(activity.applicationContext)
        // Short-circuits, so no claim is made when sound is not wanted.
        val heldSpeaker = heard && if (auto) claimIfFreeFor(token) else claimFor(token)
        // A tap that wants sound but is refused the speaker does not play at all; an autoplay in
        // the same case plays muted.
        if (!auto && heard && !heldSpeaker) {
            Log.i(
                TAG,
                "not playing $key inline -- the speaker was refused",
            )
            // The WebView was never attached or loaded, so it is only destroyed here.
            try { w.destroy() } catch (e: Exception) {
                Log.w(TAG, "destroy: $e")
            }
            return false
        }
        if (!auto) InlineVideo.cover()
        WikWebView.configure(w, WikWebView.Mode.EMBED)
        // The renderer-gone callback is bound to this WebView; a player started later is not
        // affected by it.
        w.webViewClient = WikWebView.embedClient(activity, say) {
            // Only the live player this client belongs to may be released by it.
            main.post { if (w === web) release("the renderer is gone") }
        }
        // Page requests for its own full screen are routed to showCustom and hideCustom.
        w.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                showCustom(view, callback)
            }

            override fun onHideCustomView() {
                hideCustom()
            }
        }
        // Poster size is read now and passed to loadEmbed, before the WebView exists in the
        // layout.
        val pw = poster.width
        val ph = poster.height
        // Index + 1 puts the WebView directly above the poster, since a FrameLayout draws later
        // children on top.
        box.addView(w, box.indexOfChild(poster) + 1, sized(poster))
        // The catcher starts GONE; showControls makes it visible only while the controls are
        // hidden and no dialog is up.
        val cat = View(activity).apply {
            visibility = View.GONE
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            setOnClickListener { catcherTap() }
        }
        catcher = cat
        // Placed above the WebView, so while it is visible a tap reaches catcherTap instead of the
        // page.
        box.addView(cat, box.indexOfChild(w) + 1, sized(poster))
        this.poster = poster
        poster.addOnLayoutChangeListener(follow)
        this.controls = controls
        timeMs = 0
        lengthMs = 0
        seekQuietUntil = 0L
        // The seek bar is found from the first control and owned by seekOwner; it stays hidden
        // until a length arrives.
        seek = seekFor(controls)
        // Touches on the controls or the seek bar call the guard, which keeps the set showing
        // while the film runs.
        AutoHide.Fade.guard(withSeek(controls, seek)) { showWhileRunning("") }
        vendor = v
        // Facebook's video has to be started by script.
        starting = v == Vendor.FACEBOOK
        startTries = 0
        // Muted whenever no speaker claim is held, whether sound was unwanted or refused.
        autoMuted = !heldSpeaker
        this.auto = auto
        (controls.getOrNull(1) as? ImageView)?.setImageResource(
            VolumeControl.glyph(
                if (heldSpeaker)
                    VolumeControl.level(
                        activity.applicationContext,
                    )
                else 0,
            ),
        )
        // Assumed running at open, so the first non-running report counts as a transition and
        // repaints the controls.
        state = 1
        playSeen = false
        // Starts auto-hide afresh; the poll arms it once state 1 is seen or the 6 s bound passes.
        film.reset("opening")
        reported = -1
        askedAt = SystemClock.elapsedRealtime()
        showControls(wanted(), key, "opening")
        // Removing first keeps a single poll chain even when a player is replaced.
        main.removeCallbacks(pollRun)
        main.postDelayed(pollRun, STATE_POLL_MS)

        // The gain is re-sent whenever this WebView is attached to a window again, for example
        // after moving rows or into the dialog, but only while it is still the live player.
        w.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (web === w) this@InlineEmbed.activity?.get()?.let {
                    applyGain(VolumeControl.level(it.applicationContext))
                }
            }
            override fun onViewDetachedFromWindow(v: View) {}
        })

        // These fields are set after the views are in place; the poll posted above runs no sooner
        // than 500 ms, so it sees them.
        web = w
        this.host = box
        this.key = key
        this.token = token
        this.link = link
        this.site = site
        this.say = say
        this.activity = WeakReference(activity)
        startedAt = SystemClock.elapsedRealtime()
        // The poster size and the muted flag go to the loader; web is already set, so release()
        // can tear everything down on refusal.
        if (!WikWebView.loadEmbed(w, embed, true, pw, ph, !heldSpeaker)) {
            release("the loader refused it")
            return false
        }
        Log.i(
            TAG,
            "playing $key by=inline live=1 box=${pw}${ph} vendor=${vendorName(v)} muted=${!heldSpeaker} auto=$auto video sound=$heard",
        )

        // Registers for volume and video-sound changes at the first play.
        if (!followed) {
            VolumeControl.follow(this)
            followed = true
        }
        // First gain, sent right away; the page may not listen yet, so two resends follow.
        applyGain(VolumeControl.level(activity.applicationContext))
        // The player may not listen yet; say the gain again a little later.
        main.postDelayed({
            if (web === w) applyGain(VolumeControl.level(activity.applicationContext))
        }, GAIN_RETRY_MS)
        // Second resend at 4.5 s; both resends are skipped if another player has taken over by
        // then.
        main.postDelayed({
            if (web === w) applyGain(VolumeControl.level(activity.applicationContext))
        }, 4500)
        return true
    }

    /**
     * App volume changes reach the player; while autoMuted, applyGain sends 0 regardless.
     */
    override fun onPlaybackVolume(percent: Int) { applyGain(percent) }

    /** Reads the player's state, mute and time every STATE_POLL_MS while it lives. */
    private val pollRun = object : Runnable {
        // The chain ends by itself once web is null; release() also removes any pending run.
        override fun run() {
            pollState()
            if (web != null) main.postDelayed(this, STATE_POLL_MS)
        }
    }

    /**
     * Each poll runs three reads: state, mute (only while muted) and time. The state answer drives
     * the Facebook start loop, the play glyph, the screen-awake hold and auto-hide.
     */
    private fun pollState() {
        val w = web ?: return
        try {
            // A page that left the vendor's player URL is treated as gone and released.
            if (!stillThePlayer(w)) {
                release("the page navigated away from the player")
                return
            }
            // evaluateJavascript returns a JSON-encoded string, so the quotes are trimmed before
            // parsing as an integer.
            w.evaluateJavascript(stateJs(vendor)) { raw ->
                val n = raw?.trim('"')?.toIntOrNull() ?: return@evaluateJavascript
                // The answer arrives later; a player released or replaced meanwhile is ignored.
                if (web !== w || n !in KNOWN_STATES) return@evaluateJavascript
                // Facebook start loop: each poll that does not see it running sends startJs again,
                // for example tries 1 to 16 at 500 ms apart, about 8 s.
                if (starting && !runs(n)) {
                    if (startTries < START_TRIES) {
                        val tries = ++startTries
                        if (stillThePlayer(w)) {
                            w.evaluateJavascript(startJs(vendor, autoMuted)) { reply ->
                                if (tries == 1) Log.i(
                                    TAG,
                                    "start -> ${vendorName(vendor)}: $reply by=inline",
                                )
                            }
                        }
                        return@evaluateJavascript
                    }
                    // Out of tries; states other than -1 fall through to the normal handling
                    // below.
                    starting = false
                    Log.w(
                        TAG,
                        "${vendorName(vendor)} film did not start in $START_TRIES tries -- the set is shown by=inline",
                    )
                    // Still unstarted means our script never took, so the film is treated as
                    // paused: controls fully shown and the screen-awake hold dropped.
                    if (n == -1) {
                        state = 2
                        film.reset("did not start")
                        playSeen = false
                        showControls(0, key, "did not start")
                        awake(false, null, "did not start")
                        return@evaluateJavascript
                    }
                }
                // Unstarted reports otherwise change nothing, not even the glyph.
                if (n == -1) return@evaluateJavascript
                // reported drives the glyph and playTap's choice between pause and play.
                reported = n
                paintPlay(controls, runs(n))
                // Reached only when a running state is seen while starting, and the gain is sent
                // now that the video plays.
                if (starting) {
                    starting = false
                    Log.i(
                        TAG,
                        "${vendorName(vendor)} film started by script after $startTries tries by=inline",
                    )
                    activity?.get()?.let { applyGain(VolumeControl.level(it.applicationContext)) }
                }
                // The window is held awake while running and let go otherwise.
                awake(runs(n), activity?.get()?.window, "state $n")
                val now = SystemClock.elapsedRealtime()
                if (n == 1) playSeen = true
                // Any non-running state resets playSeen and restarts the 6 s arm bound from now.
                if (!runs(n)) { playSeen = false; askedAt = now }
                // Auto-hide is allowed or not from the state, whether play was seen, and whether
                // the arm bound has passed.
                val allowed = AutoHideFilm.embedRuns(
                    n,
                    playSeen,
                    now - askedAt >= EMBED_ARM_BOUND_MS,
                )
                val hiddenBefore = film.hidden
                val runningBefore = film.running
                film.runs(
                    allowed,
                    if (!allowed) "not playing (state $n)"
                    else if (playSeen) "start"
                    else "bound $EMBED_ARM_BOUND_MS ms (state $n)",
                )
                // The controls are repainted only if the film set's hidden or running flag
                // actually changed.
                if (film.hidden != hiddenBefore || film.running != runningBefore) {
                    showControls(wanted(), key, "state $n")
                }
                // The controls are repainted only when running turns into not running or back.
                if (n != state) {
                    // state is only a record of transitions; a change between two running states,
                    // such as 1 to 3, is stored but neither logged nor repainted.
                    val old = state
                    state = n
                    if (runs(old) != runs(n)) {
                        Log.i(
                            TAG,
                            "${vendorName(vendor)} state $old -> $n by=inline",
                        )
                        showControls(wanted(), key, if (runs(n)) "running" else "not running")
                    }
                }
            }
            // The mute is read only while we hold the film muted; mutedReport acts on it.
            if (autoMuted) w.evaluateJavascript(mutedJs(vendor)) { raw ->
                mutedReport(w, raw?.trim('"'))
            }
            // Position and length are read on every poll, muted or not.
            w.evaluateJavascript(timeJs(vendor)) { raw ->
                timeReport(w, raw?.trim('"'))
            }
        } catch (e: Exception) {
            Log.w(TAG, "pollState: $e")
        }
    }

    /** Whether the WebView still shows the vendor's player page. */
    private fun stillThePlayer(w: WebView): Boolean {
        // A null or blank URL, or about:blank, counts as still the player, as before the page has
        // loaded.
        val url = w.url ?: return true
        if (url.isBlank() || url == "about:blank") return true
        return when (vendor) {
            Vendor.YOUTUBE -> url.startsWith(WikWebView.YT_PAGE_ORIGIN)
            Vendor.FACEBOOK -> url.startsWith("https://www.facebook.com/plugins/video.php?")
        }
    }

    /**
     * For YouTube the page keeps window.__wikState. For Facebook the state is derived from the
     * video element: "-1" until our start script set __wikStarted, then ended 0, paused 2,
     * readyState below 3 reported as 3 (buffering), else 1.
     */
    private fun stateJs(v: Vendor) = when (v) {
        Vendor.YOUTUBE -> "String(window.__wikState)"
        Vendor.FACEBOOK ->
        "(function(){if(!window.__wikStarted)return '-1';var v=document.querySelector('video');" +
                "if(!v)return 'no-video';if(v.ended)return '0';if(v.paused)return '2';" +
        "if(v.readyState<3)return '3';return '1';})()"
    }

    /**
     * "none" and "no-video" are neither "true" nor "false", so mutedReport ignores them.
     */
    private fun mutedJs(v: Vendor) = when (v) {
        Vendor.YOUTUBE -> "String(window.__wikMuted)"
        Vendor.FACEBOOK ->
        "(function(){if(!window.__wikStarted)return 'none';var v=document.querySelector('video');" +
                "if(!v)return 'no-video';return String(v.muted);})()"
    }

    /** What the page reports about its mute while we keep it muted. A "false"
     *  right after our own re-mute is given REMUTE_BOUND_MS to settle; after
     *  that it is taken as the page's own control turning the sound on. */
    private fun mutedReport(w: WebView, raw: String?) {
        // Acts only while the film is live, held muted and still on the player page.
        if (web !== w || !autoMuted || !stillThePlayer(w)) return
        // "true" confirms a mute we pushed and ends the wait.
        if (raw == "true") {
            if (remuting) {
                remuting = false
                Log.i(
                    TAG,
                    "the page reports our re-mute applied -- ${vendorName(vendor)} by=inline"
                )
            }
        } else if (raw == "false"
            && (!remuting || SystemClock.elapsedRealtime() - remutingSince >= REMUTE_BOUND_MS)) {
            if (remuting) {
                remuting = false
                Log.w(
                    TAG,
                    "the page never reported our re-mute in $REMUTE_BOUND_MS ms -- reading it again"
                )
            }
            Log.i(
                TAG,
                "the page turned audible by its own control -- ${vendorName(vendor)} by=inline",
            )
            // unmute may be refused the speaker, and then pushes the mute again and restarts the
            // wait.
            unmute("vendor control")
        }
    }

    /**
     * Both vendors answer "position|length" in seconds, parsed by parseTime.
     */
    private fun timeJs(v: Vendor) = when (v) {
        Vendor.YOUTUBE -> "String(window.__wikTime)+'|'+String(window.__wikDur)"
        Vendor.FACEBOOK -> "(function(){if(!window.__wikStarted)return 'none';" +
            "var v=document.querySelector('video');if(!v)return 'no-video';" +
            "return String(v.currentTime)+'|'+String(v.duration);})()"
    }

    /**
     * Seconds with three decimals in the root locale, so the separator is always a dot: 83456 ms
     * gives "83.456". YouTube gets a seekTo message posted only to the YouTube origin; Facebook
     * sets currentTime, and only after our start.
     */
    private fun seekJs(v: Vendor, ms: Int): String {
        val s = "%.3f".format(Locale.ROOT, ms / 1000.0)
        return when (v) {
            Vendor.YOUTUBE -> "(function(){var f=document.querySelector('iframe');if(!f||!f.contentWindow)" +
                "return 'no-frame';" +
                "f.contentWindow.postMessage(JSON.stringify({event:'command',func:'seekTo',args:[$s,true]}),'https://www.youtube.com');" +
                "return 'sent';})()"
            Vendor.FACEBOOK -> "(function(){var v=document.querySelector('video');" +
                "if(!v)return 'no-video';if(!window.__wikStarted)return 'not-started';try{v.currentTime=$s;}" +
                "catch(_){return 'refused';}return 'sent';})()"
        }
    }

    /** Position and length in ms from the page's answer, or null when the
     *  answer is not two finite numbers with a positive length no longer
     *  than MAX_LENGTH_S. */
    internal fun parseTime(raw: String?): IntArray? {
        // Examples: "12.5|300" gives [12500, 300000]; "350|300" clamps the position to the length
        // and gives [300000, 300000]; "NaN|300" fails the pattern; "5|0" fails the length check.
        val parts = raw?.split('|') ?: return null
        // Anything but exactly one separator, such as "no-video" or "1|2|3", is rejected.
        if (parts.size != 2) return null
        if (!TIME_FIELD.matches(parts[0]) ||
            !TIME_FIELD.matches(parts[1])) return null
        val cur = parts[0].toDoubleOrNull() ?: return null
        val dur = parts[1].toDoubleOrNull() ?: return null
        if (!cur.isFinite() || !dur.isFinite() || cur < 0 || dur <= 0) return null
        if (dur > MAX_LENGTH_S) return null
        // The longest accepted length, 604800 s, becomes 604800000 ms, which still fits in an Int.
        val d = Math.round(dur * 1000).toInt()
        // A tiny length can round to zero, for example 0.0001 s gives 0 ms, and is rejected.
        if (d <= 0) return null
        return intArrayOf(Math.round(Math.min(cur, dur) * 1000).toInt().coerceIn(0, d), d)
    }

    /**
     * The length is stored on every report, and the controls are repainted only when that makes
     * the film seekable or no longer seekable, which happens when the first length arrives.
     */
    private fun timeReport(w: WebView, raw: String?) {
        if (web !== w || !stillThePlayer(w)) return
        val n = parseTime(raw) ?: return
        val was = seekable()
        lengthMs = n[1]
        // Right after a seek the reported position may still be the old one.
        if (SystemClock.elapsedRealtime() >= seekQuietUntil) timeMs = n[0]
        if (seekable() != was) {
            Log.i(TAG, "${vendorName(vendor)} length $lengthMs ms reported -- " +
                "seek bar ${if (seekable()) "" else "off"} by=inline")
            showControls(wanted(), key, "length")
        }
        // The bar is updated even during the quiet time, then with the committed position.
        seek?.showPosition(timeMs, lengthMs)
    }

    /**
     * No seek bar while either full screen is up or while the row is rebound away.
     */
    private fun seekable(): Boolean =
        web != null && host != null && full == null && custom == null && lengthMs > 0

    /**
     * The seek bar is handled as one more control for fading and showing.
     */
    private fun withSeek(ctl: List<View>, s: FilmSeekBar?): List<View> =
        if (s != null) ctl + s else ctl

    /**
     * Setting the owner is what routes this bar's drags to seekCommit.
     */
    private fun seekFor(ctl: List<View>): FilmSeekBar? {
        val first = ctl.firstOrNull() ?: return null
        val s = VideoControls.seekIn(first) ?: return null
        s.setOwner(seekOwner)
        return s
    }

    /**
     * The seek is optimistic: the position jumps to the target at once, and polls leave it alone
     * for SEEK_SETTLE_MS.
     */
    private fun seekCommit(ms: Int) {
        val w = web ?: return
        if (!seekable() || !stillThePlayer(w)) {
            Log.i(TAG, "seek dropped -- no seekable film by=inline")
            return
        }
        // Example: a drag to 400000 ms on a 300000 ms film commits 300000.
        val target = ms.coerceIn(0, lengthMs)
        timeMs = target
        seekQuietUntil = SystemClock.elapsedRealtime() + SEEK_SETTLE_MS
        // Captured so the log in the async reply describes this seek even if the player changes.
        val vendor = this.vendor
        val length = lengthMs
        try {
            w.evaluateJavascript(seekJs(vendor, target)) { reply ->
                Log.i(
                    TAG,
                    "seek -> ${vendorName(vendor)}$target$length$reply by=inline",
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "seek: $e")
        }
        // Keeps the controls showing after a seek while the film runs.
        showWhileRunning("seek")
        seek?.showPosition(target, lengthMs)
    }

    /**
     * The YouTube page starts itself, so only a literal is returned. For Facebook the script sets
     * __wikStarted, which unlocks the state, mute and time reports, and mutes before playing when
     * we hold the film muted.
     */
    private fun startJs(vendor: Vendor, muted: Boolean) = when (vendor) {
        Vendor.YOUTUBE -> "'self-starting'"
        Vendor.FACEBOOK -> "(function(){var v=document.querySelector('video');" +
            "if(!v)return 'no-video';window.__wikStarted=1;" +
            (if (muted) "v.muted=true;" else "") + "try{v.play();}catch(_){}return 'sent';})()"
    }

    /**
     * The Facebook resume also sets __wikStarted, so the reports begin even if the start loop gave
     * up.
     */
    private fun resumeJs(v: Vendor) = when (v) {
        Vendor.YOUTUBE ->
            "(function(){var f=document.querySelector('iframe');if(!f||!f.contentWindow)return 'no-frame';" +
                "f.contentWindow.postMessage(JSON.stringify({event:'command',func:'playVideo',args:[]}),'*');" +
                "return 'sent';})()"
        Vendor.FACEBOOK -> "(function(){var v=document.querySelector('video');" +
            "if(!v)return 'no-video';window.__wikStarted=1;try{v.play();}catch(_){}return 'sent';})()"
    }

    /**
     * YouTube takes setVolume followed by an explicit mute or unMute, where position 0 mutes;
     * Facebook takes the volume from VolumeControl.gainOf and the muted flag.
     */
    private fun gainJs(v: Vendor, pos: Int) = when (v) {
        Vendor.YOUTUBE -> "(function(){var f=document.querySelector('iframe');if(!f||!f.contentWindow)return 'no-frame';" +
            "f.contentWindow.postMessage(JSON.stringify({event:'command',func:'setVolume',args:[${ytVolume(pos)}]}),'*');" +
            "f.contentWindow.postMessage(JSON.stringify({event:'command',func:${if (pos == 0) "'mute'" else "'unMute'"},args:[]}),'*');" +
            "return 'sent';})()"
        Vendor.FACEBOOK -> "(function(){var v=document.querySelector('video');" +
            "if(!v)return 'no-video';v.volume=${VolumeControl.gainOf(pos)};" +
            "v.muted=${pos == 0};return 'sent';})()"
    }

    /** YouTube's volume in 0..100; any positive position stays at least 1. */
    private fun ytVolume(pos: Int): Int =
        if (pos <= 0) 0 else maxOf(1, Math.round(VolumeControl.gainOf(pos) * 100f))

    /**
     * Pausing posts pauseVideo to the YouTube iframe or calls pause() on the Facebook video.
     */
    private fun pauseJs(v: Vendor) = when (v) {
        Vendor.YOUTUBE ->
            "(function(){var f=document.querySelector('iframe');if(!f||!f.contentWindow)return 'no-frame';" +
                "f.contentWindow.postMessage(JSON.stringify({event:'command',func:'pauseVideo',args:[]}),'*');" +
                "return 'sent';})()"
        Vendor.FACEBOOK -> "(function(){var v=document.querySelector('video');" +
            "if(!v)return 'no-video';try{v.pause();}catch(_){}return 'sent';})()"
    }

    /** Paints the play/pause glyph on the first control, only when it changes. */
    private fun paintPlay(ctl: List<View>, playing: Boolean) {
        // The glyph id is cached in the view's ivCardBadge tag, so a repaint with the same glyph
        // is skipped; playTap reads the same tag for its log.
        val view = ctl.firstOrNull() as? ImageView ?: return
        val glyph = VideoControls.playGlyph(playing)
        if (view.getTag(R.id.ivCardBadge) != glyph) {
            view.setImageResource(glyph)
            view.setTag(R.id.ivCardBadge, glyph)
            view.contentDescription = VideoControls.playWords(playing)
        }
    }

    /** The card's play control was tapped. Returns false when it is not our film. */
    fun playTap(box: View, k: String): Boolean {
        // The choice between pause and play comes from the last reported state, not from the glyph
        // shown.
        val w = web
        val ours = w != null && host === box && key == k
        val running = ours && runs(reported)
        val glyph = if (ours) controls.firstOrNull()?.getTag(R.id.ivCardBadge) else null
        val branch = if (!ours) "start" else if (running) "pause" else "play"
        Log.i(
            TAG,
            "play control tap kind=${if (ours) vendorName(vendor) else "card"} " +
                "glyph=${if (glyph == R.drawable.ic_pause_24) "pause" else "play"} " +
                "reported=${if (ours) reported else -1} branch=$branch by=inline",
        )
        // Not our film: false tells the caller to handle the tap as a start.
        if (w == null || !ours) return false
        // The page left the player: the tap is consumed and nothing is sent, and the next poll
        // releases the player.
        if (!stillThePlayer(w)) return true
        // Not running: the person-paused mark is cleared, a muted film is unmuted (which may be
        // refused), and play is asked.
        if (!running) {
            InlineVideo.embedPausedByPerson(k, false)
            if (autoMuted) unmute("play control")
            resume(box)
            return true
        }
        // A pause by a person is recorded, and starting is cleared so the Facebook start loop does
        // not undo the pause.
        InlineVideo.embedPausedByPerson(k, true)
        starting = false
        val vendor = this.vendor
        try {
            w.evaluateJavascript(pauseJs(vendor)) { reply ->
                Log.i(TAG, "pause -> ${vendorName(vendor)}: $reply by=inline")
                // Polls at once after the reply, so the glyph does not wait for the next 500 ms
                // tick.
                if (web === w) pollState()
            }
        } catch (e: Exception) {
            Log.w(TAG, "pause: $e")
        }
        showWhileRunning("play control")
        return true
    }

    /**
     * Only for the box hosting the live player; the request time restarts the auto-hide arm bound.
     */
    fun resume(box: View) {
        val w = web ?: return
        if (host !== box || !stillThePlayer(w)) return
        askedAt = SystemClock.elapsedRealtime()
        val vendor = this.vendor
        try {
            w.evaluateJavascript(resumeJs(vendor)) { reply ->
                Log.i(TAG, "resume -> ${vendorName(vendor)}: $reply")
            }
        } catch (e: Exception) {
            Log.w(TAG, "resume: $e")
        }
    }

    /**
     * Example: 130 is sent as 100 and -5 as 0; while autoMuted every call sends 0.
     */
    private fun applyGain(percent: Int) {
        val w = web ?: return
        if (!stillThePlayer(w)) return
        val pos = if (autoMuted) 0 else percent.coerceIn(0, 100)
        val vendor = this.vendor
        try {
            w.evaluateJavascript(gainJs(vendor, pos)) { reply ->
                Log.i(
                    TAG,
                    "gain pos $pos% -> ${VolumeControl.gainOf(pos)} (youtube ${ytVolume(pos)}) -> ${vendorName(vendor)}: $reply",
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "gain: $e")
        }
    }

    /**
     * Full screen is asked of the YouTube iframe or the Facebook video. The outcome is recorded in
     * window.__wikFs: "no-api", "asked", then "ok" or "refused:" with the error name cut to
     * letters and at most 40 of them, matching FS_ANSWER.
     */
    private fun fsJs(v: Vendor) = "(function(){" + when (v) {
        Vendor.YOUTUBE -> "var f=document.querySelector('iframe');if(!f||!f.contentWindow)return 'no-frame';var t=f;"
        Vendor.FACEBOOK -> "var v=document.querySelector('video');if(!v)return 'no-video';var t=v;"
    } + "if(!t.requestFullscreen){window.__wikFs='no-api';return 'no-api';}" +
        "window.__wikFs='asked';try{var p=t.requestFullscreen();" +
        "if(p&&p.then){p.then(function(){window.__wikFs='ok';}," +
        "function(e){window.__wikFs='refused:'+String((e&&e.name)||'Error').replace(/[^A-Za-z]/g,'').slice(0,40);});}}" +
        "catch(e){window.__wikFs='refused:'+String((e&&e.name)||'Error').replace(/[^A-Za-z]/g,'').slice(0,40);}return 'asked';})()"

    /** The only answers the full screen script can leave; anything else reads as "other". */
    private val FS_ANSWER = Regex(
        "^(asked|ok|no-frame|no-video|no-api|refused:[A-Za-z]{1,40})$",
    )

    /** Asks the page for full screen; if it cannot or does not grant it in
     *  time, our own dialog takes the film instead. */
    fun fullScreen() {
        // One ask at a time, and none while either full screen is up.
        val w = web ?: return
        if (activity?.get() == null || full != null || custom != null || fsAskedAt != 0L)
            return
        // Going full screen counts as a person taking over: a muted film is unmuted (which may be
        // refused), otherwise it is adopted.
        if (autoMuted) unmute("full screen") else adopt("full screen")
        // Stops if the live player changed during the calls above.
        if (web !== w) return
        // A new generation makes every pending judge or fallback for an older ask return early.
        val gen = ++fsGen
        val vendor = this.vendor
        val asked = SystemClock.elapsedRealtime()
        fsLastAsk = asked
        fsAskedAt = asked
        // Off the player page, the dialog is used at once.
        if (!stillThePlayer(w)) { fullScreenFallback(w, gen, vendor, "not-the-player"); return }
        try {
            w.evaluateJavascript(fsJs(vendor)) { answer ->
                val r = answer?.trim('"').orEmpty()
                // Answers that prove there is no way to ask fall back at once; "asked" waits for
                // fsJudge.
                when (r) {
                    "no-api", "no-frame", "no-video" -> fullScreenFallback(w, gen, vendor, "no-grant:$r")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "full screen script: $e")
            fullScreenFallback(w, gen, vendor, "no-grant:script-error")
            return
        }
        main.postDelayed({ fsJudge(w, gen, vendor, last = false) }, FS_PEEK_MS)
        main.postDelayed({ fsJudge(w, gen, vendor, last = true) }, FS_BOUND_MS)
    }

    /**
     * Returns early once the ask was answered, because showCustom zeroes fsAskedAt and bumps
     * fsGen, or once the dialog is up. At the peek only a refusal falls back; at the bound,
     * "asked", "ok" or anything else without the page's own view also falls back.
     */
    private fun fsJudge(w: WebView, gen: Int, vendor: Vendor, last: Boolean) {
        if (gen != fsGen || fsAskedAt == 0L || web !== w || full != null || custom != null) return
        if (!stillThePlayer(w)) {
            fullScreenFallback(w, gen, vendor, "not-the-player")
            return
        }
        try {
            w.evaluateJavascript("String(window.__wikFs)") { answer ->
                val r = answer?.trim('"').orEmpty()
                // Unexpected page strings are logged only as "other".
                val canonical = if (FS_ANSWER.matches(r)) r else "other"
                if (canonical.startsWith("refused:") || last)
                    fullScreenFallback(w, gen, vendor, "no-grant:$canonical")
            }
        } catch (e: Exception) {
            Log.w(TAG, "full screen answer: $e")
            // When the answer cannot be read, only the final check falls back.
            if (last) fullScreenFallback(w, gen, vendor, "no-grant:unread")
        }
    }

    /**
     * Zeroing fsAskedAt makes this run at most once per ask, whichever check gets here first.
     */
    private fun fullScreenFallback(w: WebView, gen: Int, vendor: Vendor, result: String) {
        if (gen != fsGen || fsAskedAt == 0L || web !== w || full != null || custom != null) return
        val after = SystemClock.elapsedRealtime() - fsAskedAt
        fsAskedAt = 0L
        Log.i(
            TAG,
            "full screen attempt way=fallback via=dialog vendor=${vendorName(vendor)} result=$result after=${after}ms by=inline",
        )
        fallbackFullScreen()
    }

    /**
     * The WebView is moved out of the card into a full-screen dialog, while the poster stays in
     * the box. The catcher and seek bar are hidden and auto-hide is held until the dialog is
     * dismissed.
     */
    private fun fallbackFullScreen() {
        val w = web ?: return
        val a = activity?.get() ?: return
        if (full != null || custom != null) return
        val d = a.resources.displayMetrics.density
        // Rounds to the nearest pixel: 16 dp at density 1.5 is 24.5, giving 24.
        fun dp(i: Int) = (i * d + 0.5f).toInt()
        val root = FrameLayout(a).apply { setBackgroundColor(0xFF000000.toInt()) }
        val holder = FrameLayout(a)
        (w.parent as? ViewGroup)?.removeView(w)
        holder.addView(w, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER,
        ))
        root.addView(holder, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))

        // The band with the way back fades out a while after it was last shown.
        val handle = Ref.ObjectRef<View?>()
        // Fades the band to transparent over 250 ms, then makes it invisible so it no longer takes
        // touches.
        val lay = Runnable { handle.element?.animate()?.alpha(0f)?.setDuration(BAND_FADE_MS)?.withEndAction {
            handle.element?.visibility = View.INVISIBLE
        } }
        // Every touch anywhere in the dialog brings the band back and restarts its fade timer.
        val dialog = object : Dialog(a, R.style.Theme_Wik_ViewerDialog) {
            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                bandShow(handle, lay)
                return super.dispatchTouchEvent(ev)
            }
        }
        // Copied now, since release() clears link and say while the band's actions may still run.
        val openLink = link
        val sayTo = say
        // The band is labelled with the site, or with the link's host when the site is blank; its
        // two actions close the dialog and open the link.
        val back = WikFullScreen.band(a, site.ifBlank { WikWebView.hostOf(openLink) },
            { try { dialog.dismiss() } catch (e: Exception) {
                Log.w(TAG, "dismiss: $e")
            } },
            {
                Log.i(TAG, "open in $site from full screen: ${openLink.substringBefore("?")}")
                WikLinks.openUrl(a, openLink, sayTo)
            })
        // The Ref is filled only now; the fade runnable and touch handler built above reach the
        // band through it.
        handle.element = back
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply {
            setMargins(0, 0, 0, dp(16))
        }
        root.addView(back, lp)
        dialog.setContentView(root)
        // On any dismiss the fade is cancelled, and the player returns to its box or is released.
        dialog.setOnDismissListener {
            main.removeCallbacks(lay)
            back.animate().cancel()
            leaveFullScreen()
        }
        // With full set, seekable() is false and the catcher stays hidden.
        full = dialog
        fullRoot = root
        catcher?.visibility = View.GONE
        seek?.let(VideoControls::seekGone)
        film.hold("full screen up")
        try {
            // The band's bottom margin grows by the system bottom inset, so it sits above the
            // navigation area.
            WikFullScreen.dress(dialog, root, "card full screen") { _, systemBottom ->
                back.layoutParams = (back.layoutParams as FrameLayout.LayoutParams).apply {
                    setMargins(0, 0, 0, dp(16) + systemBottom)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "full-screen dress: $e")
        }
        // The band is shown after the dialog, so its 3 s fade starts when it is visible.
        dialog.show()
        bandShow(handle, lay)
        try {
            dialog.window?.let {
                WindowCompat.getInsetsController(it, it.decorView).hide(WindowInsetsCompat.Type.systemBars())
            }
        } catch (e: Exception) {
            Log.w(TAG, "hide bars: $e")
        }
        // For Facebook the video is stretched over the dialog.
        fill(w, true, "dialog up")
        w.post { Log.i(TAG, "our full screen up by=inline box=${w.width}${w.height}") }
    }

    /** Shows the band fully and arms its fade. */
    private fun bandShow(handle: Ref.ObjectRef<View?>, runnable: Runnable) {
        // Without a band there is nothing to show or arm.
        val b = handle.element ?: return
        main.removeCallbacks(runnable)
        b.animate().cancel()
        b.alpha = 1f
        b.visibility = View.VISIBLE
        // Any earlier fade is cancelled above, so only this 3 s timer remains.
        main.postDelayed(runnable, 3_000)
    }

    /** Stretches Facebook's video over the whole page, or takes that back. */
    private fun fill(w: WebView, on: Boolean, why: String) {
        // Only Facebook's video gets the fill style, and only on the player page.
        if (vendor != Vendor.FACEBOOK || !stillThePlayer(w)) return
        try {
            w.evaluateJavascript(fillJs(on)) { reply ->
                Log.i(TAG, "facebook fill ${if (on) "" else "off"} " +
                    "($why) -> $reply by=inline")
            }
        } catch (e: Exception) {
            Log.w(TAG, "fill: $e")
        }
    }

    /**
     * "On" tags the video and adds one style element by id, once; "off" removes both and reports
     * "left" if either remains.
     */
    private fun fillJs(on: Boolean): String = if (on)
        "(function(){var v=document.querySelector('video');if(!v)return 'no-video';v.classList.add('__wikfill');" +
            "if(!document.getElementById('__wikfill')){var s=document.createElement('style');s.id='__wikfill';" +
            "s.textContent='video.__wikfill{position:fixed!important;left:0!important;top:0!important;width:100vw!important;height:100vh!important;object-fit:contain!important;background:#000!important;z-index:2147483646!important}';" +
            "(document.head||document.documentElement).appendChild(s);}return 'on';})()"
    else
        "(function(){var s=document.getElementById('__wikfill');if(s&&s.parentNode)s.parentNode.removeChild(s);" +
            "var l=document.querySelectorAll('video.__wikfill');for(var i=0;i<l.length;i++)l[i].classList.remove('__wikfill');" +
            "return document.getElementById('__wikfill')||document.querySelector('video.__wikfill')?'left':'off';})()"

    /** Our dialog closed: the player goes back into its box beside the poster, or is released when the box is gone. */
    private fun leaveFullScreen() {
        // The page's own view, if up, is closed first, so the player is whole before it moves.
        val dialog = full ?: return
        if (custom != null) exitCustom()
        full = null
        fullRoot = null
        // web is null if the film was released while the dialog was up.
        val w = web
        if (w != null) {
            fill(w, false, "dialog down")
            (w.parent as? ViewGroup)?.removeView(w)
            val box = host
            val p = poster
            // Back beside the poster only if the box is still on screen; otherwise the film has
            // nowhere to go and is released.
            if (box != null && p != null && box.isAttachedToWindow) {
                box.addView(w, box.indexOfChild(p) + 1, sized(p))
                // The catcher is placed again above the returned player.
                placeCatcher(box, p)
                film.show("full screen down")
                showControls(wanted(), key, "full screen down")
                Log.i(TAG, "our full screen down -- back in its box by=inline")
            } else {
                Log.i(TAG, "our full screen down -- its box is gone by=inline")
                release("the row was gone when full screen closed")
            }
            // Only dismisses if the dialog is still showing.
            try { if (dialog.isShowing) dialog.dismiss() }
            catch (e: Exception) { Log.w(TAG, "dismiss: $e") }
        }
    }

    /** Called after every row bind. The film follows its post when the post
     *  lands in another row; a row rebound to another post lets the film go. */
    fun afterBind(box: FrameLayout, boundKey: String?, controls: List<View>, poster: View) {
        // A row with no post forgets its embed binding.
        if (boundKey == null) InlineVideo.unbindEmbed(box)
        // The row shows another post or none: its controls get the idle look, and a seek bar left
        // from an earlier film is hidden and cleared, but never the live one.
        if (web == null || boundKey == null || boundKey != key) {
            paintPlay(controls, false)
            AutoHide.Fade.clear(controls)
            val stale = controls.firstOrNull()?.let(VideoControls::seekOf)
            if (stale != null && stale !== this.seek) {
                VideoControls.seekGone(stale)
                stale.clear()
            }
        }
        val w = web ?: return
        // Same post in a visible box: the film stays with it, possibly in a new row.
        if (boundKey != null && boundKey == key && box.visibility == View.VISIBLE) {
            // Moved rows: the old row's controls are restored and unguarded, and the player is
            // moved unless the dialog holds it.
            if (host !== box) {
                AutoHide.Fade.clear(this.controls)
                seek?.let { VideoControls.seekGone(it); it.clear() }
                AutoHide.Fade.unguard(withSeek(this.controls, seek))
                seek = null
                showControls(View.VISIBLE, key, "moved")
                paintPlay(this.controls, false)
                this.poster?.removeOnLayoutChangeListener(follow)
                if (full == null) {
                    (w.parent as? ViewGroup)?.removeView(w) // full screen keeps it
                    box.addView(w, box.indexOfChild(poster) + 1, sized(poster))
                }
                placeCatcher(box, poster)
                poster.addOnLayoutChangeListener(follow)
                this.poster = poster
                Log.i(TAG, "the film of $key followed its post into another row by=inline live=1")
            }
            // Same row or new, the film takes this row's controls and seek bar and guards them.
            host = box
            this.controls = controls
            seek = seekFor(controls)
            AutoHide.Fade.guard(withSeek(controls, seek)) { showWhileRunning("") }
            showControls(wanted(), key, "bind")
        } else if (host === box) {
            if (full == null) (w.parent as? ViewGroup)?.removeView(w)
            catcher?.let { it.visibility = View.GONE; (it.parent as? ViewGroup)?.removeView(it) }
            this.poster?.removeOnLayoutChangeListener(follow)
            this.poster = null
            host = null
            AutoHide.Fade.unguard(withSeek(this.controls, seek))
            seek?.let { VideoControls.seekGone(it); it.clear() }
            seek = null
            this.controls = emptyList()
            // Released only if no bind took the film back and no full screen holds it; the
            // controls are not restored because the row shows another post.
            main.postDelayed({
                if (web === w && host == null && custom == null && full == null)
                    release("the row was rebound to another post", false)
            }, GRACE_MS)
        }
    }

    private fun showControls(v: Int, k: String?, why: String) {
        // The catcher shows only while the controls are hidden (INVISIBLE) and no dialog is up.
        catcher?.visibility = if (v == View.INVISIBLE && full == null) View.VISIBLE else View.GONE
        paintPlay(controls, web != null && runs(reported))
        val s = seek
        val first = controls.firstOrNull()
        // The seek bar joins the controls only when they are not GONE and the film is seekable;
        // otherwise it is hidden.
        if (s != null && first != null && v != View.GONE && seekable()) {
            VideoControls.placeSeek(s, first, 0, 0)
            VideoControls.show(withSeek(controls, s), v)
        } else {
            VideoControls.show(controls, v)
            if (s != null) VideoControls.seekGone(s)
        }
    }

    /** The visibility the controls should have now. */
    private fun wanted(): Int =
        if (film.hidden) HIDDEN_WHILE_PLAYING else View.VISIBLE

    /** Puts the catcher right above the player, or above the poster when the player is elsewhere. */
    private fun placeCatcher(box: FrameLayout, p: View) {
        val cat = catcher ?: return
        (cat.parent as? ViewGroup)?.removeView(cat)
        val w = web
        // Above the player when it sits in this box, otherwise above the poster, as while the
        // dialog holds the player.
        val a = if (w != null && w.parent === box) box.indexOfChild(w) else box.indexOfChild(p)
        box.addView(cat, a + 1, sized(p))
    }

    /**
     * A tap on the catcher brings the controls back. showWhileRunning does nothing when the film
     * is not running, so they are then shown directly.
     */
    private fun catcherTap() {
        val playing = web != null && film.running
        Log.i(
            TAG,
            "box tap kind=${vendorName(vendor)} playing=$playing icons=hidden " +
                    "action=show by=inline",
        )
        showWhileRunning("")
        if (!playing) showControls(wanted(), key, "")
    }

    /**
     * Lets other code bring the controls back while the film runs.
     */
    fun nudge(why: String) = showWhileRunning(why)

    /** Another control on the card was touched. */
    fun touched(box: View, why: String) {
        // Touches on a card that is not hosting the film are ignored.
        if (host !== box) return
        // A slider touch on a muted film unmutes it when the video-sound setting is on.
        if (autoMuted && why == "slider") {
            val ctx = box.context
            if (VolumeControl.videoSound(ctx)) {
                unmute(why)
                showWhileRunning(why)
                return
            }
        }
        // Only a slider touch with video sound on adopts an autoplay.
        if (why == "slider" && VolumeControl.videoSound(box.context)) {
            adopt(why)
        }
        showWhileRunning(why)
    }

    /**
     * Logs the tap for any card, but only our card's controls are shown.
     */
    fun volumeTap(box: View) {
        val ours = host === box && web != null
        Log.i(
            TAG,
            "volume tap kind=${if (ours) vendorName(vendor) else "card"} " +
                    "playing=${ours && runs(state)} state=${if (ours) state else -1} by=inline",
        )
        if (ours) showWhileRunning("slider")
    }

    /**
     * Nothing happens during the rebind grace (no host) or while auto-hide is not running.
     */
    private fun showWhileRunning(why: String) {
        if (web == null || host == null) return
        if (!film.running) return
        film.show(why)
        showControls(wanted(), key, why)
    }

    /** Layout params the size of the poster, centered. */
    private fun sized(poster: View): FrameLayout.LayoutParams {
        // Uses the laid-out size when known, else the poster's layout params, where -1 is
        // MATCH_PARENT.
        val lp = poster.layoutParams
        val w = if (poster.width > 0) poster.width else lp?.width ?: -1
        val h = if (poster.height > 0) poster.height else lp?.height ?: -1
        return FrameLayout.LayoutParams(w, h, Gravity.CENTER)
    }

    /** The poster changed size: the player and the catcher follow it. */
    private fun resize(poster: View) {
        val w = web ?: return
        // Stale posters and sizes not yet laid out are ignored.
        if (this.poster !== poster || poster.width <= 0 || poster.height <= 0) return
        val lp = w.layoutParams as? FrameLayout.LayoutParams ?: return
        // Unchanged sizes are skipped, so setting the params does not start another layout round.
        if (lp.width == poster.width && lp.height == poster.height) return
        lp.width = poster.width
        lp.height = poster.height
        w.layoutParams = lp
        val cat = catcher
        val clp = cat?.layoutParams as? FrameLayout.LayoutParams
        if (cat != null && clp != null) {
            clp.width = poster.width
            clp.height = poster.height
            cat.layoutParams = clp
        }
        Log.i(TAG, "the player follows its poster to ${poster.width}${poster.height} by=inline")
    }

    /**
     * A stop tap on a muted film unmutes it instead; otherwise the film is marked paused by a
     * person and torn down.
     */
    fun stop(box: View) {
        if (host !== box || web == null) return
        if (autoMuted) {
            unmute("")
            return
        }
        key?.let { InlineVideo.embedPausedByPerson(it, true) }
        release("tapped to stop")
    }

    /**
     * A no-op when no film is live.
     */
    fun releaseAll(why: String) {
        if (web != null) release(why)
    }

    /** Keeps the screen on while the film runs. */
    private fun awake(on: Boolean, w: Window?, why: String) {
        // Turning on with a new window moves the hold there; turning on with a null window changes
        // nothing.
        val held = awakeWin?.get()
        if (!on) {
            awakeWin = null
            if (held != null) ScreenAwake.let(held, "inline_embed", why)
        } else if (w != null && held !== w) {
            if (held != null) ScreenAwake.let(held, "inline_embed", "moved")
            awakeWin = WeakReference(w)
            ScreenAwake.hold(w, "inline_embed", why)
        }
    }

    /** The page asked for its own full screen: its view goes over our dialog, or over the activity. */
    private fun showCustom(view: View, callback: WebChromeClient.CustomViewCallback) {
        // The page's view goes into the dialog root while our dialog is up, else into the
        // activity's content view.
        val a = activity?.get()
        val holder = fullRoot ?: a?.findViewById<FrameLayout>(android.R.id.content)
        val w = web
        // Refused requests are answered through the callback, so the page does not stay in
        // full-screen state.
        if (a == null || holder == null || custom != null || w == null) {
            callback.onCustomViewHidden(); return
        }
        val asked = fsAskedAt
        val now = SystemClock.elapsedRealtime()
        // "script" when our ask was pending, "script-late" when the dialog already took over after
        // our ask, and "site" when the page's own control asked.
        val via = if (asked != 0L) "script" else if (fsLastAsk != 0L && full != null) "script-late" else "site"
        val since = if (asked != 0L) asked else fsLastAsk
        // Answers the ask, so pending fsJudge checks return early.
        fsAskedAt = 0L
        fsGen++
        Log.i(
            TAG,
            "full screen attempt way=custom via=$via vendor=${vendorName(vendor)} result=ok" +
                (if (via != "site") " after=${now - since}" else "") +
                (if (fullRoot != null) "dialog" else "screen") + " by=inline",
        )
        custom = view
        customCallback = callback
        // The fill style is taken off while the page's view is up; hideCustom puts it back.
        if (full != null) fill(w, false, "page full screen in the dialog")
        // Without the dialog the card's catcher and seek bar are hidden and auto-hide is held, as
        // the dialog does.
        if (full == null) {
            catcher?.visibility = View.GONE
            seek?.let(VideoControls::seekGone)
            film.hold("page full screen up")
        }
        view.setBackgroundColor(0xFF000000.toInt())
        holder.addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        try {
            WindowCompat.getInsetsController(a.window, a.window.decorView)
                .hide(WindowInsetsCompat.Type.systemBars())
        } catch (e: Exception) {
            Log.w(TAG, "hide bars: $e")
        }
        // Back press leaves the page's full screen through exitCustom.
        val cb = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { exitCustom() }
        }
        (a as? AppCompatActivity)?.onBackPressedDispatcher?.addCallback(cb)
        back = cb
        Log.i(TAG, "the inline player went full screen by=inline")
    }

    /**
     * Used when we close the page's view, unlike onHideCustomView, which reports that the page
     * already closed it; the callback is read first because hideCustom clears it.
     */
    private fun exitCustom() {
        val callback = customCallback
        hideCustom()
        if (callback != null) {
            try { callback.onCustomViewHidden() }
            catch (e: Exception) { Log.w(TAG, "onCustomViewHidden: $e") }
        }
    }

    /**
     * Removes the page's view, the back callback and the hidden bars, then restores whichever
     * place the player is in.
     */
    private fun hideCustom() {
        val v = custom ?: return
        custom = null
        customCallback = null
        (v.parent as? ViewGroup)?.removeView(v)
        back?.remove()
        back = null
        activity?.get()?.let {
            try {
                WindowCompat.getInsetsController(it.window, it.window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            } catch (e: Exception) {
                Log.w(TAG, "show bars: $e")
            }
        }
        Log.i(TAG, "the inline player left full screen by=inline")
        val w = web
        // The row went away while the page was full screen.
        if (w != null && !w.isAttachedToWindow) {
            // Posted and re-checked, so a page view shown again in the meantime keeps the film.
            main.post { if (web === w && custom == null) release("the row scrolled off while full screen") }
            return
        }
        // Still inside our dialog: the Facebook fill comes back.
        if (w != null && full != null) fill(w, true, "page full screen left in the dialog")
        // Back on the card: the controls are shown again.
        if (w != null && full == null && host != null) {
            film.show("page full screen down")
            showControls(wanted(), key, "page full screen down")
        }
    }

    /** Tears the player down and frees the speaker. With `restoreBadge` the
     *  card's controls are shown once more as they were. */
    private fun release(why: String, restoreBadge: Boolean = true) {
        // The fields are read and cleared before any teardown, so every late callback that
        // compares web or token fails. The views, the speaker and the WebView are torn down
        // afterwards.
        val w = web ?: return
        val box = host
        val ctl = controls
        val claim = token
        val k = key
        val s = seek
        poster?.removeOnLayoutChangeListener(follow)
        poster = null
        web = null
        host = null
        controls = emptyList()
        key = null
        token = null
        seek = null
        timeMs = 0
        lengthMs = 0
        seekQuietUntil = 0L
        // The seek bar is hidden and cleared now, since the card may be bound to another post
        // next.
        s?.let { VideoControls.seekGone(it); it.clear() }
        main.removeCallbacks(pollRun)
        state = -1
        film.reset("released: $why")
        playSeen = false
        reported = -1
        AutoHide.Fade.unguard(withSeek(ctl, s))
        catcher?.let {
            catcher = null
            it.setOnClickListener(null)
            try { (it.parent as? ViewGroup)?.removeView(it) }
            catch (e: Exception) { Log.w(TAG, "catcher: $e") }
        }
        awake(false, null, why)
        vendor = Vendor.YOUTUBE
        starting = false
        startTries = 0
        autoMuted = false
        auto = false
        remuting = false
        remutingSince = 0L
        link = ""
        site = ""
        say = null
        // Cancels any pending full-screen judge or fallback.
        fsGen++
        fsAskedAt = 0L
        fsLastAsk = 0L
        if (custom != null) exitCustom()
        fullRoot = null
        full?.let {
            full = null
            // The dismiss listener is removed first so leaveFullScreen does not run for a released
            // player.
            try { it.setOnDismissListener(null); it.dismiss() }
            catch (e: Exception) { Log.w(TAG, "dismiss: $e") }
        }
        activity = null
        claim?.let(WikAudio::release)
        try { w.stopLoading() } catch (e: Exception) { Log.w(TAG, "stopLoading: $e") }
        try { w.onPause() } catch (e: Exception) { Log.w(TAG, "onPause: $e") }
        // The page is blanked before destroy, which stops its media.
        try { w.loadUrl("about:blank") } catch (e: Exception) { Log.w(TAG, "about:blank: $e") }
        try { (w.parent as? ViewGroup)?.removeView(w) }
        catch (e: Exception) { Log.w(TAG, "removeView: $e") }
        try { w.destroy() } catch (e: Exception) { Log.w(TAG, "destroy: $e") }
        // The old controls are put back for one paint: web is null, so they get the play glyph,
        // full visibility and no seek bar.
        if (restoreBadge && box != null) {
            controls = ctl
            showControls(0, k, "released")
            controls = emptyList()
        }
        Log.i(
            TAG,
            "released $k by=inline why=$why after=${SystemClock.elapsedRealtime() - startedAt}ms live=0",
        )
        // InlineVideo is told that no embed covers the cards any more.
        InlineVideo.uncovered()
    }
}
