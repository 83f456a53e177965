/*
 * Wraps the server routes for the shop, vanity items, hype grants, hashtags and hashtag earnings,
 * all sent through call() with an origin, an HTTP method and a path. Replies are either returned
 * as raw JSON or read into app types. The v2 shop resolves the origin through PayHub, loads the
 * token list, then prices up to four tokens through the per-token mine route. shopV2Mine later
 * adds one token's reply to a ShopV2 by building a new one. Hashtag replies that lack a required
 * key become ApiError 404 not_found, so callers see a single error shape for missing data.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.Uri
import android.util.Log
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

// This file shows part 6 of 11 of the WikApi object. This part holds the shop,
// vanity, hashtag and earnings calls and their parsing helpers.
// Members used here and declared in other parts:
//   fun call(context: Context, origin: String, method: String, path: String, body: JSONObject? = null, extra: String? = null): JSONObject
//   private fun parsePage(d: JSONObject, origin: String): WallPage
//   private fun pageQuery(before: Long): String
//   private fun str(o: JSONObject, key: String): String
//   fun uploadPicture(context: Context, origin: String, path: String, png: ByteArray): JSONObject
//   class Hashtag
//   class HashtagEarnings
//   class HashtagLeader
//   class HashtagMe
//   class HashtagProfile
//   class ShopToken
//   class ShopV2
//   class WallPage
object WikApi {
    fun shopV2(context: Context, origin0: String): ShopV2 {
        val origin = PayHub.origin(context, origin0)
        val d = call(context, origin, "GET", "/shop/api/v2/tokens")
        // A reply without a tokens array raises ApiError with code 200, because the request itself
        // succeeded but returned the wrong shape.
        val arr = d.optJSONArray("tokens") ?: throw ApiError(200, "not_the_tokens_route")
        HypeLine.noteClasses(arr)
        val tokens = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .mapNotNull { t ->
                val symbol = str(t, "symbol")
                // A missing decimals field yields -1, so such a token is dropped, as is one with a
                // blank symbol.
                val decimals = t.optInt("decimals", -1)
                if (symbol.isBlank() || decimals < 0) {
                    null
                } else {
                    ShopToken(
                        symbol,
                        str(t, "key"),
                        t.optBoolean("native", false),
                        decimals,
                        t.optBoolean("default", false),
                    )
                }
            }
        val target = HypeLine.servedDefaultOf(
            tokens.map { it.symbol to it.isDefault },
            str(d, "default"),
        )
        Log.i(
            "WikShop",
            "v2 default=$target flagged=${tokens.firstOrNull { it.isDefault }?.symbol ?: "none"} top=${str(d, "default").ifBlank { "none" }}",
        )
        // The served default is fetched first; at most four tokens are priced.
        val mine = tokens.sortedBy { if (it.symbol == target) 0 else 1 }.take(4).mapNotNull { t ->
            try {
                // Only ApiError is caught per token, so a refused token is simply left out of the
                // map. Any other exception ends the whole shopV2 call.
                t.symbol to call(
                    context,
                    origin,
                    "GET",
                    "/shop/api/v2/mine?token=${java.net.URLEncoder.encode(t.symbol, "UTF-8")}",
                )
            } catch (e: ApiError) {
                Log.w("WikShop", "v2 mine token=${t.symbol} refused ${e.code} ${e.error} -- left out")
                null
            }
        }.toMap()
        // The 503 code shows whether the server listed no usable tokens or listed some but priced
        // none.
        if (mine.isEmpty()) {
            val code = if (tokens.isEmpty()) "no_active_tokens" else "v2_no_prices"
            Log.w("WikShop", "v2 catalogue: $code (tokens=${tokens.size})")
            throw ApiError(503, code)
        }
        // toMap keeps insertion order, so the fallback is the first priced token in fetch order.
        // Example: tokens A, B, C with target B are fetched as B, A, C; if B is refused, mine is
        // {A, C} and A is chosen.
        val chosen = target.takeIf { it in mine } ?: mine.keys.firstOrNull() ?: ""
        val shop = ShopV2(
            open = d.optBoolean("open", false),
            tokens = tokens,
            defaultSymbol = chosen,
            mine = mine,
            depositTargets = d.optJSONArray("deposit_targets"),
        )
        Log.i("WikShop", "v2 catalogue tokens=${shop.symbols()} items=${shop.items(chosen).size}")
        return shop
    }

    /**
     * Builds a new ShopV2 whose mine map has this token's reply added, replacing any earlier reply
     * for the same symbol. The reply's shape is not checked.
     */
    fun shopV2Mine(context: Context, origin0: String, s: ShopV2, symbol: String): ShopV2 {
        val origin = PayHub.origin(context, origin0)
        val d = call(
            context,
            origin,
            "GET",
            "/shop/api/v2/mine?token=${java.net.URLEncoder.encode(symbol, "UTF-8")}",
        )
        Log.i("WikShop", "v2 catalogue token=$symbol items=${d.optJSONArray("items")?.length() ?: 0}")
        return ShopV2(
            open = s.open,
            tokens = s.tokens,
            defaultSymbol = s.defaultSymbol,
            mine = s.mine + (symbol to d),
            depositTargets = s.depositTargets,
        )
    }

    /**
     * Loads a fresh v2 shop and merges hype items across currencies. The item list comes from the
     * default currency, and each item gets a prices_v2 object keyed by currency symbol.
     */
    fun shopV2Hype(context: Context, origin0: String): JSONObject {
        val origin = PayHub.origin(context, origin0)
        val shop = shopV2(context, origin)
        val currencies = shop.symbols().filter { shop.priced(it) }
        val merged = JSONArray()
        for (item in shop.items(shop.defaultSymbol).filter { str(it, "group") == "hype" }) {
            val key = str(item, "key")
            val prices = JSONObject()
            var available = false
            for (sym in currencies) {
                // A currency contributes only when it has an item with the same key, a price
                // object and available set to true.
                val match = shop.items(sym).firstOrNull { str(it, "key") == key } ?: continue
                val price = match.optJSONObject("price") ?: continue
                if (!match.optBoolean("available", false)) continue
                prices.put(sym, price)
                available = true
            }
            // The item is copied through a string round trip, so the shop's stored JSON is left
            // unchanged. Example: item k is available with a price in A but unavailable in B,
            // giving prices_v2 {A: price} and available true.
            merged.put(JSONObject(item.toString()).put("prices_v2", prices).put("available", available))
        }
        return JSONObject()
            .put("open", shop.open)
            .put("v2", true)
            .put("default", shop.defaultSymbol)
            .put("currencies", JSONArray(currencies))
            .put("items", merged)
            .also { out -> shop.depositTargets?.let { out.put("deposit_targets", it) } }
    }

    /**
     * With payments_v2 on, a 404 falls through to the v1 hype route. Any other ApiError or
     * exception returns null without trying v1. Failures on the v1 route also give null.
     */
    fun hypeLadder(context: Context, origin0: String): JSONObject? {
        val origin = PayHub.origin(context, origin0)
        if (WikFeatures.isOn("payments_v2", origin)) {
            try {
                return shopV2Hype(context, origin)
            } catch (e: ApiError) {
                if (e.code == 404) {
                    Log.w("WikShop", "v2 hype not on this server (404 ${e.error}) -- the v1 ladder")
                } else {
                    Log.w("WikShop", "v2 hype refused ${e.code} ${e.error} -- none shown")
                    return null
                }
            } catch (e: Exception) {
                Log.w("WikShop", "v2 hype unreachable (${e.javaClass.simpleName}) -- none shown")
                return null
            }
        }
        return try {
            call(context, origin, "GET", "/shop/api/hype")
        } catch (e: Exception) {
            null
        }
    }

    fun vanityCatalogue(context: Context, origin: String): JSONObject =
        call(context, origin, "GET", "/vanity/catalogue")

    fun vanitySupply(context: Context, origin: String): JSONObject =
        call(context, origin, "GET", "/vanity/catalogue/version")

    /**
     * refresh adds the refresh=1 query; otherwise the bare path is requested.
     */
    fun vanityMine(context: Context, origin: String, refresh: Boolean): JSONObject =
        call(context, origin, "GET", "/vanity/mine" + if (refresh) "?refresh=1" else "")

    /**
     * A null item is sent as an explicit JSON null rather than being omitted, so the slot key and
     * the item key are always present.
     */
    fun vanityEquip(context: Context, origin: String, slot: String, item: String?): JSONObject =
        call(
            context,
            origin,
            "POST",
            "/vanity/equip",
            JSONObject().put("slot", slot).put("item", item ?: JSONObject.NULL),
        )

    /**
     * The signature key is added only when a signature is given.
     */
    fun vanityOpen(context: Context, origin: String, asset: String, signature: String? = null): JSONObject =
        call(
            context,
            origin,
            "POST",
            "/vanity/open",
            JSONObject().put("asset", asset).apply { if (signature != null) put("signature", signature) },
        )

    /**
     * The body carries the mode and the amount as value_sol for the room in the path.
     */
    fun grantHype(context: Context, origin: String, roomId: String, mode: String, valueSol: Double): JSONObject =
        call(
            context,
            origin,
            "POST",
            "/score/rooms/$roomId/hype",
            JSONObject().put("mode", mode).put("value_sol", valueSol),
        )

    private fun hashtagIcon(icon: String): String {
        // require throws IllegalArgumentException, not ApiError, so an unrecognised icon surfaces
        // to callers of hashtagOf as that exception.
        require(icon == "hashtag" || IconPackManager.customIconId(icon) != null) { "hashtag icon $icon" }
        return icon
    }

    /**
     * Builds a Hashtag from one JSON object; a blank id or tag is treated as not_found. display
     * falls back to the tag.
     */
    private fun hashtagOf(o: JSONObject): Hashtag {
        val id = o.optString("id", "")
        val tag = o.optString("tag", "")
        if (id.isBlank() || tag.isBlank()) throw ApiError(404, "not_found")
        return Hashtag(
            id,
            tag,
            o.optString("display", "").ifBlank { tag },
            hashtagIcon(o.optString("icon", "")),
            o.optInt("count", 0),
            o.optDouble("trs", 0.0),
            o.optInt("fire", 0),
            o.optBoolean("favourite", false),
            o.optBoolean("founder", false),
            if (o.has("visible_count") && !o.isNull("visible_count")) {
                // visible_count becomes null when the key is absent or JSON null, so zero stays
                // distinct from unknown.
                o.optInt("visible_count", 0)
            } else {
                null
            },
        )
    }

    fun hashtags(context: Context, origin: String, q: String, limit: Int): List<Hashtag> {
        val arr = call(
            context,
            origin,
            "GET",
            "/hashtags?q=${java.net.URLEncoder.encode(q, "UTF-8")}&limit=$limit",
        ).optJSONArray("hashtags") ?: throw ApiError(404, "not_found")
        // Non-object entries are skipped, but one entry with a blank id or tag makes the whole
        // list throw.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map(::hashtagOf)
    }

    /**
     * A present string is parsed as an ISO-8601 instant; a string in another form makes
     * Instant.parse throw.
     */
    private fun isoOrNull(o: JSONObject, key: String): Long? =
        if (o.has(key) && !o.isNull(key)) Instant.parse(o.optString(key, "")).toEpochMilli() else null

    /**
     * Fields are read from a nested hashtag object when there is one, otherwise from the reply
     * itself. Leaders and me are looked up in both places.
     */
    fun hashtag(context: Context, origin: String, key: String): HashtagProfile {
        val data = call(context, origin, "GET", "/hashtags/${Uri.encode(key)}")
        val ht = data.optJSONObject("hashtag") ?: data
        // The leaders array is required. Leaders with a blank account are dropped, and a JSON-null
        // name or icon becomes an empty string.
        val leaders = (ht.optJSONArray("leaders") ?: data.optJSONArray("leaders"))?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { leader ->
                HashtagLeader(
                    leader.optInt("rank", 0),
                    leader.optString("account", ""),
                    if (leader.isNull("name")) "" else leader.optString("name", ""),
                    if (leader.isNull("icon")) "" else leader.optString("icon", ""),
                    leader.optInt("count", 0),
                )
            }.filter { it.account.isNotBlank() }
        } ?: throw ApiError(404, "not_found")
        // A missing me object means no rank, a count of zero and not a leader.
        val me = (ht.optJSONObject("me") ?: data.optJSONObject("me"))?.let { m ->
            HashtagMe(
                if (m.has("rank") && !m.isNull("rank")) m.optInt("rank", 0) else null,
                m.optInt("count", 0),
                m.optBoolean("leader", false),
            )
        } ?: HashtagMe(null, 0, false)
        // If the hashtag object has the key at all, even as null, the top-level value is not
        // consulted. Example: ht holds icon_next_at null while data holds a time, which gives
        // null.
        val iconNextAt = if (ht.has("icon_next_at")) isoOrNull(ht, "icon_next_at") else isoOrNull(data, "icon_next_at")
        return HashtagProfile(
            hashtagOf(ht),
            leaders,
            me,
            iconNextAt,
            ht,
        )
    }

    fun uploadHashtagIcon(context: Context, origin: String, key: String, png: ByteArray): JSONObject =
        uploadPicture(context, origin, "/hashtags/${Uri.encode(key)}/icon", png)

    /**
     * Asks for 30 posts, with pageQuery adding the paging condition derived from before.
     */
    fun hashtagPosts(context: Context, origin: String, key: String, before: Long): WallPage {
        val data = call(
            context,
            origin,
            "GET",
            "/hashtags/${Uri.encode(key)}/posts?limit=30${pageQuery(before)}",
        )
        // The items array is checked before parsing, so a reply without it is reported as
        // not_found.
        if (data.optJSONArray("items") == null) throw ApiError(404, "not_found")
        return parsePage(data, origin)
    }

    fun hashtagEarnings(context: Context, origin: String): HashtagEarnings {
        val data = call(context, origin, "GET", "/me/hashtag-earnings")
        // Both rows and total_by_currency are required. Only the number of rows is kept.
        val arr = data.optJSONArray("rows") ?: throw ApiError(404, "not_found")
        val totals = data.optJSONObject("total_by_currency") ?: throw ApiError(404, "not_found")
        val pairs = buildList {
            val totalKeys = totals.keys()
            while (totalKeys.hasNext()) {
                val sym = totalKeys.next()
                add(sym to totals.optString(sym, ""))
            }
        }.sortedWith { a, b -> a.first.compareTo(b.first, ignoreCase = true) }
        return HashtagEarnings(arr.length(), pairs)
    }
}
