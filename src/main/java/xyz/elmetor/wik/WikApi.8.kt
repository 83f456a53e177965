/*
 * Declares immutable result types, with no methods or shared state, whose instances hold values
 * that other code reads and compares; Hashtag alone computes values, deriving the count to show
 * and a display title from its own fields.
 */
package xyz.elmetor.wik

import org.json.JSONObject

/**
 * Serves only as a namespace for the nested types.
 */
object WikApi {
    /**
     * Being a data class, two instances are equal when room, id and num all match.
     */
    data class Located(val room: RoomRegistry.ServerRoom, val id: String, val num: Long)
    /**
     * Unlike its siblings this is a plain class, so equality is by reference and no copy or
     * component functions exist.
     */
    class MsgReport(val reportId: String, val duplicate: Boolean)
    /** A domain name with its service and the wallet that holds it. */
    data class OwnedDomain(val name: String, val service: String, val wallet: String)
    /** A list of people with the overall [total] and whether [more] remain. */
    data class People(val people: List<Person>, val total: Int, val more: Boolean)
    /** A hashtag: the tag itself plus its stats. [shownCount] falls back to
     * [count] when [visibleCount] is null. */
    data class Hashtag(
        val id: String,
        val tag: String,
        val display: String,
        val icon: String,
        val count: Int,
        val trs: Double,
        val fire: Int,
        val favourite: Boolean,
        val founder: Boolean,
        val visibleCount: Int? = null
    ) {
        /**
         * Only null falls back: visibleCount 0 with count 12 yields 0, while null yields 12.
         */
        val shownCount: Int get() = visibleCount ?: count

        /** Always "#"-prefixed for display; [display] itself may or may not
         * already carry the prefix. */
        val title: String get() = "#" + display.removePrefix("#")
    }

    /** A hashtag's earnings: a row count and labelled totals. */
    data class HashtagEarnings(val rows: Int, val totals: List<Pair<String, String>>)

    /** One name on a room's leaderboard. */
    data class HashtagLeader(
        val rank: Int,
        val account: String,
        val name: String,
        val icon: String,
        val count: Int
    )

    /** The viewer's own standing: [rank] is null when unranked. */
    data class HashtagMe(val rank: Int?, val count: Int, val leader: Boolean)

    /** A hashtag's profile: the room, its leaderboard and the viewer's
     * standing, plus the raw JSON. */
    data class HashtagProfile(
        val room: Hashtag,
        val leaders: List<HashtagLeader>,
        val me: HashtagMe,
        val iconNextAt: Long?,
        val raw: JSONObject
    )
}
