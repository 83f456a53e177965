/*
 * Holds the data shapes the client uses for server replies about people, profiles, message
 * reactions, referrals and shop prices. Most are plain holders. Referral builds itself from the
 * own-account JSON, and ShopPrice formats itself through PriceText.shownNow. Defaults on
 * Profile.friend and on Reacted's extra fields let callers leave those values out.
 */
package xyz.elmetor.wik

import java.math.BigInteger
import org.json.JSONObject

object WikApi {

    /** One person as the server describes them. */
    data class Person(
        val account: String,
        val name: String,
        val avatar: String,
        val me: Boolean,
        val following: Boolean,
        val followsMe: Boolean,
    )

    /** A person's public page. */
    data class Profile(
        val account: String,
        val name: String,
        val avatar: String,
        val bio: String,
        val me: Boolean,
        val following: Boolean,
        val followsMe: Boolean,
        val blocked: Boolean,
        val followers: Int,
        val followingCount: Int,
        val dm: DmThread?,
        val friend: String = "none",
    )

    /** The reactions on a message: [reactions] keyed by emoji, whether the
     *  lists are [full], [accounts] alongside, and the coin-bet [faces]
     *  (null when there are none). */
    data class Reacted(
        val reactions: Map<String, List<String>>,
        val full: Boolean,
        val accounts: Map<String, List<String>> = emptyMap(),
        val faces: WsMessage.ReactionFaces? = null,
        val raw: String = "",
    )

    /** The user's referral code, its link and how many it brought in. */
    data class Referral(
        val code: String,
        val link: String,
        val count: Int,
    ) {
        /**
         * The factory sits in the companion so callers build a Referral straight from the account
         * JSON.
         */
        companion object {
            /** Reads the "referral" block of the own account; empty when absent. */
            fun from(me: JSONObject): Referral {
                // A missing or non-object "referral" gives an all-empty Referral with count 0, so
                // callers never need a null check.
                val obj = me.optJSONObject("referral") ?: return Referral("", "", 0)

                // JSON null reads as "" rather than the text "null".
                fun text(key: String): String =
                    if (obj.isNull(key)) "" else obj.optString(key, "")

                // The count falls back to 0 when the key is absent or not a number.
                return Referral(text("code"), text("link"), obj.optInt("count", 0))
            }
        }
    }

    /** A price in [base] units at [decimals] precision; [live] marks an
     *  approximate value. */
    data class ShopPrice(
        val symbol: String,
        val base: BigInteger,
        val decimals: Int,
        val live: Boolean,
    ) {
        /** The shown amount followed by the symbol, prefixed with "≈ " when live. */
        fun text(): String {
            // For an approximate price the marker goes first, so a live price in "ETH" reads "≈
            // <amount> ETH".
            val tilde = if (live) "\u2248 " else ""
            // The base units and decimals are passed unchanged, and the amount is turned into text
            // only here.
            return "$tilde${PriceText.shownNow(base, decimals)} $symbol"
        }
    }

    /** One shop token: ticker, its key, whether it is native, its decimals
     *  and whether it is the default. */
    data class ShopToken(
        val symbol: String,
        val key: String,
        val native: Boolean,
        val decimals: Int,
        val isDefault: Boolean,
    )
}
