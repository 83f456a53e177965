/*
 * The call's foreground service and its notifications. While a call is answered or placed the
 * service holds the foreground with the types the call needs (playback and microphone always, camera while it
 * sends, mediaProjection while a screen is shared) under an ongoing notification with a hang-up
 * action. The incoming-call notification (showRing) offers answer and decline; dismissing it
 * stops the ring (RingDismissReceiver). The companion only sends intents; onStartCommand acts on
 * them. holdProjection waits for the service to take the mediaProjection type, as WikAirService's.
 */
package xyz.elmetor.wik

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** Keeps a call running in the foreground; its notification actions answer, decline and hang up. */
class CallService : Service() {
    companion object {
        private const val TAG = "WikCall"
        private const val CH_CALLS = "calls"
        private const val NOTE_ID = 3301
        private const val RING_ID = 3302
        private const val START = "xyz.elmetor.wik.CALL_START"
        private const val RETYPE = "xyz.elmetor.wik.CALL_RETYPE"
        const val ANSWER = "xyz.elmetor.wik.CALL_ANSWER"
        const val DECLINE = "xyz.elmetor.wik.CALL_DECLINE"
        const val HANGUP = "xyz.elmetor.wik.CALL_HANGUP"

        @Volatile private var foreground = false
        // Whether the incoming-call notification is up.
        @Volatile private var ringShown = false
        @Volatile private var projectionWait: CompletableDeferred<Boolean>? = null

        private fun intent(ctx: Context, action: String) = Intent(ctx, CallService::class.java).setAction(action)

        /** Puts the call in the foreground. */
        fun start(ctx: Context) {
            try { ctx.startForegroundService(intent(ctx, START)) }
            catch (e: Exception) { Log.w(TAG, "call service not started: $e") }
        }

        /** The call's types changed (camera, share): the service takes them again. */
        fun retype(ctx: Context) {
            if (!foreground) return
            try { ctx.startService(intent(ctx, RETYPE)) } catch (e: Exception) { Log.w(TAG, "call re-type not sent: $e") }
        }

        /** The call changed: its ongoing notification is drawn again. */
        fun refreshNote(ctx: Context) {
            if (!foreground) return
            ctx.getSystemService(NotificationManager::class.java)?.notify(NOTE_ID, ongoing(ctx))
        }

        /** Asks the service for the mediaProjection type; true once it holds it. */
        suspend fun holdProjection(ctx: Context): Boolean {
            val gate = CompletableDeferred<Boolean>()
            projectionWait = gate
            try { ctx.startService(intent(ctx, RETYPE)) }
            catch (e: Exception) { projectionWait = null; return false }
            return withTimeoutOrNull(4000L) { gate.await() } ?: false.also { projectionWait = null }
        }

        /** The call ended: the service stops and its notification goes. */
        fun stop(ctx: Context) {
            foreground = false
            try { ctx.stopService(Intent(ctx, CallService::class.java)) } catch (e: Exception) { Log.w(TAG, "call service stop: $e") }
        }

        private fun channel(ctx: Context): String {
            ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CH_CALLS, tr(R.string.push_call_placeholder), NotificationManager.IMPORTANCE_HIGH))
            return CH_CALLS
        }

        private fun action(ctx: Context, code: Int, action: String): PendingIntent =
            PendingIntent.getService(ctx, code, intent(ctx, action), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // The caller's name once their profile was read, else the placeholder.
        private fun title(): String =
            WikCall.caller?.name?.takeIf { it.isNotBlank() } ?: WikCall.nameOf(WikCall.peer).ifBlank { tr(R.string.push_call_placeholder) }

        private fun ongoing(ctx: Context): Notification =
            Notification.Builder(ctx, channel(ctx))
                .setSmallIcon(android.R.drawable.sym_call_outgoing)
                .setContentTitle(title())
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .addAction(Notification.Action.Builder(null, tr(R.string.call_hang_up_button), action(ctx, 3, HANGUP)).build())
                .build()

        /** The incoming call's notification: answer, decline; dismissing it stops the ring. */
        fun showRing(ctx: Context) {
            val dismissed = PendingIntent.getBroadcast(ctx, 4, Intent(ctx, RingDismissReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)
            val n = Notification.Builder(ctx, channel(ctx))
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(title())
                .setCategory(Notification.CATEGORY_CALL)
                .setDeleteIntent(dismissed)
                .addAction(Notification.Action.Builder(null, tr(R.string.call_answer_button), action(ctx, 1, ANSWER)).build())
                .addAction(Notification.Action.Builder(null, tr(R.string.chat_dm_decline_button), action(ctx, 2, DECLINE)).build())
                .build()
            ctx.getSystemService(NotificationManager::class.java)?.notify(RING_ID, n)
            ringShown = true
        }

        /** The caller became known: the notifications up are drawn again with their name. */
        fun callerKnown(ctx: Context) {
            if (ringShown) showRing(ctx)
            refreshNote(ctx)
        }

        /** Takes the incoming call's notification away. */
        fun cancelRing(ctx: Context) {
            ringShown = false
            ctx.getSystemService(NotificationManager::class.java)?.cancel(RING_ID)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            START, RETYPE -> if (WikCall.state == WikCall.State.IDLE) {
                // A START came through startForegroundService, which must be met in the
                // foreground even when the call ended before it arrived.
                if (intent.action == START) try {
                    startForeground(NOTE_ID, ongoing(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                } catch (e: Exception) { Log.w(TAG, "call foreground refused: $e") }
                stopSelf()
            } else try {
                // As WikAirService: the microphone and camera types can't be named in the manifest
                // linked against API 29, so they are asked for at run time.
                var t = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                if (WikCall.cameraOn) t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                val projection = projectionWait != null || WikCall.share.isNotEmpty()
                if (projection) t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                startForeground(NOTE_ID, ongoing(this), t)
                foreground = true
                projectionWait?.complete(projection); projectionWait = null
            } catch (e: Exception) {
                Log.w(TAG, "call foreground refused: $e")
                projectionWait?.complete(false); projectionWait = null
            }
            ANSWER -> WikPush.answerFromNote(this)
            DECLINE -> WikCall.decline()
            HANGUP -> WikCall.hangup("hangup")
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        foreground = false
        super.onDestroy()
    }

    override fun onBind(i: Intent?): IBinder? = null
}
