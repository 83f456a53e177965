/*
 * Merges a shop fetch result into activity state, re-renders the secondary page, and can recheck
 * pending orders.
 */
package xyz.elmetor.wik

import org.json.JSONArray
import org.json.JSONObject

internal fun CrossroadsActivity.loadShop(
        gotMe: JSONObject?, gotServers: JSONArray?, gotMine: JSONObject?,
        gotV2: WikApi.ShopV2?, gotError: String?, recheck: Boolean, origin: String,
    ) {
        mShopLoading = false
        if (isFinishing || isDestroyed) return
        // Null parts keep their previous values, but mShopV2 changes together with mShopMine, so a
        // null gotV2 next to a non-null gotMine clears it.
        if (gotMe != null) mShopMe = gotMe
        if (gotServers != null) mShopServers = gotServers
        if (gotMine != null) {
            mShopMine = gotMine
            mShopV2 = gotV2
        }
        // This is always replaced, so a null error clears any earlier one.
        mShopError = gotError
        renderSecondaryPage()
        // Recheck pending orders against the endpoint matching the parsed tier.
        if (recheck && gotMine != null) {
            recheckPending(origin, gotMine,
                if (gotV2 != null) "/shop/api/v2/orders" else "/shop/api/orders")
        }
    }
