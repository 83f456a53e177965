/*
 * Applies change frames to a stored message row by writing into the row in place, while frames are
 * only read. Rows with a filename are treated as file rows. The file patches refuse any other row
 * and report this by returning false, so the caller can tell whether anything changed.
 */
package xyz.elmetor.wik

object RoomPatch {
    private val MENTION_KEYS = listOf("mentions", "room_links")
    private val REACTION_KEYS = listOf("reactions", "reaction_accounts", "reaction_faces")

    private fun copyOrDrop(row: WireMap, frame: WireMap, keys: List<String>) {
        // A key that is missing or null in the frame is removed from the row. The row then mirrors
        // the frame for these keys rather than keeping stale entities.
        keys.forEach { key ->
            if (frame.has(key) && frame.get(key) != null) row.put(key, frame.get(key)) else row.remove(key)
        }
    }

    /** edit: new text (caption for a file, else text), the edit time and the mention entities. */
    fun edit(row: WireMap, frame: WireMap) {
        // Rows with a filename store edited text under caption.
        val textKey = if (row.has("filename")) "caption" else "text"
        row.put(textKey, frame.str("text"))
        row.put("edited_at", frame.long("edited_at"))
        copyOrDrop(row, frame, MENTION_KEYS)
    }

    /** Replaces the stored reaction entities with the frame's. */
    fun reactions(row: WireMap, frame: WireMap) = copyOrDrop(row, frame, REACTION_KEYS)

    /** Stars or unstars the row. */
    fun starred(row: WireMap, on: Boolean) {
        row.put("starred", if (on) 1 else 0)
    }

    /** Files the row in the given folder, in the private or shared scope. */
    fun moved(row: WireMap, folderId: String?, scope: String) {
        // A null folderId is stored as an empty string, which survivesClear reads as no shared
        // folder.
        row.put(if (scope == "private") "private_folder_id" else "folder_id", folderId ?: "")
    }

    /**
     * On a file row, adopts the frame's `items` and the first item's metadata.
     * False = the frame has no items or the row is not a file.
     */
    fun fileItems(row: WireMap, frame: WireMap): Boolean {
        if (frame.count("items") == 0 || !row.has("filename")) return false
        row.put("items", frame.get("items"))
        // The row-level name, size and mime are taken from items[0].
        row.put("filename", frame.fieldAt("items", 0, "filename"))
        row.put("size", frame.fieldAt("items", 0, "size"))
        row.put("mime_type", frame.fieldAt("items", 0, "mime_type"))
        row.put("edited_at", frame.long("edited_at"))
        return true
    }

    /**
     * replace-file: swaps the file's metadata, keeping `items[0]` in step when the row holds more than one
     * item, else dropping `items`. False = not a file row.
     */
    fun fileReplaced(row: WireMap, frame: WireMap): Boolean {
        if (!row.has("filename")) return false
        // An empty filename falls back to "file". A blank or literal "null" mime removes
        // mime_type.
        val name = frame.str("filename").ifEmpty { "file" }
        val size = frame.long("size")
        val mime = frame.str("mime_type").takeIf { it.isNotBlank() && it != "null" }
        row.put("filename", name); row.put("size", size)
        if (mime != null) row.put("mime_type", mime) else row.remove("mime_type")
        row.put("edited_at", frame.long("edited_at"))
        // With two or more items, only items[0] is rewritten and the rest keep their metadata.
        // With one item or none, the list is dropped, since the top-level fields describe the
        // file.
        if (row.count("items") > 1) {
            row.setAt("items", 0, "filename", name); row.setAt("items", 0, "size", size); row.setAt("items", 0, "mime_type", mime)
        } else {
            row.remove("items")
        }
        return true
    }

    /** A clear keeps rows that are starred or in a folder. */
    fun survivesClear(row: WireMap) = row.long("starred") == 1L || row.str("folder_id").isNotEmpty()

    /** Marks the row as cleared. */
    fun markCleared(row: WireMap) {
        row.put("cleared", 1)
    }

}
