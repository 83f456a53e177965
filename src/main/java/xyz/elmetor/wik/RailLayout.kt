/*
 * Holds side-effect-free pixel arithmetic for the rail's bars, bands and insets. It also has
 * helpers that compare two orderings of string entries and two line-based text dumps.
 * roundTripVerdict builds a Verdict from firstDiff's result.
 */
package xyz.elmetor.wik

/** Pure layout arithmetic for the rail. */
internal object RailLayout {
    /**
     * Marks the no-baseline case; Verdict.token tests eq against it.
     */
    const val NA = "n/a"

    /** The progress bar's start under the side band: edge minus inset, never negative. */
    fun railBarStartPx(edgePx: Int, insetPx: Int): Int = (edgePx - insetPx).coerceAtLeast(0)

    /** Outer row padding: two halves plus the hairline, minus the edge padding, never negative. */
    fun rowOuterPadPx(halfPx: Int, hairlinePx: Int, edgePadPx: Int): Int = (halfPx * 2 + hairlinePx - edgePadPx).coerceAtLeast(0)

    /** Applied vs wanted → entries whose position changed: those that leave and those that enter. */
    fun diff(applied: List<String>, wanted: List<String>): Ops =
        Ops(out = applied.filterIndexed { i, p -> wanted.indexOf(p) != i }, into = wanted.filterIndexed { i, p -> applied.indexOf(p) != i })

    /**
     * Filled by diff, which compares by index: with applied [a, b] and wanted [b, a, c], out is
     * a|b and into is b|a|c. indexOf finds the first match, so a repeated entry always counts as
     * moved.
     */
    class Ops(val out: List<String>, val into: List<String>) {
        val none: Boolean get() = out.isEmpty() && into.isEmpty()
        override fun toString(): String {
            val o = out.joinToString("|").ifEmpty { "-" }
            val i = into.joinToString("|").ifEmpty { "-" }
            return "out=$o in=$i"
        }
    }

    /** Corner radius that makes the band fully rounded: half its shorter side. */
    fun bandCornerPx(widthPx: Float, heightPx: Float): Float = minOf(widthPx, heightPx) / 2f

    /**
     * The inset goes on both sides, e.g. chip 24 and inset 8 give 40.
     */
    fun bandSidePx(chipPx: Int, insetPx: Int): Int = chipPx + 2 * insetPx
    fun bandInsetPx(rowGapPx: Int): Int = rowGapPx

    class Verdict(val eq: String, val firstDiff: String) {
        val token get() = if (eq == NA) "eq=n/a baseline=none" else "eq=$eq"
    }

    /** [insetPx], capped at [maxShare] of the screen width. */
    fun clampedInsetPx(insetPx: Int, screenWidthPx: Int, maxShare: Float): Int =
        minOf(insetPx, (screenWidthPx * maxShare).toInt())
    /**
     * Sum of rail widths minus the edge, floored at 0, e.g. [40, 24] with edge 16 gives 48.
     */
    fun listInsetPx(railWidthsPx: List<Int>, edgePx: Int): Int =
        if (railWidthsPx.isEmpty()) 0 else (railWidthsPx.sum() - edgePx).coerceAtLeast(0)

    /** The key (text before '=') of the first differing non-empty line, or "" when the dumps are equal. */
    fun firstDiff(before: String, after: String): String {
        val b = before.lines().filter { it.isNotEmpty() }
        val a = after.lines().filter { it.isNotEmpty() }
        for (i in 0 until maxOf(b.size, a.size)) {
            val (x, y) = b.getOrNull(i) to a.getOrNull(i)
            // Lines are compared by position, so an inserted line shifts everything after it. The
            // before line's key wins, and a line without '=' is returned whole; e.g. when the
            // after dump gains a trailing c=1, the result is c.
            if (x != y) return (x ?: y ?: "").substringBefore('=')
        }
        return ""
    }

    /**
     * "false" when squares are left or the hairline check failed; otherwise "n/a" without a baseline
     * dump, else "true" iff the dump is unchanged. Carries the first differing key when there is one.
     */
    fun roundTripVerdict(restDump: String?, now: String, squareLeft: Int, hairOk: Boolean): Verdict =
        if (squareLeft > 0 || !hairOk) Verdict("false", if (restDump != null) firstDiff(restDump, now) else "")
        else if (restDump == null) Verdict(NA, "") else Verdict(if (firstDiff(restDump, now).isEmpty()) "true" else "false", firstDiff(restDump, now))
}
