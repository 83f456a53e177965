/*
 * Orders strings by their position in known, placing unlisted strings after every listed one and
 * tied with each other.
 */
package xyz.elmetor.wik

import kotlin.comparisons.compareValues

class WikAppsPlatformOrderComparator<T>(val known: List<String>) : Comparator<String> {
    override fun compare(o1: String?, o2: String?): Int {
        // indexOf gives -1 when absent, mapped to known.size; with known [a, b], "b" is 1 and "x"
        // is 2, so "b" sorts first.
        val i1 = known.indexOf(o1).let { if (it < 0) known.size else it }
        val i2 = known.indexOf(o2).let { if (it < 0) known.size else it }
        return compareValues<Int>(i1, i2)
    }
}
