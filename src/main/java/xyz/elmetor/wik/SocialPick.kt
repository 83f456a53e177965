/*
 * Decides which origin the social features talk to, without doing any I/O itself. order ranks the
 * candidate origins, the caller probes them through Memo.pick, and Memo keeps the winner either
 * indefinitely as chosen or briefly as fallback. forget clears both and bumps a generation
 * counter. A probe started under an older generation, read through gen, may still return its
 * answer but never stores it. The small predicates feed the probe log and the caller's decision
 * about when to forget.
 */
package xyz.elmetor.wik

/**
 * Pure classification and memo for the social-feature origin pick, kept apart
 * from its I/O so each rule is exercised without a network.
 */
object SocialPick {

    /**
     * How long a held fallback origin is reused before the origins are
     * probed again.
     */
    const val FALLBACK_MS = 60_000L

    /**
     * Probe order: hub origins first, then other non-LAN origins, then LAN
     * origins. Signed-in origins of every group come before any signed-out
     * one.
     */
    fun order(
        origins: List<String>,
        isHub: (String) -> Boolean,
        isLan: (String) -> Boolean,
        signedIn: (String) -> Boolean,
    ): List<String> {
        // The three filters split the origins so that each one lands in exactly one group, in its
        // original relative order.
        val groups = listOf(
            origins.filter { isHub(it) },
            origins.filter { !isHub(it) && !isLan(it) },
            origins.filter { !isHub(it) && isLan(it) },
        )
        // The signed-in pass runs first, then the signed-out pass, each keeping hub, other, LAN
        // order: a signed-out hub a, a signed-in LAN b and a signed-in other c give c, b, a.
        return listOf(true, false).flatMap { want ->
            groups.flatMap { group -> group.filter { signedIn(it) == want } }
        }
    }

    /** Short cause-code for the probe log; names no address. */
    fun why(hub: Boolean, lan: Boolean, signedIn: Boolean): String {
        // Hub takes precedence over LAN, so a LAN origin with no session yields
        // lan_no_hub_not_signed_in.
        val rank = if (hub) "hub" else if (lan) "lan_no_hub" else "other_no_hub"
        return rank + if (signedIn) "_signed_in" else "_not_signed_in"
    }

    /**
     * Whether a resolved pick may be cached: the last origin probed served,
     * and every origin probed before it refused.
     */
    fun cacheableChoice(answers: List<Boolean>): Boolean =
        answers.isNotEmpty() && answers.last() && answers.dropLast(1).none { it }

    /** Whether the set of signed-in profiles just changed. */
    fun signedSetChanged(wasLive: Boolean, nowLive: Boolean): Boolean = wasLive != nowLive

    /** Whether the session token was live and not refused on this turn's answer. */
    fun wasSigned(live: Boolean, refused: Boolean): Boolean = live && !refused

    /**
     * The session's remembered answer, decided once per generation.
     *
     * [chosen] is a cacheable pick and is kept until forgotten. [fallback]
     * is an origin that served without being a cacheable pick; it is reused
     * only for [FALLBACK_MS] after it was picked.
     */
    class Memo {
        @Volatile var chosen: String? = null
            private set
        @Volatile private var fallback: String? = null
        @Volatile private var fallbackAt: Long = 0L
        @Volatile private var generation = 0L

        /**
         * Run the probe under a generation check, so a forget landing
         * mid-probe cannot be undone by the answer it raced. No lock is held
         * across [serves]: a probe is a network round-trip. [serves] sees each
         * candidate in order, and the result records whether this answer was
         * cacheable.
         */
        fun pick(
            ordered: List<String>,
            now: Long,
            startedGen: Long,
            serves: (String) -> Boolean,
        ): Pair<String?, Boolean> {
            // A stored answer is returned with false, since it is not a fresh cacheable result.
            chosen?.let { return it to false }
            val held = fallback
            if (held != null) {
                // A clock that ran backwards does not extend a held fallback.
                val age = now - fallbackAt
                // With fallbackAt 1000, a now of 60_999 reuses the fallback, while 61_000 or 500
                // probes again.
                if (age in 0 until FALLBACK_MS) return held to false
            }
            // Holds every refusal seen so far followed by the current answer, which is what
            // cacheableChoice judges.
            val served = ArrayList<Boolean>()
            for (origin in ordered) {
                // serves runs outside any lock, so forget can run while a probe is still in
                // flight.
                val ok = serves(origin)
                served.add(ok)
                if (ok) {
                    synchronized(this) {
                        // If a forget happened since the caller read gen(), nothing is stored, and
                        // the origin still goes back to the caller below.
                        if (generation == startedGen) {
                            val clean = cacheableChoice(served)
                            if (clean) {
                                chosen = origin
                                fallback = null
                            } else {
                                fallback = origin
                                fallbackAt = now
                            }
                            return origin to clean
                        }
                    }
                    return origin to false
                }
            }
            // When no origin serves, nothing is stored, so the next call probes the origins again.
            return null to false
        }

        /** A fresh probe must not race past a forget that happened under it. */
        fun gen(): Long = generation

        /** Clears the held answers and starts a new generation; returns what
         * was forgotten, [chosen] or else [fallback]. */
        fun forget(): String? = synchronized(this) {
            val stale = chosen ?: fallback
            chosen = null
            fallback = null
            // Bumping the generation makes any pick that started before this call skip its stores.
            generation++
            stale
        }
    }
}
