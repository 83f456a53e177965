/*
 * Runs when a v2 catalogue request for one token ends, writing its outcome into the activity's
 * shop fields and then redrawing the secondary page.
 */
package xyz.elmetor.wik

import android.util.Log

/**
 * Applies a fetched v2 catalogue, unless the activity is gone or the shop it was asked
 * for has since been replaced. When the server refused the token, falls back to the
 * shop's default token and shows a status line for the refused one.
 */
internal fun updateTokenPrice(
    activity: CrossroadsActivity,
    shop: WikApi.ShopV2,
    got: WikApi.ShopV2?,
    symbol: String,
    failure: String
) {
    // Cleared before the early return, so the in-flight marker is reset even when the result is
    // discarded.
    activity.mShopFetching = ""
    if (activity.isFinishing || activity.isDestroyed || activity.mShopV2 !== shop) return
    if (got != null) {
        activity.mShopV2 = got
    } else {
        Log.w("WikShop", "v2 catalogue token=$symbol refused $failure")
        activity.mShopToken = shop.defaultSymbol
        activity.mShopStatus = tr(R.string.shop_v2_no_price_in_format, symbol)
    }
    activity.renderSecondaryPage()
}
