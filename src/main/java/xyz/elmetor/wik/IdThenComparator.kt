/*
 * Defers to the wrapped comparator and, only when it reports a tie, orders the two rooms ascending
 * by id.
 */
package xyz.elmetor.wik

import java.util.Comparator

internal class IdThenComparator<T>(private val thenBy: Comparator<Pair<Any, RoomRegistry.ServerRoom>>) : Comparator<Pair<Any, RoomRegistry.ServerRoom>> {
    override fun compare(a: Pair<Any, RoomRegistry.ServerRoom>, b: Pair<Any, RoomRegistry.ServerRoom>): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.second.id, b.second.id)
    }
}
