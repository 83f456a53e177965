/*
 * Validates loosely typed body values for admin log rows and turns them into short display words.
 * Each reader takes Any? and returns null on a bad value, and the word builders chain these
 * readers. logDevice calls deviceWord, which reads the platform through platformOf and the build
 * through codeOf, and join then drops whatever came back null or blank. msOf also feeds
 * hubSortsByActivity, and countOf feeds activeCounts.
 */
package xyz.elmetor.wik

import kotlin.math.floor

/**
 * Pure helpers behind the admin rows. Each one validates a body field and
 * returns null when it does not fit.
 */
object AdminRowWords {

    // ── device identity ─────────────────────────────────────────────────────
    const val P_ANDROID = "android"
    const val P_WINDOWS = "windows"
    const val P_WEB = "web"
    /** The largest accepted app-build code. */
    const val APP_CODE_MAX = 1_000_000
    /** The fixed platform nouns. */
    private const val W_ANDROID = "Android"
    private const val W_WINDOWS = "Windows"
    private const val W_WEB = "Web"

    /** A whole-number app-build code in 1..[APP_CODE_MAX], or null. */
    fun codeOf(v: Any?): Int? {
        // Any Number type is accepted, so 42.0 passes as well as 42; the Double is used only for
        // the checks.
        val d = (v as? Number)?.toDouble() ?: return null
        // Examples: 42.5 and 0 fail, 1_000_001 exceeds the cap and fails, and 7.0 becomes 7.
        if (d != floor(d) || d < 1.0 || d > APP_CODE_MAX) return null
        return (v as Number).toInt()
    }

    /** The client platform tag — one of the three known ones, or null. */
    fun platformOf(v: Any?): String? = (v as? String)?.takeIf { it == P_ANDROID || it == P_WINDOWS || it == P_WEB }

    /** The device identity, without the count — "b45" / "Android" / "Windows 42" /
     *  "Web". Null when the platform is unknown. */
    fun deviceWord(platform: Any?, code: Any?): String? {
        val p = platformOf(platform) ?: return null
        val n = codeOf(code)
        return when (p) {
            // Android with code 45 gives "b45" with no noun, while Windows gives "Windows 45"; a
            // bad code such as 0 leaves just the noun.
            P_ANDROID -> n?.let { "b$it" } ?: W_ANDROID
            P_WINDOWS -> n?.let { "$W_WINDOWS $it" } ?: W_WINDOWS
            else -> n?.let { "$W_WEB $it" } ?: W_WEB
        }
    }

    /** The log-text device part, `label · identity`. With no identity the bare
     *  label comes back unchanged. */
    fun logDevice(label: String, code: Any?, platform: Any? = null): String =
        join(listOf(label, deviceWord(platform, code)))

    /**
     * Joins log-text parts with " · ", skipping null and blank ones, so an
     * absent field leaves no stray separator.
     */
    fun join(parts: List<String?>): String =
        parts.filter { !it.isNullOrBlank() }.joinToString(" · ")

    // ── epoch ───────────────────────────────────────────────────────────────
    /** An epoch into ms, or null. A value below 1e11 is read as seconds and
     *  scaled to ms; anything at or above it is taken as ms already. Zero,
     *  negative, non-integral and non-numeric values give null. */
    fun msOf(v: Any?): Long? {
        val d = (v as? Number)?.toDouble() ?: return null
        if (d != floor(d) || d <= 0.0 || d > Long.MAX_VALUE.toDouble()) return null
        val l = (v as Number).toLong()
        // Example: 1_700_000_000 is below 1e11, so it is read as seconds and becomes
        // 1_700_000_000_000. The multiply cannot overflow because l is below 1e11.
        return if (l < 100_000_000_000L) l * 1000L else l
    }

    // ── counts ──────────────────────────────────────────────────────────────
    /** A count, read through [countValue]. */
    fun countOf(v: Any?): Int? = countValue(v)

    /** Only a boolean `true` reads as "you". */
    fun youOf(v: Any?): Boolean = v == true

    /** The body `kind` — "online", "connect" or "post" — or null for anything else. */
    fun kindOf(v: Any?): String? = (v as? String)?.takeIf { it == "online" || it == "connect" || it == "post" }

    /** The body `item`, or null when blank or not a string; cut to 64 code points. */
    fun itemOf(v: Any?): String? {
        val s = (v as? String) ?: return null
        if (s.isBlank()) return null
        // The cut counts code points, so a surrogate pair is never split; a string of 70 emoji
        // keeps its first 64.
        return if (s.codePointCount(0, s.length) <= 64) s else s.substring(0, s.offsetByCodePoints(0, 64))
    }

    /**
     * One party of a two-party row: the label when there is one, else the key
     * (shortened to its first and last four characters when longer than 12),
     * else [unknown].
     */
    fun party(label: String, key: String, unknown: String): String {
        val shown = when {
            label.isNotBlank() -> label
            // A 20-character key "abcdefghijklmnopqrst" shows as "abcd…qrst"; keys of 12
            // characters or fewer show whole.
            key.length > 12 -> key.take(4) + "…" + key.takeLast(4)
            else -> key
        }
        // A blank label with a short blank key, such as "", ends here as unknown.
        return shown.ifBlank { unknown }
    }

    /**
     * Three activity counts, or null when any one of them is absent or
     * malformed.
     */
    fun activeCounts(a1: Any?, a7: Any?, a30: Any?): Triple<Int, Int, Int>? {
        // The first invalid count returns null at once, so the later values are not read.
        val n = countOf(a1) ?: return null
        val d = countOf(a7) ?: return null
        val w = countOf(a30) ?: return null
        return Triple(n, d, w)
    }

    // ── hub detail ──────────────────────────────────────────────────────────
    /**
     * A hub's member rows sort by last activity only when at least one entry
     * is a valid epoch under [msOf].
     */
    fun hubSortsByActivity(lastActive: List<Any?>): Boolean =
        lastActive.isNotEmpty() && lastActive.any { msOf(it) != null }
}

/**
 * A count: a whole, non-negative number within Int range, or null. Any Number type is accepted,
 * so 7.0 reads as 7, while 2.5, -1, a string or null give null.
 */
internal fun countValue(v: Any?): Int? {
    val d = (v as? Number)?.toDouble() ?: return null
    if (d != floor(d) || d < 0.0 || d > Int.MAX_VALUE.toDouble()) return null
    return d.toInt()
}
