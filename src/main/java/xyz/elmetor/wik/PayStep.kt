/*
 * Logs a pay step answer, stores words in mShopV2Paying, then hands the step to exactly one
 * handler.
 */
package xyz.elmetor.wik

import android.util.Log

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/** Handles the answer to one pay step. */
internal fun CrossroadsActivity.payStepAnswered(
    itemKey: String,
    id: String,
    currency: String,
    tx: JSONObject?,
    why: String,
    orderDec: Ref.IntRef,
    words: String,
    origin: String,
    coin: String,
    intent: CrossroadsActivity.PayIntent,
    target: String,
    v2: Boolean,
    mint: String
) {
    // Only the first 8 characters of the order id are logged.
    Log.i(
        "WikHype",
        "pay step answered item=$itemKey order=${id.take(8)} coin=$currency " +
            "tx=${tx?.opt("kind") as? String ?: "none"} failure=${why.ifBlank { "none" }} " +
            "dec=${orderDec.element}"
    )
    mShopV2Paying = words
    // Failures are checked first: "tx_shape" goes to shopTxRefused and any other non-blank why
    // goes to shopFailed. Only a clean answer reaches the room coin or renewal confirmations, and
    // every other item goes to payChecked.
    when {
        why == "tx_shape" -> shopTxRefused(why)
        why.isNotBlank() -> shopFailed(why)
        itemKey == "room_coin" -> confirmRoomCoin(
            origin, id,
            coin = WikReview.inertName(coin.ifBlank { shortWallet(mint) }),
            words = words, tx = tx, intent = intent
        )
        itemKey == "capacity_renew" -> confirmRenew(origin, id, target, words, tx, intent)
        else -> payChecked(origin, id, v2, tx, intent)
    }
}
