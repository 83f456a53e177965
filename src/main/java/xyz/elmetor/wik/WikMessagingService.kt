/*
 * Bridges Firebase Cloud Messaging callbacks to WikPush. New registration tokens are forwarded
 * with the application context. Each incoming message first marks pushSeen, logs its delivery
 * details, then hands its data map to WikPush.onPush.
 */
package xyz.elmetor.wik

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives FCM token updates and data messages and hands them to [WikPush]. */
class WikMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = WikPush.onNewToken(applicationContext, token)

    override fun onMessageReceived(message: RemoteMessage) {
        // Set before handling, so the flag records receipt even when onPush later throws.
        WikPush.pushSeen.set(true)
        // age_ms is the gap between the sender's sentTime and the device clock now, so clock skew
        // can make it off or negative.
        android.util.Log.i(
            "WikPush",
            "fcm in from=${message.from} prio=${message.priority} orig=${message.originalPriority} " +
                "age_ms=${System.currentTimeMillis() - message.sentTime} keys=${message.data.keys}"
        )
        try {
            WikPush.onPush(applicationContext, message.data)
        } catch (e: Exception) {
            // Swallow so the service never crashes the process over a bad push; log it as a tagged warning.
            android.util.Log.w("WikPush", "push dropped: " + e.javaClass.simpleName + " " + e.message + " priority=" + message.priority)
        }
    }
}
