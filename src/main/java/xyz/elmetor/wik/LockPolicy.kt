/*
 * Decides, from values the caller passes in, when the app lock prompts, when it relocks on return
 * to the foreground, when it hides dialogs or covers the screen, and how a failed device prompt is
 * handled. The prompt and relock decisions first go through effectiveOn, so a lock that is stored
 * as on is ignored on an unsecured device. The caller supplies clock readings and session state.
 * Nothing is stored here, so every result depends only on the arguments.
 */
package xyz.elmetor.wik

import androidx.biometric.BiometricManager

/**
 * The app-lock decisions, in one place, as pure functions.
 */
object LockPolicy {

  /** The three gates that can be locked, with their preference key and default state. */
  enum class Gate(val pref: String, val defaultOn: Boolean) {
    /**
     * WORDS and DELETE start switched on, while APP starts off until the user enables it.
     */
    WORDS("words", true),
    DELETE("delete", true),
    APP("app", false),
  }

  /** How long an authentication stays fresh. */
  const val FRESH_MS = 30_000L

  /**
   * Does this action need an authentication prompt? Nothing prompts while the lock is not effectively
   * on. The WORDS gate skips the prompt within [GRACE_MS] of the last authentication; every other gate
   * prompts on every action.
   */
  fun actionNeedsPrompt(gate: Gate, stored: Boolean, deviceSecure: Boolean, lastAuthAt: Long, now: Long): Boolean {
    if (!effectiveOn(stored, deviceSecure)) return false
    // With lastAuthAt=1000 and now=20000, the difference of 19000 falls inside 0..30000, so no
    // prompt is shown. With now=40000 it prompts. A lastAuthAt of 0, or a clock reading that makes
    // the difference negative, also prompts.
    if (gate == Gate.WORDS) return !(lastAuthAt > 0 && now - lastAuthAt in 0..GRACE_MS)
    return true
  }

  /** Only a WORDS authentication that is not for switching the lock off stamps the freshness. */
  fun stampsFreshness(gate: Gate, forOff: Boolean): Boolean =
    gate == Gate.WORDS && !forOff

  /** How long the app may stay in the background before it locks again. */
  const val GRACE_MS = 30_000L

  /** How long a trip out of the app that it started itself may last before it locks again. */
  const val OUTBOUND_MAX_MS = 300_000L

  /**
   * Should the app lock when it comes to the foreground? Only when the lock is effectively on and there
   * is a session: always on a cold start, never on a configuration change, otherwise once the time in
   * the background exceeds [OUTBOUND_MAX_MS] for an outbound trip or [GRACE_MS] for any other.
   */
  fun lockOnStart(
    appStored: Boolean,
    deviceSecure: Boolean,
    hasSession: Boolean,
    coldStart: Boolean,
    backgroundedAt: Long,
    now: Long,
    outboundTrip: Boolean,
    configChange: Boolean,
  ): Boolean {
    // If there is no session, or the lock is not effectively on, the app never locks, even on a
    // cold start.
    if (effectiveOn(appStored, deviceSecure) && hasSession) {
      if (coldStart) return true
      // A backgroundedAt of 0 means no time in the background was recorded, so a warm start
      // without that mark stays unlocked.
      if (!configChange && backgroundedAt > 0) {
        val away = now - backgroundedAt
        // An outbound trip uses only the longer window. away=60000 returns false even though it
        // exceeds GRACE_MS, and away=301000 returns true.
        if (outboundTrip) return away > OUTBOUND_MAX_MS
        // For an ordinary trip, away=30001 locks while exactly 30000 does not.
        if (away > GRACE_MS) return true
      }
    }
    return false
  }

  /** The lock only counts when it is switched on and the device itself is secured. */
  fun effectiveOn(stored: Boolean, deviceSecure: Boolean): Boolean = stored && deviceSecure

  /** There is something to protect when the hub token is valid or any server session or local room exists. */
  fun hasSession(hubTokenValid: Boolean, serverSessions: Int, localRooms: Int): Boolean =
    hubTokenValid || serverSessions > 0 || localRooms > 0

  /** Switching the lock off asks for authentication only when the device is secured. */
  fun offNeedsPrompt(deviceSecure: Boolean): Boolean = deviceSecure

  /** Did the app stop within [MARK_TO_STOP_MS] of marking an outbound trip? */
  fun tripIsOutbound(markedAt: Long, stoppedAt: Long): Boolean =
    markedAt > 0 && stoppedAt - markedAt in 0..MARK_TO_STOP_MS

  /** The outbound-mark memory window. */
  const val MARK_TO_STOP_MS = 5_000L

  /** A locked app hides dialogs unless their owner is exempt. */
  fun hidesDialog(locked: Boolean, ownerExempt: Boolean): Boolean =
    locked && !ownerExempt

  /** The lock screen covers the app unless the current screen is a call. */
  fun covers(locked: Boolean, screenIsCall: Boolean): Boolean =
    locked && !screenIsCall

  /**
   * Authenticators for the device prompt: from API 30 strong biometrics or the device credential,
   * below it weak biometrics or the device credential.
   */
  fun authenticators(sdk: Int): Int =
    if (sdk >= 30) BiometricManager.Authenticators.BIOMETRIC_STRONG or
      BiometricManager.Authenticators.DEVICE_CREDENTIAL
    else BiometricManager.Authenticators.BIOMETRIC_WEAK or
      BiometricManager.Authenticators.DEVICE_CREDENTIAL

  /** Biometric prompt error codes. */
  const val ERROR_HW_UNAVAILABLE = 1
  const val ERROR_LOCKOUT = 7
  const val ERROR_LOCKOUT_PERMANENT = 9
  const val ERROR_NO_BIOMETRICS = 11
  const val ERROR_HW_NOT_PRESENT = 12
  const val ERROR_NO_DEVICE_CREDENTIAL = 14
  const val ERROR_SECURITY_UPDATE_REQUIRED = 15

  /** The outcome of a failed prompt. */
  enum class Answer { OK, CANCEL, DROP }

  /**
   * For the APP gate, when not switching it off, errors that mean the prompt cannot succeed on this
   * device (nothing enrolled, no hardware, no credential, security update required) drop the lock;
   * every other error, lockout included, only cancels.
   */
  fun onError(code: Int, gate: Gate = Gate.APP, forOff: Boolean = false): Answer {
    // The defaults make a bare onError(code) an APP-gate check. For example, onError(11) gives
    // DROP, but onError(11, Gate.DELETE) or onError(11, forOff = true) gives CANCEL.
    if (gate == Gate.APP && !forOff) {
      if (code == ERROR_NO_BIOMETRICS || code == ERROR_HW_NOT_PRESENT ||
        code == ERROR_NO_DEVICE_CREDENTIAL || code == ERROR_SECURITY_UPDATE_REQUIRED
      ) return Answer.DROP
      // ERROR_HW_UNAVAILABLE, ERROR_LOCKOUT and ERROR_LOCKOUT_PERMANENT reach this line and cancel
      // rather than drop.
      return Answer.CANCEL
    }
    return Answer.CANCEL
  }
}
