/*
 * Holds plain data models for a shop board and for link preview cards, grouped under one object.
 * ShopV2 pairs the listed tokens with the requester's JSON rows keyed by symbol, and its helpers
 * look rows up only in that map. So a symbol can be listed yet unpriced, and a missing row yields
 * false, null or an empty list rather than an error. Unfurled bundles preview text and media
 * fields with an optional UnfurlPost and look; its trailing parameters carry defaults so callers
 * may omit them. No state is shared between these types and no call order is required.
 */
package xyz.elmetor.wik

import org.json.JSONArray
import org.json.JSONObject

/**
 * WikApi itself keeps no fields, so its nested types share nothing. For example, ShopV2.items("X")
 * returns an empty list when "X" has no row or its row has no items array. If the row's items
 * array is [obj, 5, obj], the 5 gives null from optJSONObject and is dropped, leaving two objects.
 */
object WikApi {

    // ── Shop ──

    /** v2 shop: the listed [tokens], the requester's [mine] rows keyed by
     *  symbol (each may hold an `items` array), and optional deposit targets. */
    class ShopV2(
        val open: Boolean,
        val tokens: List<ShopToken>,
        val defaultSymbol: String,
        /** The requester's row per token, keyed by symbol. */
        val mine: Map<String, JSONObject>,
        val depositTargets: JSONArray? = null,
    ) {
        /** The symbols of [tokens], in the board's own order. */
        fun symbols(): List<String> = tokens.map { it.symbol }

        /** Whether [mine] has a row for [symbol]. */
        fun priced(symbol: String): Boolean = mine.containsKey(symbol)

        /** The requester's row for [symbol], or null when there is none. */
        fun mineIn(symbol: String): JSONObject? = mine[symbol]

        /** The `items` array of the row for [symbol]; entries that aren't
         *  objects are skipped. */
        fun items(symbol: String): List<JSONObject> =
            mine[symbol]?.optJSONArray("items")
                ?.let { a -> (0 until a.length()).mapNotNull { i -> a.optJSONObject(i) } }
                ?: emptyList()
    }

    // ── Unfurl ──

    /** The post details carried by an unfurl result. */
    data class UnfurlPost(val id: String,
                          val num: Long,
                          val roomSlug: String,
                          val mime: String,
                          val filename: String)

    /** A preview card for an unfurled URL. */
    data class Unfurled(val url: String,
                        val kind: String,
                        val reason: String,
                        val site: String,
                        val title: String,
                        val description: String,
                        val author: String,
                        val name: String,
                        val handle: String,
                        val thumb: String,
                        val avatar: String,
                        val media: String,
                        val embed: String,
                        val post: UnfurlPost?,
                        val fetchedAt: Long,
                        val postedAt: Long? = null,
                        val roomIcon: String = "",
                        val video: String = "",
                        val look: PeopleLooks.Look? = null,
                        val text: String = "",
    )
}
