package xyz.elmetor.wik

/**
 * The messages the server can send to a client.
 */
sealed class WsMessage {

    /**
     * One line of history.
     */
    sealed class HistoryItem {

        /**
         * A chat line, possibly carrying reactions, a reply, a forward and mentions.
         *
         * @property senderUser this line's author's base name; `""` when unknown.
         * @property walletType the author's wallet type; `""` when unknown.
         * @property reactions reaction emoji mapped to the nicks that reacted.
         * @property editedAt time of the last edit, or `null` if never edited.
         * @property num the author's account serial; `0` when absent.
         */
        data class Message(
            val id: String,
            val text: String,
            /** Rendered label of the author. */
            val senderLabel: String,
            /** Author base name; "" when unknown. */
            val senderUser: String = "",
            /** Author wallet type; "" when unknown. */
            val walletType: String = "",
            val ts: Long,
            val starred: Boolean = false,
            val cleared: Boolean = false,
            val folderId: String = "",
            val privateFolderId: String = "",
            val reactions: Map<String, List<String>> = emptyMap(),
            val replyToId: String? = null,
            val replySnippet: String? = null,
            val replySenderLabel: String? = null,
            val forwardedFrom: ForwardedFrom? = null,
            val editedAt: Long? = null,
            val senderAvatar: String = "",
            /** Author account; "" when absent. */
            val senderAccount: String = "",
            /** Account key used for per-user colouring; "" when unknown. */
            val colorAccount: String = "",
            /** Account serial; 0 = none. */
            val num: Long = 0L,
            /** Reaction emoji mapped to the reactors' account keys. */
            val reactionAccounts: Map<String, List<String>> = emptyMap(),
            /** @-mentions in this line, or null when none were sent. */
            val mentions: List<Mention>? = null,
            /** Reactor faces, or null when none were sent. */
            val reactionFaces: ReactionFaces? = null,
        ) : HistoryItem()

    }

    /**
     * The operator kicked this socket's user.
     *
     * @property refusal the refusal attached to the kick; `""` when none.
     * @property key the account key this kick addressed; `""` when none.
     * @property message the kick message; `""` when none.
     */
    data class Kicked(
        val reason: String,
        val refusal: String = "",
        val key: String = "",
        val message: String = ""
    ) : WsMessage()

}
