/*
 * Defines value types for messages, where only LiveState extends the sealed WsMessage, and
 * Mention, LiveSpeaker, LiveVideo and SpanKind are nested helper types. LiveState holds a room's
 * live status, with a list of LiveSpeaker entries and an optional LiveVideo.
 */
package xyz.elmetor.wik

/**
 * Being sealed, WsMessage can only be subclassed in this module and package, so a when over it can
 * be checked for exhaustiveness.
 */
sealed class WsMessage {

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

}
