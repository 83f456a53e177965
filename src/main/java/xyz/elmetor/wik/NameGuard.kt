/*
 * Finds names in text and splits the text so that each occurrence becomes an inert segment. names
 * cleans raw strings into a deduplicated list, longest first. split first honours caller-fixed
 * ranges, then matches names at word boundaries and refuses overlaps, so earlier and longer claims
 * win.
 */
package xyz.elmetor.wik

import java.util.LinkedHashSet

object NameGuard {

    private val POSSESSIVE = listOf("'s", "’s")
    const val NAME_MIN = 2

    private const val LABEL_SEP = " · "

    fun names(raw: Iterable<String?>): List<String> {
        val seen = LinkedHashSet<String>()
        for (x in raw) {
            if (x == null) continue
            val name = x.trim()
            // A labelled entry counts both whole and piece by piece: "Ann · @Bo" yields "Ann ·
            // @Bo", "Ann" and "Bo".
            val parts = if (name.contains(LABEL_SEP)) listOf(name) + name.split(LABEL_SEP) else listOf(name)
            for (p in parts) {
                val c = p.trim().removePrefix("@").trim()
                if (c.length >= NAME_MIN && c.any { ch -> ch.isLetter() }) seen.add(c)
            }
        }
        // The sort is stable, so names of equal length keep their first-seen order.
        return seen.sortedByDescending { it.length }
    }

    data class Seg(val text: String, val inert: Boolean)

    private fun wordChar(c: Char): Boolean = c.isLetterOrDigit() || c == '_'

    fun split(text: String, names: List<String>, fixed: List<IntRange> = emptyList()): List<Seg> {
        if (text.isEmpty()) return emptyList()
        val ranges = ArrayList<IntArray>()
        for (r in fixed) {
            val s = r.first.coerceAtLeast(0)
            // IntRange is inclusive, so 2..4 becomes the half-open span [2, 5). Empty or
            // overlapping fixed ranges are dropped.
            val e = (r.last + 1).coerceAtMost(text.length)
            if (s < e && isFree(ranges, s, e)) ranges.add(intArrayOf(s, e))
        }
        for (name in names.sortedByDescending { it.length }) {
            if (name.isEmpty()) continue
            var from = 0
            while (from <= text.length - name.length) {
                val i = text.indexOf(name, from)
                if (i < 0) break
                from = i + 1
                var end = i + name.length
                val startBlocked = i > 0 && wordChar(text[i - 1])
                val endBlocked = end < text.length && wordChar(text[end])
                // A match touching a letter, digit or underscore is part of a longer word, so
                // "Ann" is skipped inside "Anna".
                if (startBlocked || endBlocked) continue
                // In "Hi Ann's cat" the match 3..6 grows to 3..8, so the possessive stays inert
                // with the name.
                for (s in POSSESSIVE) {
                    val candidate = end + s.length
                    if (text.startsWith(s, end) && (candidate == text.length || !wordChar(text[candidate]))) {
                        end = candidate; break
                    }
                }
                if (isFree(ranges, i, end)) ranges.add(intArrayOf(i, end))
            }
        }
        if (ranges.isEmpty()) return listOf(Seg(text, false))
        // Segments follow text order, and the gaps between claimed ranges become non-inert text.
        if (ranges.size > 1) ranges.sortBy { it[0] }
        val out = ArrayList<Seg>()
        var pos = 0
        for (r in ranges) {
            if (r[0] > pos) out.add(Seg(text.substring(pos, r[0]), false))
            out.add(Seg(text.substring(r[0], r[1]), true))
            pos = r[1]
        }
        if (pos < text.length) out.add(Seg(text.substring(pos), false))
        return out
    }

    private fun isFree(ranges: ArrayList<IntArray>, s: Int, e: Int): Boolean {
        if (ranges.isEmpty()) return true
        for (r in ranges) if (s < r[1] && r[0] < e) return false
        return true
    }
}
