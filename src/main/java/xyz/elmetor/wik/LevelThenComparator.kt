/*
 * Defers to the wrapped comparator, then orders ties by level descending; negative levels are
 * clamped to 0, so levels -3 and 0 tie.
 */
package xyz.elmetor.wik

import java.util.Comparator

internal class LevelThenComparator<T>(private val thenByDescending: Comparator<Pair<Any, RoomRegistry.ServerRoom>>) : Comparator<Pair<Any, RoomRegistry.ServerRoom>> {
    override fun compare(a: Pair<Any, RoomRegistry.ServerRoom>, b: Pair<Any, RoomRegistry.ServerRoom>): Int {
        val primary = thenByDescending.compare(a, b)
        if (primary != 0) return primary
        return compareValues(b.second.level.coerceAtLeast(0), a.second.level.coerceAtLeast(0))
    }
}
