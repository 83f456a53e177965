/*
 * Defers to the wrapped comparator and, on a tie, orders rooms by hype descending, because b's
 * hype is compared against a's.
 */
package xyz.elmetor.wik

import java.util.Comparator

internal class HypeThenComparator<T>(private val thenByDescending: Comparator<Pair<Any, RoomRegistry.ServerRoom>>) : Comparator<Pair<Any, RoomRegistry.ServerRoom>> {
    override fun compare(a: Pair<Any, RoomRegistry.ServerRoom>, b: Pair<Any, RoomRegistry.ServerRoom>): Int {
        val primary = thenByDescending.compare(a, b)
        if (primary != 0) return primary
        return compareValues(b.second.hype, a.second.hype)
    }
}
