/*
 * The delta one store call leaves on a room: the rows it wrote, shown as they now stand, and the
 * ids it took away. RoomModule hands it to the screen through onRows, and the wall applies it to
 * its adapter the same way.
 */
package xyz.elmetor.wik

/** Rows a store call changed and ids it removed; [NONE] when it changed nothing. */
data class RoomChange(val changed: List<ShownPost>, val removed: List<String>) {

    /** Nothing changed and nothing was removed, so there is nothing to deliver. */
    val empty: Boolean get() = changed.isEmpty() && removed.isEmpty()

    companion object {
        /** The answer of a store call that left the room as it was. */
        val NONE = RoomChange(emptyList(), emptyList())
    }
}
