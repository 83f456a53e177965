/*
 * Extension on CrossroadsActivity that passes the /me response to UpdateNotice.maybeShow, skipping
 * finishing or destroyed activities.
 */
package xyz.elmetor.wik

import org.json.JSONObject

/**
 * Offer an apk update based on the `/me` response [me] from [origin], unless the activity is
 * already going away.
 */
internal fun CrossroadsActivity.checkUpdateNotice(origin: String, me: JSONObject) {
    if (isFinishing || isDestroyed) return
    UpdateNotice.maybeShow(this, origin, me)
}
