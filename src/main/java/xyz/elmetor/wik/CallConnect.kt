/*
 * Two pure verdict functions for connecting a call, each returning one string. The string is the
 * empty GO to proceed, WAIT, DROP, or a reason code.
 */
package xyz.elmetor.wik

/**
 * Whether a call may connect: [before] decides before a connect is tried,
 * [after] decides on the event the connect attempt ended with.
 */
object CallConnect {

    const val WAIT = "wait"
    const val DROP = "drop"
    const val GO = ""

    // Why a connect did not take.
    const val NO_SESSION = "no_session"
    const val OTHER_SERVER = "other_server"
    const val REFUSED = "refused"
    const val TIMEOUT = "timeout"
    const val AUTH_EXPIRED = "auth_expired"

    const val END_PREFIX = "connect_"

    // Events a connect attempt can end with.
    const val EV_READY = "ready"
    const val EV_TIMEOUT = "timeout"
    const val EV_AUTH_EXPIRED = "auth_expired"
    const val EV_REFUSED = "refused"

    // How long a connect may take before a ready event counts as a timeout.
    const val WAIT_MS = 10_000L

    /**
     * The verdict on the event a connect attempt ended with: [DROP] when the
     * attempt is no longer current, [GO] when ready in time, otherwise the
     * reason it did not take.
     */
    fun after(event: String, waitedMs: Long, current: Boolean): String {
        if (!current) return DROP
        return when {
            // The limit is inclusive: 10000 ms waited is GO, while 10001 ms is TIMEOUT.
            event == EV_READY && waitedMs <= WAIT_MS -> GO
            event == EV_READY -> TIMEOUT
            event == EV_TIMEOUT -> TIMEOUT
            event == EV_AUTH_EXPIRED -> AUTH_EXPIRED
            else -> REFUSED
        }
    }

    /**
     * The verdict before a connect: a reason not to call, [GO] when a live
     * line is already there, or [WAIT] to connect first.
     */
    fun before(enabled: Boolean, hasAccount: Boolean, idle: Boolean,
               phoneCall: Boolean, live: Boolean, session: Boolean,
               busyElsewhere: Boolean): String = when {
        // Order matters: the settings, account, idle and phone-call refusals come before live. An
        // existing line is reused only when none of them applies, and the session and other-server
        // checks matter only when there is no live line.
        !enabled -> "calls_off"
        !hasAccount -> "no_account"
        !idle -> "already_in_call"
        phoneCall -> "phone_call"
        live -> GO
        !session -> NO_SESSION
        busyElsewhere -> OTHER_SERVER
        else -> WAIT
    }
}
