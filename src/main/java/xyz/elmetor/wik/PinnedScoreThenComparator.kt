/*
 * Defers to the wrapped comparator, then breaks ties by abScore, counting unpinned rooms as 0.0 so
 * they tie with pinned rooms scoring zero.
 */
package xyz.elmetor.wik

import java.util.Comparator

internal class PinnedScoreThenComparator<T>(private val thenByDescending: Comparator<Pair<Any, RoomRegistry.ServerRoom>>, private val at: Long) : Comparator<Pair<Any, RoomRegistry.ServerRoom>> {
    override fun compare(a: Pair<Any, RoomRegistry.ServerRoom>, b: Pair<Any, RoomRegistry.ServerRoom>): Int {
        val primary = thenByDescending.compare(a, b)
        if (primary != 0) return primary
        val sb = if (b.second.pinnedAt(at)) b.second.abScore else 0.0
        val sa = if (a.second.pinnedAt(at)) a.second.abScore else 0.0
        // Comparing b against a puts higher scores first.
        return sb.compareTo(sa)
    }
}
