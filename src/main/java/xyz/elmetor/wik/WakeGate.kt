/*
 * Coordinates repeated wake requests, keyed by origin string. A runner calls arrive, and only if
 * it returns true does it wait waitBeforeStart, call started, do the work and then call next,
 * looping while next returns true. release is the other way out: it drops the claim and reports
 * pending arrivals. All methods synchronize on the gate, so callers on any thread see one
 * consistent state.
 */
package xyz.elmetor.wik

/**
 * Single-flight with a floor: one run per origin at a time, arrivals
 * during a run fold into one more pass, and starts for an origin stay
 * at least [gapMs] apart.
 *
 * Every clock reading is passed in as `now`; the gate reads none. */
internal class WakeGate(private val gapMs: Long) {
    private val inFlight = HashSet<String>()

    /**
     * Holds origins that arrived while a run was in flight; being a set, many arrivals fold into a
     * single extra pass.
     */
    private val rerun = HashSet<String>()

    private val lastStart = HashMap<String, Long>()

    /** True when this arrival should start a run; otherwise the run in
     * flight is marked to go once more instead of starting a parallel
     * one. */
    @Synchronized
    fun arrive(origin: String): Boolean {
        if (origin !in inFlight) {
            inFlight.add(origin)
            return true
        }
        rerun.add(origin)

        return false
    }

    /** Milliseconds the runner must wait before starting so that starts
     * stay [gapMs] apart. */
    @Synchronized
    fun waitBeforeStart(origin: String, now: Long): Long {
        val last = lastStart[origin]

        // Example: with gapMs 1000 and the last start at 5000, now 5300 gives 700 and now 6500
        // gives 0.
        return if (last == null) 0L else maxOf(0L, last + gapMs - now)
    }

    /** Call when the run BEGINS: this starts the cool-down and consumes
     * any re-arrivals the run already covers. */
    @Synchronized
    fun started(origin: String, now: Long) {
        lastStart[origin] = now
        rerun.remove(origin)
    }

    /** Call when a run ENDS: true means run once more (an arrival
     * raced the work). */
    @Synchronized
    fun next(origin: String): Boolean {
        // The origin stays in inFlight while rerunning, so arrivals during the extra pass still
        // fold in instead of starting a parallel run.
        if (rerun.remove(origin)) return true
        inFlight.remove(origin)

        return false
    }

    /** Drop the in-flight claim for [origin] and report whether
     * arrivals came in meanwhile, consuming them. */
    @Synchronized
    fun release(origin: String): Boolean {
        inFlight.remove(origin)

        return rerun.remove(origin)
    }

    @Synchronized
    fun lastStartOf(origin: String): Long? = lastStart[origin]
}
