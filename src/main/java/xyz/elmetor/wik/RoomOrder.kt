/*
 * The rules the rooms rail orders rooms by. Mode is how a bar's order moves (DisplayPrefs stores
 * one per bar, "rooms" and "folders"); groupable says which local rooms take part in the rail's
 * groups and pins; modeAfter merges a served room mode into a local entry; faceOf picks the name,
 * icon and art a room shows with, preferring what this device knows of the room.
 */
package xyz.elmetor.wik

object RoomOrder {

    /** How a bar orders its rooms. [stored] is the word kept in the prefs and the snapshot. */
    enum class Mode(val stored: String) {
        /** Rooms move up as they see activity. */
        ADAPTIVE("adaptive"),

        /** Rooms keep the order they were given. */
        LOCKED("locked");

        companion object {
            /** The mode stored as [s]; null for a word no mode is stored as. */
            fun ofStored(s: String): Mode? = values().firstOrNull { it.stored == s }
        }
    }

    /** The served mode of a clipboard room; such a room shows the clipboard art for a blank icon. */
    private const val MODE_CLIPBOARD = "clipboard"

    /**
     * Whether [e] of the registry [stored] takes part in the rail's groups and pins: an ordinary
     * server room. A direct-message room belongs with its person, and a nearby room lives on this
     * phone only, so neither is stacked into a group or pinned.
     */
    @Suppress("UNUSED_PARAMETER")
    fun groupable(stored: List<RoomEntry>, e: RoomEntry): Boolean =
        e.dmPair.isBlank() && !e.isNearby

    /**
     * The room mode to keep after the server described the room: the served mode, or the stored
     * one when the server sent none (an older server, or a partial update).
     */
    fun modeAfter(served: String, stored: String): String = served.ifBlank { stored }

    /**
     * How a room shows: [name] and [icon] (an icon value loaded from [origin]), or bundled art
     * [res] when it is not 0.
     */
    class Face(val name: String, val icon: String, val origin: String, val res: Int)

    /**
     * The face of the served [room] of [origin]. When this device holds the room ([entry]), its
     * local name and icon win, since they are what the rail shows (the user's own naming
     * included); blanks fall back to what the server sent. A clipboard room without any icon
     * shows the clipboard art.
     */
    fun faceOf(entry: RoomEntry?, origin: String, room: RoomRegistry.ServerRoom): Face {
        val name = entry?.name?.takeIf { it.isNotBlank() } ?: room.name
        val icon = entry?.icon?.takeIf { it.isNotBlank() } ?: room.icon
        // A local entry's icon lives on its own primary server; a served icon on the row's origin.
        val iconOrigin = entry?.primaryUrl?.takeIf { it.isNotBlank() && entry.icon.isNotBlank() } ?: origin
        val mode = modeAfter(room.mode, entry?.serverMode ?: "")
        val res = if (icon.isBlank() && mode == MODE_CLIPBOARD) R.drawable.ic_clipboard else 0
        return Face(name, icon, iconOrigin, res)
    }
}
