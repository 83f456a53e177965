/*
 * Drives one MediaPlayer shared by the incoming-call ring and the ringtone previews, with all
 * state held in the singleton's fields. ring and the two preview entry points screen their case
 * first, then call start, which claims audio focus through WikAudio under the owner token, opens
 * the sound and prepares it asynchronously. The prepared listener hands off to begin, which plays
 * and, for a region, arms the region-end timer, while focus changes go through onFocus. Every way
 * out (stopRing, stopPreview, completion, error, focus loss or a takeover) ends in halt, which
 * clears the state before releasing the player and the focus.
 */
package xyz.elmetor.wik

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

/**
 * Plays the ringtone for an incoming call, and the ringtone previews of the
 * picker and the trimmer. One player at a time: a ring refuses previews, and
 * a ring takes over from a running preview.
 *
 * A ring is skipped (and the reason logged) when a phone call is on, the
 * ringer mode is not Normal, or Do Not Disturb keeps calls out.
 *
 * Previews of a region stop when the region's span has played.
 */
object RingPlayer {

  /**
   * Every log line of the ring and the previews is written under this tag.
   */
  const val TAG = "WikRing"
  /** The stopRing reason for an answered call; the interrupted sound is not resumed. */
  const val ANSWERED = "answered"

  private enum class Mode { RING, PREVIEW }

  private val handler = Handler(Looper.getMainLooper())
  /**
   * One shared instance, so halt can cancel a pending region end with removeCallbacks; left
   * posted, it would stop whatever preview runs next.
   */
  private val regionEnd = Runnable { stopPreview("region_end") }

  /**
   * Identity token handed to every WikAudio claim and release, so the releases match the claims
   * made here.
   */
  private val owner = Object()
  /**
   * player and mode are set together in start and cleared together in halt. The MediaPlayer
   * listeners compare against player so that a player already replaced is ignored.
   */
  private var player: MediaPlayer? = null
  private var mode: Mode? = null
  private var appCtx: Context? = null
  /**
   * prepared turns true in begin; held turns true on a transient focus loss during a ring.
   * Together they decide whether a focus gain may call start.
   */
  private var prepared = false
  private var held = false
  private var ringStartedAt = 0L

  // ===== ring: a wake, one call

  /**
   * Starts the ring for [callId], unless a ring is already sounding or the
   * device should stay quiet.
   */
  fun ring(ctx: Context, callId: String) {
    val app = ctx.applicationContext

    if (mode == Mode.RING) {
      // A second wake while ringing never starts a second player.
      Log.i(TAG, "ring already on -- call=${callId.take(8)}")
      return
    }

    // A ring outranks a preview: the preview is halted before any quiet check, so it stops even
    // when the ring is then skipped.
    if (mode == Mode.PREVIEW) {
      halt("ring_took_over")
    }

    val am = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    // Without an AudioManager the ringer is taken as Normal, so only the call and DND checks can
    // keep the ring quiet.
    val ringer = am?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
    val id = Ringtones.effectiveId(app)

    val src = Ringtones.source(app, id)
    if (src is Ringtones.Source.Silent) {
      Log.i(TAG, "ring silent id=$id call=${callId.take(8)} ringer=${ringerName(ringer)}")
      return
    }

    val quietReason = quietReason(app, ringer)
    if (quietReason != null) {
      Log.i(
          TAG,
          "ring SKIPPED call=${callId.take(8)} id=$id ringer=${ringerName(ringer)} why=$quietReason",
      )
      return
    }

    val kind = if (src is Ringtones.Source.Custom) "custom" else "raw"

    // When Telecom reports this call ringing, the ring plays passively under
    // Telecom's focus; otherwise it claims the focus from the OS itself.
    val telecom = WikPush.telecomState(callId)
    val passive = telecom == "ringing"
    Log.i(
        TAG,
        "ring focus=${if (passive) "telecom" else "os"}" +
            (if (passive) "" else " why=$telecom") +
            " connections=${WikPush.liveConnections()} call=${callId.take(8)}",
    )

    // fromMs and toMs are both 0, so begin posts no region timer and the looping ring plays until
    // halted.
    if (start(app, Mode.RING, src, uri = null, loop = true, fromMs = 0, toMs = 0, what = "ring",
            passiveFirst = passive)) {
      Log.i(
          TAG,
          "ring start call=${callId.take(8)} id=$id source=$kind ringer=${ringerName(ringer)}",
      )
    }
    // A refusal was already logged by start().
  }

  /**
   * The call stopped ringing. Any sound the ring interrupted is resumed,
   * except when the call was answered.
   */
  fun stopRing(why: String) {
    if (mode != Mode.RING) return
    // Any reason other than the literal "answered", which is the value of ANSWERED, lets WikAudio
    // resume the interrupted sound; stopRing("rejected"), for example, resumes it.
    halt(why, resumeInterrupted = why != "answered")
  }

  /**
   * The checks run in order: an active phone call first, then the ringer mode, and Do Not Disturb
   * only in Normal mode; null means ring. For example, a Normal ringer with filter PRIORITY and
   * calls allowed only from starred senders gives dnd_priority.
   */
  private fun quietReason(app: Context, ringer: Int): String? {
    if (WikAudio.inCall(app)) {
      return "phone_call"
    }
    return when (ringer) {
      AudioManager.RINGER_MODE_SILENT -> "silent_mode"
      AudioManager.RINGER_MODE_VIBRATE -> "vibrate_mode"
      AudioManager.RINGER_MODE_NORMAL -> {
        val nm = app.getSystemService(NotificationManager::class.java)
        if (nm == null) null else
          when (val filter = nm.currentInterruptionFilter) {
            NotificationManager.INTERRUPTION_FILTER_UNKNOWN,
            NotificationManager.INTERRUPTION_FILTER_ALL -> null
            NotificationManager.INTERRUPTION_FILTER_PRIORITY ->
              if (dndLetsCallsThrough(nm)) null else "dnd_priority"
            NotificationManager.INTERRUPTION_FILTER_NONE -> "dnd_none"
            NotificationManager.INTERRUPTION_FILTER_ALARMS -> "dnd_alarms"
            else -> "dnd_$filter"
          }
      }
      // Unknown ringer mode: stay quiet and name it in the skip log.
      else -> "ringer_$ringer"
    }
  }

  /**
   * In PRIORITY mode a call rings through only when the policy allows calls
   * from anybody. An unreadable policy keeps the ring quiet.
   */
  private fun dndLetsCallsThrough(nm: NotificationManager): Boolean {
    return try {
      val policy = nm.notificationPolicy
      // Both must hold: the CALLS category is on and the senders are set to ANY, so calls allowed
      // from contacts only still return false.
      val callsAllowed = (policy.priorityCategories and
          NotificationManager.Policy.PRIORITY_CATEGORY_CALLS) != 0
      callsAllowed &&
          policy.priorityCallSenders == NotificationManager.Policy.PRIORITY_SENDERS_ANY
    } catch (e: Exception) {
      Log.w(TAG, "dnd policy unreadable: $e -- held quiet")
      false
    }
  }

  private fun ringerName(m: Int): String = when (m) {
    AudioManager.RINGER_MODE_SILENT -> "silent"
    AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
    AudioManager.RINGER_MODE_NORMAL -> "normal"
    else -> "mode$m"
  }

  // ===== preview

  /** The picker's preview of the ringtone [id]. */
  fun preview(ctx: Context, id: String) {
    val app = ctx.applicationContext
    // previewAllowed can halt a running preview even when it then refuses the new one.
    if (!previewAllowed(app)) return

    val src = Ringtones.source(app, id)
    if (src is Ringtones.Source.Silent) {
      Log.i(TAG, "preview none id=$id -- nothing to play (vibrate only)")
      return
    }
    if (start(app, Mode.PREVIEW, src, uri = null, loop = false, fromMs = 0, toMs = 0, what = "preview")) {
      Log.i(TAG, "preview start id=$id ringer=${ringerName(ringerOf(app))}")
      silentNote(app)
    }
  }

  /** The trimmer's preview: plays [uri] from [fromMs] and stops at [toMs]. */
  fun previewRegion(ctx: Context, uri: Uri, fromMs: Int, toMs: Int) {
    val app = ctx.applicationContext
    // This check runs before previewAllowed, so an empty or reversed region throws
    // IllegalArgumentException without halting a running preview; for example, 5000..5000 fails.
    require(toMs > fromMs) { "region $fromMs..$toMs" }
    if (!previewAllowed(app)) return

    if (start(app, Mode.PREVIEW, src = null, uri = uri, loop = false, fromMs = fromMs, toMs = toMs,
            what = "preview")) {
      Log.i(
          TAG,
          "preview start region=${fromMs}-${toMs} ms ringer=${ringerName(ringerOf(app))}",
      )
      silentNote(app)
    }
  }

  /** Logs when the ringer mode makes the preview inaudible. */
  private fun silentNote(app: Context) {
    val m = ringerOf(app)
    if (m != AudioManager.RINGER_MODE_NORMAL) {
      Log.i(TAG, "preview silent: ringer mode ${ringerName(m)} mutes the ring stream")
    }
  }

  fun stopPreview(why: String) {
    if (mode == Mode.PREVIEW) halt(why)
  }

  private fun previewAllowed(app: Context): Boolean {
    // A ringing call is never overlapped by a preview.
    if (mode == Mode.RING) {
      Log.i(TAG, "preview refused: a call is ringing")
      return false
    }
    // A new preview replaces the old one. This halt comes before the phone-call check, so a
    // refused request still stops the old preview.
    if (mode == Mode.PREVIEW) halt("next_preview")
    if (WikAudio.inCall(app)) {
      Log.i(TAG, "preview refused: a phone call is on")
      return false
    }
    return true
  }

  private fun ringerOf(app: Context): Int {
    val am = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    return am?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
  }

  // ===== the one pipeline behind both

  /**
   * Claims the speaker and starts preparing the player for [src], or for
   * [uri] when there is no source. A ring claims through WikAudio.claimRing
   * ([passiveFirst] passed on), a preview takes transient focus. Returns
   * false, with everything released, when the claim or the sound fails.
   */
  private fun start(
      app: Context,
      kind: Mode,
      src: Ringtones.Source?,
      uri: Uri?,
      loop: Boolean,
      fromMs: Int,
      toMs: Int,
      what: String,
      passiveFirst: Boolean = false,
  ): Boolean {
    // The same attributes go to the preview's focus request and to the player, so both describe
    // the same stream.
    val attrs = WikAudio.ringAttributes()

    // Focus is claimed before any player exists, so a refusal returns with nothing to release.
    val claimed = if (kind == Mode.RING) {
      WikAudio.claimRing(app, owner, "ring", passiveFirst) { change -> onFocus(change) }
    } else {
      WikAudio.claim(app, owner, "ring_preview",
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, attrs) { change -> onFocus(change) }
    }
    if (!claimed) {
      Log.w(TAG, "$what refused: the speaker was not granted" +
          if (WikAudio.inCall(app)) " (a phone call)" else "")
      return false
    }

    val p = MediaPlayer()
    try {
      p.setAudioAttributes(attrs)
      // A null src, as from previewRegion, takes the else branch and plays uri; a missing uri
      // throws into the catch below.
      when (src) {
        is Ringtones.Source.Raw -> {
          // A null descriptor becomes an exception, so the catch below releases the player and the
          // focus.
          val afd = app.resources.openRawResourceFd(src.res)
              ?: throw IllegalStateException("raw resource ${src.id} is compressed or missing")
          afd.use { p.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        }
        is Ringtones.Source.Custom -> p.setDataSource(src.file.absolutePath)
        // any other source plays the caller's URI
        else ->
          p.setDataSource(
              app,
              uri ?: throw IllegalArgumentException("$what: nothing to play"),
          )
      }
      p.isLooping = loop
      // Each listener first checks player == it, so a player halted or replaced while preparing is
      // ignored.
      p.setOnPreparedListener { it ->
        if (player != it) return@setOnPreparedListener
        // A region starts only once its seek has completed.
        if (fromMs > 0) {
          it.setOnSeekCompleteListener { sp ->
            if (player == sp) begin(sp, fromMs, toMs)
          }
          // SEEK_CLOSEST lands on the exact millisecond. Example: region 12000..42000 seeks to
          // 12000, starts when the seek completes, and the timer from begin stops it 30000 ms
          // later.
          it.seekTo(fromMs.toLong(), MediaPlayer.SEEK_CLOSEST)
        } else {
          begin(it, fromMs, toMs)
        }
      }
      // A ring loops, so completion ends a preview that has played to its end.
      p.setOnCompletionListener { if (player == it) halt("completed") }
      // Returning true keeps MediaPlayer from also calling the completion listener after an error.
      // Unlike a permanent focus loss, an error resumes the interrupted sound.
      p.setOnErrorListener { it, what, extra ->
        if (player == it) halt("error $what/$extra", resumeInterrupted = true)
        true
      }

      // The state is set before prepareAsync, so the prepared and seek listeners find player equal
      // to p.
      player = p
      mode = kind
      if (kind == Mode.RING) ringStartedAt = SystemClock.elapsedRealtime()
      appCtx = app
      prepared = false
      held = false
      p.prepareAsync()
      return true
    } catch (e: Exception) {
      Log.w(TAG, "$what could not open its sound: $e")
      // player is assigned only just above, so this reset matters when prepareAsync throws;
      // earlier failures leave the fields untouched.
      if (player == p) {
        player = null
        mode = null
      }
      try {
        p.release()
      } catch (re: Exception) {
        Log.w(TAG, "release: $re")
      }
      // The claim is undone by the matching release; a failed ring resumes the interrupted sound.
      if (kind == Mode.RING) {
        WikAudio.releaseRing(app, owner, true)
      } else {
        WikAudio.release(owner)
      }
      return false
    }
  }

  /**
   * Prepare settled: mark it ready and play it, unless the focus is away;
   * then it starts on the next focus gain.
   */
  private fun begin(p: MediaPlayer, fromMs: Int, toMs: Int) {
    // This is set even while held, so the next focus gain knows the player can start.
    prepared = true
    if (held) {
      Log.i(TAG, "ring ready but the focus is away -- it starts on GAIN")
      return
    }
    p.start()
    // Only a region preview has toMs above fromMs. The delay is the span length, counted from
    // playback start, because begin runs after the seek.
    if (toMs > fromMs) {
      handler.postDelayed(regionEnd, (toMs - fromMs).toLong())
    }
  }

  private fun onFocus(change: Int) {
    // A ring rides out transient losses and stops only on a permanent loss. A preview stops on
    // either kind of loss, and a can-duck loss leaves it playing.
    if (mode == Mode.RING) {
      when (change) {
        // A transient loss pauses the ring; it resumes on the next gain.
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
          // held is set even before prepare finishes, so begin waits for the gain instead of
          // starting.
          held = true
          val p = player
          if (p != null && prepared) {
            try {
              if (p.isPlaying) p.pause()
            } catch (e: Exception) {
              Log.w(TAG, "pause: $e")
            }
          }
          Log.i(TAG, "ring paused focus=$change")
        }
        AudioManager.AUDIOFOCUS_GAIN -> {
          if (!held) {
            Log.i(TAG, "ring focus gain -- already playing")
            return
          }
          held = false
          val p = player
          if (p != null && prepared) {
            try {
              p.start()
            } catch (e: Exception) {
              Log.w(TAG, "resume: $e")
            }
          }
          Log.i(TAG, "ring resumed")
        }
        // A permanent loss ends the ring; the log says how long it had rung.
        AudioManager.AUDIOFOCUS_LOSS ->
          halt(
              "focus_lost $change after_ms=" +
                  "${SystemClock.elapsedRealtime() - ringStartedAt}",
              false,
          )
        else -> Log.i(TAG, "ring focus change $change -- left as it is")
      }
      return
    }
    when (change) {
      AudioManager.AUDIOFOCUS_LOSS,
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> halt("focus_lost $change")
      else -> Log.i(TAG, "focus change $change -- still playing")
    }
  }

  /**
   * Stops and releases whatever is playing. For a ring, [resumeInterrupted]
   * tells WikAudio whether the sound the ring interrupted is resumed.
   */
  private fun halt(why: String, resumeInterrupted: Boolean = false) {
    // With no player this does nothing, so repeated stops are harmless.
    val p = player ?: return
    val was = mode
    val app = appCtx
    player = null
    mode = null
    prepared = false
    held = false
    handler.removeCallbacks(regionEnd)
    try {
      if (p.isPlaying) p.stop()
    } catch (e: Exception) {
      Log.w(TAG, "stop: $e")
    }
    try {
      p.release()
    } catch (e: Exception) {
      Log.w(TAG, "release: $e")
    }
    // A ring gives up its focus through releaseRing with the resume flag; anything else goes
    // through release.
    if (was == Mode.RING && app != null) {
      WikAudio.releaseRing(app, owner, resumeInterrupted)
    } else {
      WikAudio.release(owner)
    }
    val tag = if (was == Mode.RING) "ring stop" else "preview stop"
    val resumeFlag = if (was == Mode.RING) {
      " paused_sound=${if (resumeInterrupted) "resumed" else "stopped"}"
    } else {
      ""
    }
    Log.i(TAG, "$tag why=$why$resumeFlag")
  }
}
