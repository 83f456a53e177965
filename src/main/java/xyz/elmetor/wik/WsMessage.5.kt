/*
 * Defines the closed set of WebSocket payloads as a sealed hierarchy, so a `when` over WsMessage
 * can be checked for exhaustiveness. Requests such as Send, Edit, FolderCreate or FollowReq have
 * matching notices such as Msg, Edited, FolderCreated or FollowsUpdated, which carry the resulting
 * state. Defaults let callers omit optional fields. FolderInfo and ForwardedFrom do not extend
 * WsMessage, so they only appear inside other messages.
 */
package xyz.elmetor.wik

sealed class WsMessage {
    /** 클라이언트 → 서버 */
    data class Send(val room: String, val text: String, val id: String = "", val mediaId: String? = null, val replyTo: String? = null, val folder: String? = null) : WsMessage()
    /**
     * Edit and Delete name the target message by id alone, with no room.
     */
    data class Edit(val id: String, val text: String) : WsMessage()
    data class Delete(val id: String) : WsMessage()
    data class KickYou(val reason: String = "") : WsMessage()
    data class Typing(val room: String, val active: Boolean = true) : WsMessage()
    data class Read(val room: String, val upTo: String) : WsMessage()
    /**
     * n defaults to the wall-clock milliseconds at construction, so each Ping built without an
     * argument gets a fresh value.
     */
    data class Ping(val n: Long = System.currentTimeMillis()) : WsMessage()
    data class Cleared(val room: String) : WsMessage()
    data class Seen(val room: String) : WsMessage()

    /** 친구 추가 */
    data class FriendAdd(val user: String) : WsMessage()
    /** 친구 삭제 */
    data class FriendRemove(val user: String) : WsMessage()
    /** 친구 관계 변경 */
    data class FriendsUpdated(val account: String) : WsMessage()

    /** 서버 → 클라이언트 */
    data class Msg(
        val id: String,
        val room: String,
        val sender: String,
        val text: String,
        val at: Long,
        val media: MediaRef? = null,
        val replyTo: String? = null,
        val replyToSender: String = "",
        val replyToText: String = "",
        val forwardedFrom: ForwardedFrom? = null,
        val edited: Boolean = false,
        val source: String = "user",
        val folder: String = ""
    ) : WsMessage()

    /**
     * edited defaults to true here, unlike Msg, where it defaults to false.
     */
    data class Edited(val id: String, val text: String, val edited: Boolean = true) : WsMessage()
    data class Deleted(val id: String) : WsMessage()
    data class Presence(val account: String, val online: Boolean, val lastSeen: Long) : WsMessage()

    /** ── 폴더 ── */
    data class FolderInfo(val id: String, val name: String, val icon: String = "", val scope: String = "shared", val owner: String = "", val restricted: Boolean = false, val pinned: Boolean = false, val myLastPostAt: Long = 0)
    /** 폴더 신규 */
    data class FolderCreate(val id: String, val name: String, val icon: String = "", val scope: String = "shared") : WsMessage()
    /**
     * FolderCreated repeats the create request's fields and adds owner, with scope defaulting to
     * "shared" in both.
     */
    data class FolderCreated(val id: String, val name: String, val icon: String = "", val scope: String = "shared", val owner: String = "") : WsMessage()
    /** 폴더 이름/아이콘 변경 */
    data class FolderUpdate(val id: String, val name: String? = null, val icon: String? = null) : WsMessage()
    /**
     * name is non-null here, while in FolderUpdate a null name or icon leaves that field out of
     * the request.
     */
    data class FolderUpdated(val id: String, val name: String, val icon: String = "", val scope: String = "shared", val owner: String = "") : WsMessage()
    /** 폴더 삭제 */
    data class FolderDelete(val id: String) : WsMessage()
    data class FolderDeleted(val id: String) : WsMessage()
    /** 폴더 순서 변경 — 전체 id 순서 */
    data class FolderReorder(val ids: List<String>) : WsMessage()
    /**
     * The reply adds a scope, while FolderReorder sends only the ids.
     */
    data class FoldersReordered(val scope: String, val ids: List<String>) : WsMessage()

    /** ── 팔로우(비대칭) ── */
    data class FollowReq(val user: String) : WsMessage()
    data class UnfollowReq(val user: String) : WsMessage()
    /**
     * followers is nullable but following is not, so a receiver must handle a null followers list.
     */
    data class FollowsUpdated(val following: List<String>, val followers: List<String>?) : WsMessage()

    /**
     * Among the shown types, ForwardedFrom is used only as Msg.forwardedFrom.
     */
    data class ForwardedFrom(val roomId: String, val roomName: String = "", val senderLabel: String = "", val id: String = "")

    /** ── 구독 ── */
    data class SubReq(val user: String) : WsMessage()
    /**
     * SubReq and UnsubReq mirror FollowReq and UnfollowReq, but SubsUpdated returns the whole list
     * rather than a change.
     */
    data class UnsubReq(val user: String) : WsMessage()
    /** 전체 구독 목록 */
    data class SubsUpdated(val subscribing: List<String>) : WsMessage()
    data class AccountDeleted(val account: String) : WsMessage()
}
