/*
 * Moves tokens whose symbol equals first ahead of all others, leaving the rest tied.
 */
package xyz.elmetor.wik

import kotlin.comparisons.compareValues

class WikApiShopV2Comparator(val first: String) : Comparator<WikApi.ShopToken> {
    override fun compare(o1: WikApi.ShopToken?, o2: WikApi.ShopToken?): Int {
        // A matching token maps to 0 and any other to 1, so match versus non-match gives -1 and a
        // stable sort keeps the rest in order.
        return compareValues<Int>(
            if (o1!!.symbol != first) 1 else 0,
            if (o2!!.symbol != first) 1 else 0
        )
    }
}
