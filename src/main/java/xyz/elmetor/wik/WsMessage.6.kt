/*
 * Models messages as a sealed hierarchy: a HistoryCleared signal with no payload and, apart from
 * it, HistoryItem.File describing one history entry.
 */
package xyz.elmetor.wik

/**
 * Being sealed, a when over WsMessage can be exhaustive without an else branch.
 */
sealed class WsMessage {

    /**
     * A single shared instance, so matching with is or == suffices.
     */
    object HistoryCleared : WsMessage()

    /**
     * Nested only, HistoryItem does not extend WsMessage, so WsMessage matches never reach it.
     */
    sealed class HistoryItem {
        /**
         * Only the seven properties without defaults are required, and data-class equality
         * compares all of them, so two Files with the same id but different reactions are unequal.
         */
        data class File(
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
            val starred: Boolean = false,
            val cleared: Boolean = false,
            val folderId: String = "",
            val privateFolderId: String = "",
            val reactions: Map<String, List<String>> = emptyMap(),
            val forwardedFrom: ForwardedFrom? = null,
            val editedAt: Long? = null,
            val items: List<FileItem> = emptyList(),
            val senderAvatar: String = "",
            val senderAccount: String = "",
            val colorAccount: String = "",
            val num: Long = 0L,
            val reactionAccounts: Map<String, List<String>> = emptyMap(),
            val mentions: List<Mention>? = null,
            val reactionFaces: ReactionFaces? = null,
            val replyToId: String? = null,
            val replySnippet: String? = null,
            val replySenderLabel: String? = null,
        ) : HistoryItem()
    }

}
