/*
 * Defines the closed set of chat messages passed between client and server, split by direction:
 * client requests to delete, bulk-delete, edit or forward, and server events that broadcast,
 * delete or edit a message by id. Requests and events are separate types even when they carry the
 * same id, so each side only sees its own kind. Null mentions mean the text has none.
 */
package xyz.elmetor.wik

/**
 * Sealed, so a `when` over WsMessage can cover every subtype without an else branch, and adding a
 * subtype makes each such `when` incomplete until it handles the new case.
 */
sealed class WsMessage {

    /** Server → client: a new chat message */
    data class MsgBroadcast(
        val id:               String,
        val text:             String,
        val senderLabel:      String,
        val senderUser:       String  = "",
        val walletType:       String  = "",
        val ts:               Long,
        val folderId:         String  = "",
        val replyToId:        String? = null,
        val replySnippet:     String? = null,
        val replySenderLabel: String? = null,
        val forwardedFrom:    ForwardedFrom? = null,
        val editedAt:         Long?   = null,
        val senderAvatar:     String  = "",
        /** Account handle of the sender, distinct from label/user. */
        val senderAccount:    String  = "",
        /** Nick-color key. */
        val colorAccount:     String  = "",
        val num:              Long    = 0L,
        /** Resolved @-mentions in [text]. Null = none. */
        val mentions:         List<Mention>? = null,
    ) : WsMessage()

    /** Client → server: soft-delete own message */
    data class MsgDelete(val id: String) : WsMessage()

    /** Server → client: message soft-deleted */
    data class MsgDeleted(val id: String) : WsMessage()

    /** Client → server: delete all of the sender's non-starred messages at once.
     *  Carries no id. */
    object MsgDeleteUnstarred : WsMessage()

    /** Client → server: edit own text message. */
    data class MsgEdit(val id: String, val text: String) : WsMessage()

    /** Server → client: message edited. */
    data class MsgEdited(
        val id: String, val text: String, val editedAt: Long,
        /** @-mentions for the new text (absent = none). */
        val mentions: List<Mention>? = null,
    ) : WsMessage()

    /** Client → server: forward a known message to another room (`id` = source). */
    data class MsgForward(val id: String, val targetRoomId: String) : WsMessage()

}
