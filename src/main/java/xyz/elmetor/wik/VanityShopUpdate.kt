/*
 * Clears the asking flag before the liveness check, then stores the vanity shop and redraws.
 */
package xyz.elmetor.wik

internal fun updateVanityShop(activity: CrossroadsActivity, got: WikVanity.Shop) {
    activity.mShopVanityAsking = false
    if (activity.isFinishing || activity.isDestroyed) return
    activity.mShopVanity = got
    activity.renderSecondaryPage()
}
