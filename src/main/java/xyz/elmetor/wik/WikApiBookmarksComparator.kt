/*
 * Sorts pairs by their Long key, largest first.
 */
package xyz.elmetor.wik

import kotlin.comparisons.compareValues

class WikApiBookmarksComparator<T> : Comparator<Pair<Long, *>> {
    override fun compare(o1: Pair<Long, *>?, o2: Pair<Long, *>?): Int {
        // Swapped arguments give descending order; a null pair throws.
        return compareValues<Long>(o2!!.first, o1!!.first)
    }
}
