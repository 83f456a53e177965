/*
 * The app's one arbiter of the speaker. Players never call AudioManager's focus methods
 * themselves: they claim here under an owner token and release with the same token. One claim
 * holds the speaker at a time. A newer claim takes it, and the old holder hears
 * AUDIOFOCUS_LOSS through its own callback. An active claim also holds the platform's audio focus;
 * a passive one (a WebView embed, whose page asks the platform itself) is only this object's
 * bookkeeping. A ring sits above the holder: it pauses the holder with a transient loss and, when
 * it ends, either gives it GAIN back or ends it with LOSS. Focus changes the platform sends reach
 * the claim they were requested for while that claim still holds. The mode readers at the bottom
 * tell a phone call apart for the ring, the anthem and the voice recorder.
 */
package xyz.elmetor.wik

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Who holds the speaker inside the app, and the platform focus behind it.
 *
 * While a ring sounds every other claim is refused: the incoming call outranks them all.
 */
object WikAudio {

    private const val TAG = "WikAudio"

    /** Platform focus changes are delivered here, on the thread every claim is made on. */
    private val main = Handler(Looper.getMainLooper())

    /**
     * One claim. [request] stays null for a passive claim and for a ring under Telecom's focus.
     * [last] is the last change handed to [onChange]: the same change twice is dropped, so a
     * transient loss that both the platform and this object report pauses a player only once.
     */
    private class Claim(
        val owner: Any,
        val name: String,
        val am: AudioManager?,
        val onChange: (Int) -> Unit,
    ) {
        var request: AudioFocusRequest? = null
        var last = AudioManager.AUDIOFOCUS_GAIN
    }

    /** The claim holding the speaker; while [ring] is set it is the one the ring paused. */
    private var holder: Claim? = null

    /** The ring sounding, if any. */
    private var ring: Claim? = null

    // ===== attributes

    /**
     * Media attributes with the content type [contentType] (AudioAttributes.CONTENT_TYPE_*: 1
     * speech, 2 music, 3 movie). The same value goes to the focus request and to the player, so
     * both describe the same stream.
     */
    fun attributes(contentType: Int): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(contentType)
            .build()

    /** The ringtone stream's attributes, for the ring and the ringtone previews. */
    fun ringAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    // ===== claims

    /**
     * Takes the speaker for [owner]: asks the platform for focus of kind [gain] (an
     * AudioManager.AUDIOFOCUS_GAIN* value) with [attrs], and on a grant ends the current holder
     * with LOSS. [onChange] hears the focus changes from then on. False when a ring sounds or the
     * platform refuses (a phone call); the current holder then keeps the speaker.
     */
    fun claim(
        ctx: Context,
        owner: Any,
        name: String,
        gain: Int,
        attrs: AudioAttributes,
        onChange: (Int) -> Unit,
    ): Boolean = take(ctx, owner, name, gain, attrs, onChange, ifFree = false)

    /** As [claim], but refused while another owner holds the speaker: it never takes it away. */
    fun claimIfFree(
        ctx: Context,
        owner: Any,
        name: String,
        gain: Int,
        attrs: AudioAttributes,
        onChange: (Int) -> Unit,
    ): Boolean = take(ctx, owner, name, gain, attrs, onChange, ifFree = true)

    /**
     * Takes the speaker for a player that asks the platform for focus itself (a WebView page):
     * no focus request is made here, the current holder is ended with LOSS all the same, and
     * [onTaken] runs when something else in the app takes the speaker. False while a ring sounds.
     */
    fun claimPassive(owner: Any, name: String, onTaken: () -> Unit): Boolean =
        takePassive(owner, name, onTaken, ifFree = false)

    /** As [claimPassive], but refused while another owner holds the speaker. */
    fun claimPassiveIfFree(owner: Any, name: String, onTaken: () -> Unit): Boolean =
        takePassive(owner, name, onTaken, ifFree = true)

    /**
     * Gives back whatever [owner] holds. The owner's callback is not told. A ring given back this
     * way lets the sound it paused resume, as the platform would.
     */
    fun release(owner: Any) {
        val r = ring
        if (r != null && r.owner === owner) endRing(r, resume = true)
        val h = holder
        if (h != null && h.owner === owner) {
            holder = null
            abandon(h)
            Log.i(TAG, "release ${h.name}")
        }
    }

    // ===== the ring

    /**
     * Starts the ring for [owner]. With [passiveFirst] the ring plays under the focus Telecom
     * already holds for the ringing call and asks the platform for nothing; otherwise it asks for
     * transient focus with [ringAttributes], and a refusal returns false. The holder it lands on
     * is paused with AUDIOFOCUS_LOSS_TRANSIENT and gives up its platform focus until
     * [releaseRing].
     */
    fun claimRing(
        app: Context,
        owner: Any,
        name: String,
        passiveFirst: Boolean,
        onChange: (Int) -> Unit,
    ): Boolean {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val c = Claim(owner, name, am, onChange)
        if (!passiveFirst) {
            if (am == null) {
                Log.w(TAG, "ring $name refused: no AudioManager")
                return false
            }
            val req = requestOf(c, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, ringAttributes())
            val res = am.requestAudioFocus(req)
            if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i(TAG, "ring $name refused by the platform result=$res mode=${modeName(am.mode)}")
                return false
            }
            c.request = req
        }
        val old = ring
        ring = c
        if (old != null) {
            // A ring replacing a ring: the holder is already paused under the old one.
            abandon(old)
            Log.i(TAG, "ring $name replaces ${old.name}")
            return true
        }
        val h = holder
        Log.i(TAG, "ring $name focus=${if (passiveFirst) "telecom" else "os"}" +
            (if (h != null) " pauses ${h.name}" else ""))
        if (h != null) {
            // The ring's own request comes first, so other apps stay quiet while the holder's
            // focus is given up.
            abandon(h)
            tell(h, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        }
        return true
    }

    /**
     * Ends [owner]'s ring. With [resumeInterrupted] the paused holder asks for its focus again
     * and hears GAIN (LOSS if the platform now refuses it); without it, as for an answered call,
     * the holder is ended with LOSS.
     */
    fun releaseRing(app: Context, owner: Any, resumeInterrupted: Boolean) {
        val r = ring
        if (r == null || r.owner !== owner) return
        Log.i(TAG, "ring ${r.name} end resume=$resumeInterrupted mode=${modeName(callMode(app))}")
        endRing(r, resumeInterrupted)
    }

    private fun endRing(r: Claim, resume: Boolean) {
        ring = null
        val h = holder
        if (h == null || !resume) {
            abandon(r)
            if (h != null) {
                holder = null
                tell(h, AudioManager.AUDIOFOCUS_LOSS)
            }
            return
        }
        // The holder asks again before the ring lets go, so no other app's sound slips in
        // between. A passive holder has nothing to ask for.
        val req = h.request
        val back = req == null ||
            h.am?.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        abandon(r)
        if (back) {
            Log.i(TAG, "${h.name} resumes after the ring")
            tell(h, AudioManager.AUDIOFOCUS_GAIN)
        } else {
            Log.i(TAG, "${h.name} refused its focus back after the ring -- ended")
            holder = null
            tell(h, AudioManager.AUDIOFOCUS_LOSS)
        }
    }

    // ===== the mode

    /** The platform's audio mode now (AudioManager.MODE_*). */
    fun callMode(ctx: Context): Int =
        (ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.mode
            ?: AudioManager.MODE_NORMAL

    /**
     * Whether [mode] is a telephony call: in call, screening or redirected. A communication mode
     * is left out, since a VoIP app can leave it set long after its call; the recorder's silence
     * watch covers a VoIP call that really holds the microphone.
     */
    fun isCallMode(mode: Int): Boolean = when (mode) {
        AudioManager.MODE_IN_CALL,
        AudioManager.MODE_CALL_SCREENING,
        AudioManager.MODE_CALL_REDIRECT -> true
        else -> false
    }

    /** Whether a phone call is on now. */
    fun inCall(ctx: Context): Boolean = isCallMode(callMode(ctx))

    /** The log name of an audio [mode]. */
    fun modeName(mode: Int): String = when (mode) {
        AudioManager.MODE_NORMAL -> "normal"
        AudioManager.MODE_RINGTONE -> "ringtone"
        AudioManager.MODE_IN_CALL -> "in_call"
        AudioManager.MODE_IN_COMMUNICATION -> "in_communication"
        AudioManager.MODE_CALL_SCREENING -> "call_screening"
        AudioManager.MODE_CALL_REDIRECT -> "call_redirect"
        AudioManager.MODE_COMMUNICATION_REDIRECT -> "communication_redirect"
        else -> "mode$mode"
    }

    // ===== inside

    private fun take(
        ctx: Context,
        owner: Any,
        name: String,
        gain: Int,
        attrs: AudioAttributes,
        onChange: (Int) -> Unit,
        ifFree: Boolean,
    ): Boolean {
        if (refused(owner, name, ifFree)) return false
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (am == null) {
            Log.w(TAG, "claim $name refused: no AudioManager")
            return false
        }
        val c = Claim(owner, name, am, onChange)
        val req = requestOf(c, gain, attrs)
        val res = am.requestAudioFocus(req)
        if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.i(TAG, "claim $name refused by the platform result=$res mode=${modeName(am.mode)}")
            return false
        }
        c.request = req
        install(c)
        return true
    }

    private fun takePassive(owner: Any, name: String, onTaken: () -> Unit, ifFree: Boolean): Boolean {
        if (refused(owner, name, ifFree)) return false
        // Only a loss for good ends a passive player; the page pauses and resumes itself.
        install(Claim(owner, name, null) { change ->
            if (change == AudioManager.AUDIOFOCUS_LOSS) onTaken()
        })
        return true
    }

    private fun refused(owner: Any, name: String, ifFree: Boolean): Boolean {
        val r = ring
        if (r != null) {
            Log.i(TAG, "claim $name refused: ${r.name} is sounding")
            return true
        }
        val h = holder
        if (ifFree && h != null && h.owner !== owner) {
            Log.i(TAG, "claim $name refused: ${h.name} holds the speaker")
            return true
        }
        return false
    }

    /** Makes [c] the holder; a different owner holding before it is ended with LOSS. */
    private fun install(c: Claim) {
        val old = holder
        holder = c
        if (old == null) {
            Log.i(TAG, "claim ${c.name}")
            return
        }
        abandon(old)
        if (old.owner === c.owner) {
            // The same owner claiming again (a resume) replaces its claim without a word.
            Log.i(TAG, "claim ${c.name} renewed")
            return
        }
        Log.i(TAG, "claim ${c.name} takes the speaker from ${old.name}")
        tell(old, AudioManager.AUDIOFOCUS_LOSS)
    }

    private fun requestOf(c: Claim, gain: Int, attrs: AudioAttributes): AudioFocusRequest =
        AudioFocusRequest.Builder(gain)
            .setAudioAttributes(attrs)
            .setOnAudioFocusChangeListener({ change -> fromPlatform(c, change) }, main)
            .build()

    /**
     * A change from the platform. A claim already replaced, or paused under the ring, hears
     * nothing more: a callback already posted may still arrive after it was abandoned.
     */
    private fun fromPlatform(c: Claim, change: Int) {
        if (c !== ring && (c !== holder || ring != null)) return
        Log.i(TAG, "${c.name} platform focus change $change")
        tell(c, change)
    }

    private fun tell(c: Claim, change: Int) {
        if (c.last == change) return
        c.last = change
        c.onChange(change)
    }

    /** Gives up [c]'s platform focus, if it asked for any; the request is kept for a re-ask. */
    private fun abandon(c: Claim) {
        val req = c.request ?: return
        c.am?.abandonAudioFocusRequest(req)
    }
}
