/*
 * Rows are scanned fixed before extra, so a fixed row wins any key collision. Both the query test
 * and the word test go through RoomSearch.
 */
package xyz.elmetor.wik

// The room-picker filter: narrows the fixed and extra rows on the typed query, capped at a maximum.

object RoomPick {
    /** One row: what it reads, the words [RoomSearch.matches] tests, the key that de-duplicates it, and what picking it runs. */
    class Row(val label: String, val words: List<String>, val key: String, val run: () -> Unit)

    /** The rows to show, and whether more matched than were shown. */
    class Shown(val rows: List<Row>, val more: Boolean)

    const val DEBOUNCE_MS = 150L
    const val SHOWN_MAX = 50

    /**
     * With nothing typed, the fixed rows unchanged; else the fixed then extra rows that match [q],
     * de-duplicated by non-empty key and cut at [max] (`more` set when the cut dropped a match).
     */
    fun filter(q: String, fixed: List<Row>, extra: List<Row>, max: Int = SHOWN_MAX): Shown {
        if (RoomSearch.needleOf(q).isEmpty()) return Shown(fixed, false) // nothing typed — every fixed row
        var more = false
        val seen = hashSetOf<String>()
        val shown = ArrayList<Row>()
        for (row in (fixed.asSequence() + extra.asSequence())) {
            // Keys are recorded before matching, so a non-matching row still hides later rows with
            // the same key. Empty keys are never de-duplicated.
            if (row.key.isNotEmpty() && !seen.add(row.key)) continue
            if (!RoomSearch.matches(q, *row.words.toTypedArray())) continue
            // The loop stops at the first match beyond max. For example, max 50 with 60 matches
            // shows 50 rows and sets more.
            if (shown.size >= max) { more = true; break }
            shown.add(row)
        }
        return Shown(shown, more)
    }
}
