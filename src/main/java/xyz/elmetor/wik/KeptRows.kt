/*
 * Holds rows by key so they can reappear when a fresh list leaves them out. keep stores a row,
 * passed through unfollowed, along with its list and position, and a later keep with the same key
 * replaces it. merge puts the held rows of one list back into a fresh copy of that list.
 */
package xyz.elmetor.wik

class KeptRows<T>(
    private val key: (T) -> String,
    private val unfollowed: (T) -> T,
) {
    private class Held<T>(val list: String, val at: Int, val row: T)

    private val held = LinkedHashMap<String, Held<T>>()

    fun keep(listKey: String, row: T, at: Int) {
        held[key(row)] = Held(listKey, at.coerceAtLeast(0), unfollowed(row))
    }

    fun has(account: String) = held.containsKey(account)

    val size get() = held.size

    fun clear() {
        held.clear()
    }

    /** A separate instance with the same key and unfollowed functions and the same held rows. */
    fun copy() = KeptRows(key, unfollowed).also { it.held.putAll(held) }

    fun merge(listKey: String, fresh: List<T>): List<T> {
        val mine = held.values.filter { it.list == listKey }
        if (mine.isEmpty()) return fresh
        val keys = fresh.mapTo(HashSet()) { key(it) }
        val out = ArrayList(fresh)
        // Rows are inserted in ascending position and clamped to the list's end. For example, a
        // row held at 5 in a 3-row list lands at index 3.
        for (h in mine.sortedBy { it.at }) {
            if (key(h.row) !in keys) out.add(h.at.coerceAtMost(out.size), h.row)
        }
        return out
    }
}
