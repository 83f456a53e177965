/*
 * Handles the notification's decline action: reads the transmit id extra, falling back to an empty
 * string when absent, logs its first eight characters and passes it to WikTransmit.decline.
 */
package xyz.elmetor.wik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** "No" on the offer notification: declines the offer right away. */
class TransmitDeclineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val id = intent?.getStringExtra("xyz.elmetor.wik.EXTRA_TRANSMIT_ID") ?: ""
        Log.i("WikTransmit", "offer declined from the notification id=${id.take(8)}")
        WikTransmit.decline(context, id)
    }
}
