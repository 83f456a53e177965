/*
 * Defers to the wrapped comparator and, when it ties, puts the room with the larger lastActivityAt
 * first by comparing b's value against a's.
 */
package xyz.elmetor.wik

import java.util.Comparator

internal class LastActivityThenComparator<T>(private val thenByDescending: Comparator<Pair<Any, RoomRegistry.ServerRoom>>) : Comparator<Pair<Any, RoomRegistry.ServerRoom>> {
    override fun compare(a: Pair<Any, RoomRegistry.ServerRoom>, b: Pair<Any, RoomRegistry.ServerRoom>): Int {
        val primary = thenByDescending.compare(a, b)
        if (primary != 0) return primary
        return compareValues(b.second.lastActivityAt, a.second.lastActivityAt)
    }
}
