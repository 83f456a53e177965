/*
 * Only the Int is compared, so pairs with equal firsts tie whatever their second value.
 */
package xyz.elmetor.wik

import kotlin.comparisons.compareValues

/** Orders pairs by their first value. */
class WarmAroundComparator<T> : Comparator<Pair<Int, T?>> {
    override fun compare(
        a: Pair<Int, T?>,
        b: Pair<Int, T?>,
    ) = compareValues(a.first, b.first)
}
