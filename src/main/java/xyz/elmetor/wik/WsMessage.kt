/*
 * Adds the time elapsed since receipt to a known away duration; an unknown (negative) duration
 * returns -1.
 */
package xyz.elmetor.wik

import android.os.SystemClock

/** Projects the receipt-time snapshot age onto the fresh elapsedRealtime clock; unknown stays unknown. */
internal fun agedAway(awayMs: Long, receivedAt: Long): Long {
    if (awayMs < 0) return -1
    return awayMs + (SystemClock.elapsedRealtime() - receivedAt)
}

/*
 * Models the messages of a client–server session as one closed set of types. The client opens with
 * an Auth frame, and the server answers with either AuthFail or AuthOk. AuthOk carries presence,
 * history, folders, rooms and read markers. ClientLang and DmUpdated are small follow-up frames.
 * Every message shares a mutable wire field on the base class.
 */
/**
 * Because the class is sealed, a `when` over WsMessage can cover every subclass without an else
 * branch, and adding a subclass makes such `when` expressions fail to compile until they handle
 * it.
 */
sealed class WsMessage {
    /**
     * Declared in the base body rather than in any constructor, so data-class equals, hashCode,
     * toString and copy ignore it, and a copy() gets the initial value instead of the original's
     * wire.
     */
    var wire: String = ""

    /**
     * Authentication frame sent by the client. [roomId] / [roomSlug] optionally name the room
     * to open; [lang] is the client's UI language. Both default to `null`.
     */
    data class Auth(
        val token: String,
        val lastSeenId: String?,
        val deviceLabel: String,
        val walletType: String,
        val roomId: String? = null,
        val roomSlug: String? = null,
        /** `true` when the room is opened for calls only. */
        val callsOnly: Boolean = false,
        val lang: String? = null,
    ) : WsMessage()

    /**
     * Authentication rejected. [reason] is always set; [refusal], [key] and [message]
     * default to `""` when the frame leaves them out.
     */
    data class AuthFail(
        val reason: String,
        val refusal: String = "",
        val key: String = "",
        val message: String = "",
    ) : WsMessage()

    /**
     * Authentication accepted. [history] holds the replayed backlog and [historyWire] the
     * raw frame strings. [room] is the current room descriptor, `null` when absent;
     * [serverRooms] lists the server's rooms and [readMarkers] the last-read map.
     */
    data class AuthOk(
        val deviceLabel: String,
        /** The account name. Empty by default. */
        val account: String = "",
        /** The user name. Empty by default. */
        val user: String = "",
        val presence: List<PresenceDevice>,
        /** User-level presence. Empty by default. */
        val users: List<PresenceUser> = emptyList(),
        val history: List<HistoryItem>,
        val historyWire: List<String> = emptyList(),
        val roomMode: String = "personal",
        val folders: List<FolderInfo> = emptyList(),
        val accountPrefs: Map<String, String> = emptyMap(),
        val room: RoomDescriptor? = null,
        val serverRooms: List<RoomDescriptor> = emptyList(),
        val readMarkers: Map<String, Long> = emptyMap(),
    ) : WsMessage()

    /**
     * A room as the server describes it, in AUTH_OK and ROOM_UPDATED. Not a WsMessage itself.
     * Absent string fields are `""`; [membersRank] and [endsElapsed] are the afterburner rank and
     * the elapsedRealtime of its end (0 when none); [served] is what FounderPower read off it.
     */
    data class RoomDescriptor(
        val id: String,
        val name: String,
        val icon: String,
        val kind: String,
        val mode: String,
        val slug: String,
        val role: String,
        val isDefault: Boolean,
        val grants: String,
        val founder: String,
        val unread: Int,
        val updatedAt: Long,
        val dmPair: String,
        val nameKey: String,
        val locked: Boolean,
        val membersRank: Int,
        val endsElapsed: Long,
        val served: Boolean,
    )

    /** Server → client: the open room's descriptor changed. */
    data class RoomUpdated(val room: RoomDescriptor) : WsMessage()

    /** Server → client: the room now lives at [origin] as [roomId] / [slug]. */
    data class RoomMoved(
        val origin: String,
        val roomId: String,
        val slug: String,
        val name: String,
        val icon: String,
    ) : WsMessage()

    /** Client → server: the client's language changed. */
    data class ClientLang(val lang: String) : WsMessage()

    // The account has [pending] DMs.
    data class DmUpdated(val pending: Int) : WsMessage()

    /*
     * Defines a closed set of immutable message types that carry file metadata, so a `when` over them
     * can cover every case. `FileItems` and `FileReady` are the only variants, and both hold
     * `FileItem` entries.
     */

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

    /**
     * Messages exchanged between the client and the PC server.
     */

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

    /*
     * Defines the closed set of WebSocket payloads as a sealed hierarchy, so a `when` over WsMessage
     * can be checked for exhaustiveness. Requests such as Send, Edit, FolderCreate or FollowReq have
     * matching notices such as Msg, Edited, FolderCreated or FollowsUpdated, which carry the resulting
     * state. Defaults let callers omit optional fields. FolderInfo and ForwardedFrom do not extend
     * WsMessage, so they only appear inside other messages.
     */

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

    /** The uploaded media a [Msg] carries, by the id [Send.mediaId] named. */
    data class MediaRef(val id: String)

    /**
     * edited defaults to true here, unlike Msg, where it defaults to false.
     */
    data class Edited(val id: String, val text: String, val edited: Boolean = true) : WsMessage()
    data class Deleted(val id: String) : WsMessage()
    data class Presence(val account: String, val online: Boolean, val lastSeen: Long) : WsMessage()

    /** ── 폴더 ── */
    data class FolderInfo(val id: String, val name: String, val icon: String = "", val scope: String = "shared", val owner: String = "", val restricted: Boolean = false, val pinned: Boolean = false, val myLastPostAt: Long = 0)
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

    /*
     * Models messages as a sealed hierarchy: a HistoryCleared signal with no payload and, apart from
     * it, HistoryItem.File describing one history entry.
     */
    /**
     * Being sealed, a when over WsMessage can be exhaustive without an else branch.
     */

    /**
     * A single shared instance, so matching with is or == suffices.
     */
    object HistoryCleared : WsMessage()

    /**
     * Nested only, HistoryItem does not extend WsMessage, so WsMessage matches never reach it.
     *
     * One line of history.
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
     * The messages the server can send to a client.
     */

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

    /*
     * Defines value types for messages, where only LiveState extends the sealed WsMessage, and
     * Mention, LiveSpeaker, LiveVideo and SpanKind are nested helper types. LiveState holds a room's
     * live status, with a list of LiveSpeaker entries and an optional LiveVideo.
     */
    /**
     * Being sealed, WsMessage can only be subclassed in this module and package, so a when over it can
     * be checked for exhaustiveness.
     */

    /**
     * Mention does not extend WsMessage. Its room and slug default to empty strings, so ACCOUNT
     * and INERT spans carry no room data. As a data class it is equal to another Mention only when
     * all seven fields match.
     */
    data class Mention(
        val start: Int,
        val end: Int,
        val account: String,
        val name: String,
        /** Span kind: ACCOUNT (default), ROOM or INERT. */
        val kind: SpanKind = SpanKind.ACCOUNT,
        /** Room of a ROOM span. */
        val room: String = "",
        /** Room slug of a ROOM span. */
        val slug: String = ""
    )

    /**
     * The spans of a post, as one list. [mentionsServed] is true when the server sent the post's
     * mentions field at all: it then named every account mention, and the app's own username scan
     * stays off even when the list is empty.
     */
    class SpanList(spans: List<Mention>, val mentionsServed: Boolean) : List<Mention> by spans

    // ── Live sessions ─────────────────────────────────────────────────

    /** One entry in [LiveState.speakers]. */
    data class LiveSpeaker(
        val account: String,
        val role: String,
        val grantedAt: Long,
        val grantedBy: String
    )

    /** Live-session state for a room. */
    data class LiveState(
        val roomId: String,
        val folderId: String,
        val live: Boolean,
        val since: Long,
        val by: String,
        val speakers: List<LiveSpeaker>,
        /** Media room name for the current session. */
        val mediaRoom: String,
        /** Reason given for the current state. */
        val why: String,
        /** Accounts currently permitted to publish video. */
        val videoAllowed: List<String> = emptyList(),
        /** The account publishing video right now, or null. */
        val video: LiveVideo? = null
    ) : WsMessage()

    /** The video publisher of a live session; [since] is when publishing started. */
    data class LiveVideo(
        val account: String,
        val kind: String,
        val since: Long
    )

    /** Kinds of mention spans. */
    enum class SpanKind {
        /** Mentions an account. */
        ACCOUNT,
        /** Mentions a room. */
        ROOM,
        INERT
    }

    /*
     * Defines the closed set of chat messages passed between client and server, split by direction:
     * client requests to delete, bulk-delete, edit or forward, and server events that broadcast,
     * delete or edit a message by id. Requests and events are separate types even when they carry the
     * same id, so each side only sees its own kind. Null mentions mean the text has none.
     */
    /**
     * Sealed, so a `when` over WsMessage can cover every subtype without an else branch, and adding a
     * subtype makes each such `when` incomplete until it handles the new case.
     */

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

    /*
     * Each nested class is an immutable data class, so messages compare by value and copy() builds
     * altered ones; because the parent is sealed, a when over WsMessage can cover every kind without
     * an else branch.
     */
    // Messages exchanged over the websocket: each nested type holds the fields of one message,
    // with defaults for the optional fields.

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

    /*
     * Defines the messages the server sends over the websocket, as one sealed hierarchy that callers
     * can match exhaustively with `when`. Presence messages carry devices and users. Each of these
     * stores an away time together with the `elapsedRealtime` moment it was received, so `awayNow` can
     * work the figure out again later through `agedAway`.
     */
    // Сообщения, приходящие от сервера по websocket.

    /** Обновление присутствия: устройства и пользователи. */
    data class PresenceUpdate(
        val devices: List<PresenceDevice>,
        val users: List<PresenceUser> = emptyList(),
    ) : WsMessage()

    /** Сообщение [id] отмечено звездой или звезда снята ([starred]). */
    data class MsgStarred(val id: String, val starred: Boolean) : WsMessage()

    /** Снятие звезды с сообщения [id]. */
    data class MsgUnstar(val id: String) : WsMessage()

    /** Ожидание в помещении [roomName]. */
    data class NearbyWaiting(val roomName: String) : WsMessage()

    /** Рассылка настроек от сервера. */
    data class PrefBroadcast(val prefs: Map<String, String>) : WsMessage()

    /** Обновление настроек. */
    data class PrefUpdate(val prefs: Map<String, String>) : WsMessage()

    /**
     * `receivedAt` defaults to the clock reading taken when the instance is built. `copy()` passes
     * the current value along, so a copied device keeps its original timestamp. `awayMs` of -1 and
     * empty strings are the defaults when the server omits a field.
     */
    data class PresenceDevice(
        val label: String,
        val user: String = "",
        val walletType: String = "",
        val online: Boolean,
        val avatar: String = "",
        /** Время отсутствия в мс на момент [receivedAt]; по умолчанию -1. */
        val awayMs: Long = -1,
        /** Аккаунт владельца устройства; пусто, если не пришёл. */
        val account: String = "",
        /** Момент приёма по SystemClock.elapsedRealtime(). */
        val receivedAt: Long = SystemClock.elapsedRealtime(),
    ) {
        /** Текущее время отсутствия, пересчитанное от [receivedAt]. */
        fun awayNow(): Long = agedAway(awayMs, receivedAt)
    }

    /**
     * Пользователь в присутствии вместе с его устройствами [devices].
     * [role] может отсутствовать.
     */
    data class PresenceUser(
        val account: String,
        val user: String = "",
        val avatar: String = "",
        val online: Boolean,
        val awayMs: Long = -1,
        val devices: List<PresenceDevice> = emptyList(),
        val receivedAt: Long = SystemClock.elapsedRealtime(),
        val role: String? = null,
        /** Флаг онлайна на сервере; по умолчанию false. */
        val serverOnline: Boolean = false,
    ) {
        /** Текущее время отсутствия, пересчитанное от [receivedAt]. */
        fun awayNow(): Long = agedAway(awayMs, receivedAt)
        companion object {
            // Wraps one device as a user whose `devices` list holds only that device. It reuses
            // the device's `receivedAt`, so both report the same `awayNow`. `role` stays null and
            // `serverOnline` stays false.
            fun of(d: PresenceDevice) = PresenceUser(d.account, d.user, d.avatar, d.online, d.awayMs, listOf(d), d.receivedAt)
        }
    }

    /*
     * Defines a closed set of immutable message payloads; since WsMessage is sealed, a when over it
     * can cover every subtype without an else branch.
     */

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

    /*
     * Closed message hierarchy whose only variant pairs an account string with a color string.
     */

    data class UserColor(val account: String, val color: String) : WsMessage()
}
