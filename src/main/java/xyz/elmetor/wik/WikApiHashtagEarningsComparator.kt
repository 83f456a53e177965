/*
 * Sorts pairs by their String key in ascending order, ignoring the second value.
 */
package xyz.elmetor.wik

import kotlin.comparisons.compareValues

class WikApiHashtagEarningsComparator<T> : Comparator<Pair<String, *>> {
    override fun compare(o1: Pair<String, *>?, o2: Pair<String, *>?): Int {
        // Plain String order is case-sensitive, so "Z" sorts before "a".
        return compareValues<String>(o1!!.first, o2!!.first)
    }
}
