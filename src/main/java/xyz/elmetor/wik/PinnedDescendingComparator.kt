/*
 * Sorts room pairs so rooms whose pinnedAt(at) is true come first, by comparing b's pinned flag
 * against a's.
 */
package xyz.elmetor.wik

import java.util.Comparator

internal class PinnedDescendingComparator<T>(private val at: Long) : Comparator<Pair<Any, RoomRegistry.ServerRoom>> {
    override fun compare(a: Pair<Any, RoomRegistry.ServerRoom>, b: Pair<Any, RoomRegistry.ServerRoom>): Int {
        return compareValues(if (b.second.pinnedAt(at)) 1 else 0, if (a.second.pinnedAt(at)) 1 else 0)
    }
}
