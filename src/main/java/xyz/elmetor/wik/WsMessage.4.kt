package xyz.elmetor.wik

/**
 * Messages exchanged between the client and the PC server.
 */
sealed class WsMessage {

    // ── Targeted file replacement (in-place edit) ─────────────────────────────

    /** Replace the bytes of an existing file, keeping its id and filename. */
    data class FileReplaced(
        val id: String,
        val filename: String,
        val size: Long,
        val mimeType: String?,
        val editedAt: Long
    ) : WsMessage()

    // ── Shared-folder lifecycle ───────────────────────────────────────────────

    /** Create a new shared folder. */
    data class FolderCreate(
        val name: String,
        val icon: String = "",
        val scope: String = "shared",
        val restricted: Boolean = false
    ) : WsMessage()

    /** Confirms a folder was created, or reports an error. */
    data class FolderCreated(
        val id: String,
        val name: String,
        val icon: String = "",
        val scope: String = "shared",
        val owner: String = "",
        val restricted: Boolean = false,
        val error: String = "",
        /** Per-folder file cap in force (0 = unlimited)... */
        val cap: Int = 0,
        /** ...and whether filling it pins its oldest file. */
        val pinned: Boolean = false
    ) : WsMessage()

    // ── Restricted-folder access ──────────────────────────────────────────────

    /** Read and/or mutate a restricted folder's access list.
     *  restricted == null → read-only; true/false → set the flag.
     *  allow/ban/remove apply grant/revoke operations. */
    data class FolderAccess(
        val id: String,
        val restricted: Boolean? = null,
        val allow: List<String> = emptyList(),
        val ban: List<String> = emptyList(),
        val remove: List<String> = emptyList()
    ) : WsMessage()

    /** Reply to a read-only FolderAccess. The flag + both lists come back;
     *  `error` is non-empty if the read or write was rejected. */
    data class FolderAccessState(
        val id: String,
        val restricted: Boolean = false,
        val allowed: List<String> = emptyList(),
        val banned: List<String> = emptyList(),
        val error: String = ""
    ) : WsMessage()

    /** Access changed or a folder's restricted flag toggled. */
    data class FolderAccessUpdated(
        val id: String,
        val restricted: Boolean = false,
        val name: String = ""
    ) : WsMessage()
}
