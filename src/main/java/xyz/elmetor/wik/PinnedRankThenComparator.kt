/*
 * Uses the wrapped comparator first, then breaks its ties ascending by a rank key where unpinned
 * rooms count as 0 and so sort before pinned ones.
 */
package xyz.elmetor.wik

import java.util.Comparator

internal class PinnedRankThenComparator<T>(private val thenBy: Comparator<Pair<Any, RoomRegistry.ServerRoom>>, private val at: Long) : Comparator<Pair<Any, RoomRegistry.ServerRoom>> {
    override fun compare(a: Pair<Any, RoomRegistry.ServerRoom>, b: Pair<Any, RoomRegistry.ServerRoom>): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        // A pinned room with non-positive abRank becomes Int.MAX_VALUE, so pinned ranks 2, 0, 5
        // sort as 2, 5, 0.
        val ra = if (a.second.pinnedAt(at)) a.second.abRank.takeIf { it > 0 } ?: Int.MAX_VALUE else 0
        val rb = if (b.second.pinnedAt(at)) b.second.abRank.takeIf { it > 0 } ?: Int.MAX_VALUE else 0
        return ra.compareTo(rb)
    }
}
