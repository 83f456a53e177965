/*
 * Each nested class is an immutable data class, so messages compare by value and copy() builds
 * altered ones; because the parent is sealed, a when over WsMessage can cover every kind without
 * an else branch.
 */
package xyz.elmetor.wik

// Messages exchanged over the websocket: each nested type holds the fields of one message,
// with defaults for the optional fields.
sealed class WsMessage {

    /**
     * Only id is required; absent fields read as empty strings, not null.
     */
    data class MsgForwarded(
        val id: String,
        val newId: String = "",
        val targetRoomId: String = "",
        val targetSlug: String = "",
        val targetName: String = "",
        val error: String = ""
    ) : WsMessage()

    /**
     * folderId has no default, so callers must pass null explicitly.
     */
    data class MsgMove(
        val id: String,
        val folderId: String?,
        val scope: String = "shared"
    ) : WsMessage()

    data class MsgMoveToRoom(
        val id: String,
        val targetRoomId: String
    ) : WsMessage()

    data class MsgMoved(
        val id: String,
        val folderId: String?,
        val scope: String = "shared"
    ) : WsMessage()

    /**
     * Same target and error fields as MsgForwarded, without newId.
     */
    data class MsgMovedToRoom(
        val id: String,
        val targetRoomId: String = "",
        val targetSlug: String = "",
        val targetName: String = "",
        val error: String = ""
    ) : WsMessage()

    data class MsgReact(
        val id: String,
        val emoji: String
    ) : WsMessage()

    /**
     * Only text is required; the reply fields default to null.
     */
    data class MsgSend(
        val text: String,
        val folderId: String? = null,
        val replyToId: String? = null,
        val replySnippet: String? = null,
        val replySenderLabel: String? = null
    ) : WsMessage()

    data class MsgStar(
        val id: String
    ) : WsMessage()
}
