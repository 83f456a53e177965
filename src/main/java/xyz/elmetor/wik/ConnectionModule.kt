/*
 * Asks the system whether the active network is metered, and answers true whenever the service is
 * missing or the query throws, so limits meant for metered networks stay on when the state is
 * unknown.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

/**
 * True when the active network charges for its bytes -- asked of the system on every call.
 * Fails closed to metered: when the answer is unknown, the network is treated as metered.
 */
fun isNetworkMetered(ctx: Context): Boolean {
    val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return true.also { Log.w("WikVideo", "no ConnectivityManager -- treating the network as metered") }
    return try {
        cm.isActiveNetworkMetered
    } catch (e: Exception) {
        Log.w("WikVideo", "isActiveNetworkMetered: $e -- treating the network as metered")
        true
    }
}
