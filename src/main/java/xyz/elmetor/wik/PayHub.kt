/*
 * Names the pay hub: the origin that serves the shop, payments and the other hub-only verbs for a
 * server. A hub serves its own; any other server (a family home, an own server) is served by the
 * account hub. The answer is normalised, so resolving it again gives the same origin, which lets
 * callers resolve twice and lets WikApi.call see when a hub_only retry would go nowhere new.
 */
package xyz.elmetor.wik

import android.content.Context

/** Where the payments of a server origin are served. */
object PayHub {

    /**
     * The pay hub for [origin], normalised like [RoomRegistry.normaliseUrl]: [origin] itself when
     * it is a hub, else the account hub ([WikConstants.ACCOUNT_HUB_ORIGIN]).
     */
    fun origin(context: Context, origin: String): String {
        val az = RoomRegistry.normaliseUrl(origin)
        return if (RoomRegistry.isHubOrigin(az)) az else RoomRegistry.normaliseUrl(WikConstants.ACCOUNT_HUB_ORIGIN)
    }
}
