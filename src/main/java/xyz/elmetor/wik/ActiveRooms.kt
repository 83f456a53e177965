/*
 * Turns the server's active-rooms answer into a capped room list and decides what the activity
 * card renders. A JSON body enters through fromJson, which flattens each room object into a plain
 * map and passes it to parse along with the raw newcomer value. shown then applies the newcomer
 * gate to the resulting Listing, and statusClass separately buckets the status code of a failed
 * request.
 */
package xyz.elmetor.wik

import org.json.JSONObject

/**
 * The rooms listed on the ACTIVITY card, as the server sends them from [ROUTE].
 *
 * The server decides what is shown: the card lists rooms only when the
 * server's `newcomer` flag is true, and the app adds no numbers of its own
 * beyond holding the [MAX] cap.
 */
object ActiveRooms {

    /**
     * parse never builds a Room whose id and slug are both empty, though either one alone may be
     * empty.
     */
    data class Room(
        val id: String,
        val slug: String,
        /** display name, or the slug when the room has none. */
        val name: String,
        /** the room's icon, or "" when none. */
        val icon: String,
        /** -1 when the member count is missing or malformed. */
        val members: Int,
    )

    /**
     * What the server answered. [newcomer] is the gate: when it is false the
     * ACTIVITY card shows nothing at all, whatever [rooms] holds.
     */
    data class Listing(
        val newcomer: Boolean,
        val rooms: List<Room>,
    )

    const val ROUTE = "/me/active_rooms"

    /** the most rooms kept from one answer. */
    const val MAX = 20

    /** 5 minutes. */
    const val EVERY_MS = 300_000L

    /**
     * Anything but a String reads as "", so an id sent as the number 42 counts as absent.
     */
    private fun trimmedString(v: Any?): String = (v as? String)?.trim().orEmpty()

    /**
     * Pure parse of the server's `{newcomer,rooms}`.
     * A row with neither an [Room.id] nor a [Room.slug] is dropped; a non-list
     * `rooms` is an empty list; a non-`true` `newcomer` is false. At most
     * [MAX] rooms are kept.
     *
     * @param newcomer maps to [Listing.newcomer]
     * @param rooms    the list of room maps
     */
    fun parse(newcomer: Any?, rooms: Any?): Listing {
        // Only a Boolean true opens the gate; the string "true" or the number 1 leave it false.
        val gate = newcomer == true
        val raw = rooms as? List<*> ?: emptyList<Any?>()
        // Unusable rows are dropped before take(MAX), so the cap counts kept rooms only: 25 rows
        // with 3 unusable ones keep the first 20 of the 22 valid rooms.
        val parsed = raw.mapNotNull { item ->
            val o = item as? Map<String, Any?> ?: return@mapNotNull null
            val id = trimmedString(o["id"])
            val slug = trimmedString(o["slug"])
            if (id.isEmpty() && slug.isEmpty()) return@mapNotNull null
            // A name of only spaces trims to empty and falls back to the slug, which is itself
            // empty when only an id came.
            Room(
                id = id,
                slug = slug,
                // a blank or absent display name falls back to the slug.
                name = trimmedString(o["name"]).ifEmpty { slug },
                // absent → "" == no icon.
                icon = trimmedString(o["icon"]),
                members = countValue(o["member_count"]) ?: -1,
            )
        }.take(MAX)
        return Listing(newcomer = gate, rooms = parsed)
    }

    /**
     * What the card actually renders: the rooms when the gate is set,
     * otherwise nothing.
     */
    fun shown(l: Listing?): List<Room> = if (l != null && l.newcomer) l.rooms else emptyList()

    /** Reads a `{newcomer, rooms}` JSON body through [parse]. */
    fun fromJson(o: JSONObject): Listing {
        // A missing or non-array rooms gives null here, which parse then reads as no rooms.
        val arr = o.optJSONArray("rooms")
        val rooms = arr?.let { a ->
            (0 until a.length()).mapNotNull { i -> a.optJSONObject(i) }.map { r ->
                // absent or JSON null reads as null.
                fun s(k: String): Any? = if (r.isNull(k)) null else r.opt(k)
                // Values are passed on without interpretation, so a numeric slug trims to empty in
                // parse, and member_count is left to countValue.
                mapOf("id" to s("id"), "slug" to s("slug"), "name" to s("name"),
                    "icon" to s("icon"),
                    "member_count" to s("member_count"))
            }
        }
        // only the gate comes from the JSON wrapper; the rows are checked in parse.
        return parse(o.opt("newcomer").takeIf { !o.isNull("newcomer") }, rooms)
    }

    /** The bucket for a failed request: 404 and 410 as they are, else 4xx, 5xx or net. */
    fun statusClass(code: Int): String =
        if (code == 404 || code == 410) code.toString()
        else when (code) {
            in 400..499 -> "4xx"
            in 500..599 -> "5xx"
            else -> "net"
        }
}
