/*
 * Handles a broadcast, which the class doc ties to the ring notification's dismissal, by logging
 * it and stopping the ring with reason "dismissed".
 */
package xyz.elmetor.wik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Stops the ring when its notification is dismissed.
 */
class RingDismissReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Log.i("WikRing", "ring notification dismissed")
        RingPlayer.stopRing("dismissed")
    }
}
