/*
 * Places a shop order for one item and passes the result to finishBuy on the main thread. The
 * request body is built for either the v2 or the legacy orders endpoint and sent through api.
 * Fields from the answer go into local variables, which keep blank or -1 defaults when the answer
 * leaves them out. Any failure becomes a refusal code, and finishBuy is always called with a
 * PayIntent, even when no order came back.
 */
package xyz.elmetor.wik

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every path, whether the order succeeds or fails, ends in exactly one finishBuy call; only that
 * call is moved to the main dispatcher.
 */
internal suspend fun CrossroadsActivity.buyStep(itemKey: String,
                                                currency: String,
                                                v2: Boolean,
                                                depositIn: String,
                                                origin: String,
                                                swapDeposit: Boolean,
                                                target: String,
                                                mint: String,
                                                versions: List<String>,
                                                extra: JSONObject?) {
    // Places the shop order and collects the fields the pay step needs.
    var orderId = ""
    var payTo = ""
    var payDest = ""
    var amountBase = ""
    // -1 means the decimals are unknown, and displayAmount stays blank unless the order supplies a
    // value of zero or more.
    var decimals = -1
    var orderMint = ""
    var shownToken = ""
    var displayAmount = ""
    var payCoin = ""
    // A blank refusal means success; otherwise it holds "tx_shape", "no_order", "network" or the
    // shop's own error string.
    var refusal = ""
    var tx: JSONObject? = null
    Log.i("WikHype", "pay step body item=$itemKey " +
            "coin=$currency v2=$v2 deposit_in=${if (depositIn.isBlank()) "absent" else depositIn}")
    try {
        if (v2) {
            val body = JSONObject()
                .put("item", itemKey)
                .put("token", currency)
            if (target.isNotBlank()) {
                body.put("target", target)
            }
            if (depositIn.isNotBlank()) {
                body.put("deposit_in", depositIn)
            }
            if (mint.isNotBlank()) {
                body.put("mint", mint)
            }
            if (versions.isNotEmpty()) {
                body.put("tx_versions", JSONArray(versions))
            }
            // The swap inputs, fee and fee mints are the same fixed values on every v2 order.
            body.put("swap_inputs", JSONArray().put("spl"))
            body.put("swap_fees", JSONArray().put(50))
            body.put("swap_fee_mints", JSONArray(WikConstants.swapFeeMints()))
            // pass-through fields
            extra?.keys()?.forEach { key -> body.put(key, extra.get(key)) }
            val answer = api(origin, "POST", "/shop/api/v2/orders", body)
            val order = answer.optJSONObject("order")
            // txKind is used only in the log line below; the tx itself is handled in the next
            // when.
            val txKind = when (val field = answer.opt("tx")) {
                null -> "none"
                is JSONObject -> field.opt("kind") as? String ?: "no_kind"
                else -> "not_object"
            }
            Log.i("WikShop", "order answered item=$itemKey " +
                    "deposit=${depositIn.isNotBlank()} tx=$txKind")
            // A tx that is present but is not an object sets "tx_shape", yet the order fields
            // below are still read.
            when (val field = answer.opt("tx")) {
                null -> Unit
                is JSONObject -> tx = field
                else -> { refusal = "tx_shape"; tx = null }
            }
            if (order != null) {
                val charge = order.optJSONObject("coin")
                payCoin = charge?.textOrBlank("symbol").orEmpty()
                orderId = order.textOrBlank("id").orEmpty()
                shownToken = order.textOrBlank("token").orEmpty()
                orderMint = order.textOrBlank("mint").orEmpty()
                decimals = order.optInt("decimals", -1)
                amountBase = order.textOrBlank("amount_base").orEmpty()
                payTo = order.textOrBlank("pay_to").orEmpty()
                payDest = order.textOrBlank("dest").orEmpty()
                // If baseOf returns null or decimals is negative, displayAmount stays blank; the
                // symbol falls back to the requested currency when the order names no token.
                val base = WikApi.baseOf(amountBase)
                val symbol = shownToken.ifBlank { currency }
                displayAmount = if (base != null && decimals >= 0) {
                    "${WikApi.amountText(base, decimals)} $symbol" } else { "" }
                Log.i("WikShop", "quote item=$itemKey token=$symbol " +
                    "base=${base ?: "?"}")
            }
        } else {
            val body = JSONObject()
                .put("item", itemKey)
                .put("currency", currency)
            if (target.isNotBlank()) {
                body.put("target", target)
            }
            if (depositIn.isNotBlank()) {
                body.put("deposit_in", depositIn)
            }
            // pass-through fields
            extra?.keys()?.forEach { key -> body.put(key, extra.get(key)) }
            val order = api(origin, "POST", "/shop/api/orders", body)
                .optJSONObject("order")
            // The legacy answer is read only for its id, so the pay fields keep their defaults and
            // tx stays null.
            orderId = order?.optString("id", "").orEmpty()
        }
        // This replaces any earlier refusal, such as "tx_shape", whenever no order id came back.
        if (orderId.isBlank()) { refusal = "no_order" }
    } catch (refused: ApiError) {
        // The shop's own error code becomes the refusal.
        refusal = refused.error
        Log.w("WikShop", "order refused item=$itemKey code=${refused.code} error=${refused.error}")
    } catch (failure: Exception) {
        Log.w("WikShop", "order failed item=$itemKey: ${failure.javaClass.simpleName}")
        // Any other exception, including a malformed answer, is reported as "network".
        refusal = "network"
    }
    val intent = CrossroadsActivity.PayIntent(swapDeposit, currency, shownToken, orderMint, decimals,
        amountBase, payTo, payDest, if (swapDeposit) depositIn.trim() else "")
    // withContext suspends this function until finishBuy returns on the main dispatcher.
    withContext(Dispatchers.Main) {
        finishBuy(itemKey, orderId, currency, tx, refusal, decimals, displayAmount,
            origin, payCoin, intent, target, v2, mint)
    }
}
