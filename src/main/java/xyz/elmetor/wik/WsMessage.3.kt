/*
 * Defines a closed set of immutable message types that carry file metadata, so a `when` over them
 * can cover every case. `FileItems` and `FileReady` are the only variants, and both hold
 * `FileItem` entries.
 */
package xyz.elmetor.wik

sealed class WsMessage {

    /**
     * Does not extend `WsMessage`, so it only ever appears inside another message's item list.
     */
    data class FileItem(
        val id: String,
        val filename: String,
        val size: Long,
        val url: String,
        val mimeType: String?,
        val optimised: Boolean = false,
    )

    data class FileItems(
        val id: String,
        val items: List<FileItem>,
        val editedAt: Long,
    ) : WsMessage()

    /**
     * Only the first six fields and `ts` are required. Every other field defaults to an empty
     * string, zero, null or an empty list.
     */
    data class FileReady(
        val id: String,
        val filename: String,
        val size: Long,
        val url: String,
        val mimeType: String?,
        val senderLabel: String,
        val senderUser: String = "",
        val walletType: String = "",
        val ts: Long,
        val caption: String? = null,
        val folderId: String = "",
        val forwardedFrom: ForwardedFrom? = null,
        val items: List<FileItem> = emptyList(),
        val senderAvatar: String = "",
        val senderAccount: String = "",
        val colorAccount: String = "",
        val num: Long = 0,
        val mentions: List<Mention>? = null,
        val replyToId: String? = null,
        val replySnippet: String? = null,
        val replySenderLabel: String? = null,
    ) : WsMessage()

}
