/*
 * The words of an unread-count badge: the count itself, capped so the badge stays a small
 * capsule, and how much its text shrinks as the label gets longer.
 */
package xyz.elmetor.wik

/** Label and text scale shared by the unread-count badges. */
object UnreadBadge {

    /** Counts above this read as "99+". */
    private const val CAP = 99

    /** The badge label for [count]: the number itself up to 99, "99+" above. */
    fun label(count: Int): String = if (count > CAP) "$CAP+" else count.toString()

    /**
     * The text size factor for [label]: 1 for up to two characters, smaller for longer labels, so
     * "99+" fits a badge only a little wider than "9".
     */
    fun textScale(label: String): Float = when {
        label.length <= 2 -> 1f
        label.length == 3 -> 0.85f
        else -> 0.75f
    }
}
