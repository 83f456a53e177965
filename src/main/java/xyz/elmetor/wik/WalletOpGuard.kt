/*
 * Guards wallet round trips with a single-holder lock whose clock is injected as now, so expiry
 * follows whatever time source the caller supplies. acquire, release and isBusy all synchronize on
 * the instance and share the one hold field. A caller acquires with its own token, ceiling and
 * liveness check, then releases with that same token.
 */
package xyz.elmetor.wik

/**
 * Process-level single-holder lock for wallet-app round trips. Callers
 * [acquire] instead of a plain isBusy/set pair so the check-and-set is atomic.
 *
 * Two ways a lock stops blocking without a matching release:
 *  - the [ceilingMs] auto-expiry: a lock forgotten without a matching release
 *    frees itself;
 *  - the **liveness probe**: a holder whose [alive] reports it is no longer
 *    running is RECLAIMABLE immediately, without waiting out the ceiling.
 */
class WalletOpGuard(private val now: () -> Long) {

    /**
     * The token is compared by identity (===), so acquire and release must receive the same
     * object, not an equal copy.
     */
    private class Hold(val token: Any, val until: Long,
                       val alive: () -> Boolean)

    private var hold: Hold? = null

    /** A lock blocks only while its holder is alive and its ceiling not reached. */
    private fun claimedBy(h: Hold, t: Long): Boolean =
        h.alive() && h.until > t

    /** Try to take the lock for [token]. False when a DIFFERENT caller still
     *  holds it live (not expired, not abandoned); re-acquiring with the same
     *  token always succeeds. */
    fun acquire(token: Any, ceilingMs: Long, alive: () -> Boolean): Boolean = synchronized(this) {
        val t = now()
        val h = hold
        // Example: A holds until 1000 and is alive; B calling at t=1200 finds it expired and takes
        // it until 1200+ceilingMs. A's later release then does nothing. Re-acquiring with the same
        // token restarts the ceiling from now.
        if (h == null || h.token === token || !claimedBy(h, t)) {
            hold = Hold(token, t + ceilingMs, alive)
            true
        } else false
    }

    /** Release only if [token] is the current holder — clearing it
     *  unconditionally would free a DIFFERENT caller that acquired after an
     *  earlier lock of this one expired. */
    @Synchronized
    fun release(token: Any) {
        if (hold?.token === token) hold = null
    }

    /** True while a LIVE caller holds the lock. */
    val isBusy: Boolean
        get() = synchronized(this) { hold?.let { claimedBy(it, now()) } ?: false }
}
