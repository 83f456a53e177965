/*
 * Checks each given order through checkOrder on the IO dispatcher and folds the results into two
 * flags. The flags then drive a refund status message and a payment toast that reloads the shop.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-ask each still-pending order, one at a time (not concurrently), and report the outcome
 * once every order has answered.
 */
internal suspend fun CrossroadsActivity.recheckPendingOrders(ids: List<String>, origin: String, base: String) {
    var refreshed = false
    var paid = false
    for (id in ids) {
        // Each call is awaited before the next one starts, so results arrive in list order. An
        // empty list leaves both flags false and shows nothing.
        when (withContext(Dispatchers.IO) { checkOrder(origin, id, base) }) {
            CrossroadsActivity.OrderCheck.REFUND -> refreshed = true
            CrossroadsActivity.OrderCheck.PAID -> paid = true
            CrossroadsActivity.OrderCheck.ENDED, CrossroadsActivity.OrderCheck.WAITING -> {}
        }
    }
    if (refreshed) shopStatus(tr(R.string.shop_order_refund_owed))
    if (paid) {
        toast(tr(R.string.home_a_payment_you_made_earlier_has_toast))
        loadShop(false)
    }
}
