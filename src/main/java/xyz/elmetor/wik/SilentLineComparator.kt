/*
 * Sorts map entries by String key in natural, case-sensitive order.
 */
package xyz.elmetor.wik

/** Orders map entries by their key. */
class SilentLineComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int =
        a.key.compareTo(b.key)
}
