/*
 * Models the messages of a client–server session as one closed set of types. The client opens with
 * an Auth frame, and the server answers with either AuthFail or AuthOk. AuthOk carries presence,
 * history, folders, rooms and read markers. ClientLang and DmUpdated are small follow-up frames.
 * Every message shares a mutable wire field on the base class.
 */
package xyz.elmetor.wik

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

    /** Client → server: the client's language changed. */
    data class ClientLang(val lang: String) : WsMessage()

    // The account has [pending] DMs.
    data class DmUpdated(val pending: Int) : WsMessage()
}
