/*
 * Defines a closed set of immutable message payloads; since WsMessage is sealed, a when over it
 * can cover every subtype without an else branch.
 */
package xyz.elmetor.wik

sealed class WsMessage {

    data class RoomActivity(
        val roomId: String,
        val folderId: String,
        val createdAt: Long,
    ) : WsMessage()

    data class QuestDone(
        val kind: String,
        val subject: String,
        val quest: String,
        val name: String,
        val rarity: String,
        val icon: String,
        val seal: String,
        val roomId: String,
        val roomName: String,
        val rewardToken: String,
        val rewardSlot: String,
    ) : WsMessage()

    data class ReadUpTo(
        val folderId: String,
        val readAt: Long,
    ) : WsMessage()

    /**
     * Unlike ReadUpTo, this also names the room and carries an unread count alongside the read
     * time.
     */
    data class ReadMarker(
        val roomId: String,
        val folderId: String,
        val readAt: Long,
        val unread: Int,
    ) : WsMessage()

    /**
     * Only id and reactions are required; accounts defaults to an empty map and faces to null, so
     * both may be omitted.
     */
    data class ReactionUpdate(
        val id: String,
        // emoji -> 当前该条消息上的 reactions
        val reactions: Map<String, List<String>>,
        // emoji -> 当前该条消息上的 reaction flyer ids
        val accounts: Map<String, List<String>> = emptyMap(),
        // 可选的最小脸部资料
        val faces: ReactionFaces? = null,
    ) : WsMessage()

    /**
     * Not a WsMessage subtype itself; it only appears nested inside ReactionUpdate.
     */
    data class ReactionFaces(
        val origin: String,
        // emoji -> 最小脸面快照
        val byEmoji: Map<String, List<ReactionFace>>,
    )

    data class ReactionFace(
        val account: String,
        val name: String,
        val avatar: String,
    )

}
