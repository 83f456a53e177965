/*
 * Keeps the air session alive through a foreground service whose types follow what the session is
 * doing. The companion's start, retype, holdProjection and stop only send intents. onStartCommand
 * acts on them, and startTyped derives the types from WikAir.peek() and calls startForeground. The
 * companion fields are shared between callers and whichever instance is running. foreground
 * decides whether a retype or a start is sent, and projectionWait carries one yes-or-no answer
 * from the instance back to holdProjection. An instance that never reached the foreground reports
 * nothing when destroyed.
 */
package xyz.elmetor.wik

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

// The foreground service that keeps the air session running with the service types it currently needs
// (playback, microphone, camera, media projection). Its onDestroy tells the session it served that the
// service is gone.
class WikAirService : Service() {
    companion object {
        private const val TAG = "WikAir"
        // How long holdProjection waits for the service to take the mediaProjection type.
        private const val PROJECTION_WAIT_MS = 4000L

        // The running service instance; only that instance's onDestroy clears it.
        @Volatile private var current: WikAirService? = null
        // Whether a startForeground has succeeded.
        @Volatile private var foreground = false
        // The pending answer for holdProjection: true once the service holds the mediaProjection type,
        // false when it was refused. One waiter at most.
        @Volatile private var projectionWait: CompletableDeferred<Boolean>? = null

        // Starts the service in the foreground for the session.
        fun start(ctx: Context) {
            // Android expects a service started this way to call startForeground soon. The
            // AIR_START branch does so, or stops itself.
            try { ctx.startForegroundService(Intent(ctx, WikAirService::class.java).setAction("xyz.elmetor.wik.AIR_START")) }
            catch (e: Exception) {
                // A refused start is logged; the session itself goes on.
                Log.w(TAG, "air service not started: ${e.javaClass.simpleName} ${e.message} -- the session goes on while a screen is up")
            }
        }

        // Asks a service already in the foreground to recompute its types. No effect before that.
        fun retype(ctx: Context) {
            // Before the foreground is reached, no retype is needed, because AIR_START computes
            // the types when it runs.
            if (!foreground) return
            try { ctx.startService(Intent(ctx, WikAirService::class.java).setAction("xyz.elmetor.wik.AIR_RETYPE")) }
            catch (e: Exception) { Log.w(TAG, "air re-type not sent: $e") }
        }

        // Asks the service for the mediaProjection type and waits for its answer. True only when the
        // type was taken; false when it was refused, could not be asked, or the wait ran out.
        suspend fun holdProjection(ctx: Context): Boolean {
            val gate = CompletableDeferred<Boolean>()
            // The gate is stored before the intent is sent, so the instance always finds it when
            // it answers. A later call overwrites the field, and an earlier gate then gets no
            // answer until its own timeout.
            projectionWait = gate
            try {
                // A service already in the foreground gets a re-type; otherwise it is started.
                if (foreground) ctx.startService(Intent(ctx, WikAirService::class.java).setAction("xyz.elmetor.wik.AIR_RETYPE"))
                else ctx.startForegroundService(Intent(ctx, WikAirService::class.java).setAction("xyz.elmetor.wik.AIR_START"))
            }
            catch (e: Exception) {
                Log.w(TAG, "mediaProjection type not asked: $e")
                projectionWait = null
                return false
            }
            // withTimeoutOrNull gives null only on timeout. Otherwise got is the Boolean that the
            // instance completed the gate with.
            val got = withTimeoutOrNull(PROJECTION_WAIT_MS) { gate.await() }
            if (got == null) {
                Log.w(TAG, "the air service did not take the mediaProjection type in ${PROJECTION_WAIT_MS}ms")
                if (projectionWait === gate) projectionWait = null
                return false
            }
            return got
        }

        /**
         * Stopping is tied to the foreground flag. A service still starting reaches the foreground
         * first and then stops in stopIfIdle, which meets the startForegroundService obligation.
         */
        fun stop(ctx: Context) {
            // Before the service reached the foreground it is not stopped from here; its own
            // onStartCommand stops it when the session is no longer active.
            if (!foreground) { Log.i(TAG, "air service stop deferred: not foreground yet (it stops itself there)"); return }
            try { ctx.stopService(Intent(ctx, WikAirService::class.java)) }
            catch (e: Exception) { Log.w(TAG, "air service stop: $e") }
        }

        /**
         * Microphone and camera types are only requested when these permission checks pass, so the
         * requested types match the granted permissions.
         */
        private fun has(ctx: Context, p: String): Boolean =
            ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * airStarted and reached are set only on the AIR_START path. An instance created by a
     * notification-button intent has neither set, so its onDestroy reports nothing.
     */
    private var airStarted = false
    private var reached = false
    // The serial of the session this service was started for: onDestroy reports to that session only.
    private var servedSession = -1

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "xyz.elmetor.wik.AIR_START" -> {
                // With no session present, the served serial is -1.
                airStarted = true; servedSession = WikAir.peek()?.sessionSerial ?: -1
                val n = WikNotify.airOngoing(this)
                // startForeground can be refused; the service then stops itself instead of crashing.
                try {
                    // On API 30 and up, startTyped chooses the types and answers the waiter. Below
                    // that, the two-argument form is used and a waiter is simply told yes.
                    if (Build.VERSION.SDK_INT >= 30) startTyped(n) else {
                        startForeground(3201, n)
                        projectionWait?.complete(true); projectionWait = null // API<30: no types to wait for
                    }
                    // These are set only after startForeground succeeded. current marks this
                    // instance, so an older instance's onDestroy cannot clear the state this one
                    // now holds.
                    foreground = true; reached = true; current = this
                } catch (e: Exception) {
                    Log.w(TAG, "air startForeground refused: ${e.javaClass.simpleName} ${e.message} -- no background session")
                    projectionWait?.complete(false); projectionWait = null
                    stopSelf(); return START_NOT_STICKY
                }
                // A start that arrives after the session ended still goes to the foreground first,
                // then stops here.
                stopIfIdle()
            }
            "xyz.elmetor.wik.AIR_RETYPE" -> {
                // If foreground is false, the intent is ignored apart from the idle check.
                // holdProjection only sends a retype while foreground is true.
                if (foreground) {
                    // A refused re-type keeps the previous types; the session goes on.
                    try {
                        if (Build.VERSION.SDK_INT >= 30) startTyped(WikNotify.airOngoing(this))
                        else {
                            // Below API 30 there are no types to change, so only the notification
                            // is refreshed.
                            repost(WikNotify.airOngoing(this))
                            projectionWait?.complete(true); projectionWait = null
                        }
                    }
                    catch (e: Exception) {
                        Log.w(TAG, "air re-type refused: ${e.javaClass.simpleName} ${e.message} -- the session goes on")
                        projectionWait?.complete(false); projectionWait = null
                    }
                }
                stopIfIdle()
            }
            "xyz.elmetor.wik.AIR_STOP_SHARE" -> {
                // The notification's stop-share button.
                WikAir.peek()?.stopShare("notification")
                // Each notification action is followed by the idle check, so an action that leaves
                // the session inactive also stops the service.
                stopIfIdle()
            }
            "xyz.elmetor.wik.AIR_MIC" -> {
                // The notification's mic button.
                WikAir.peek()?.toggleMicFromNotification()
                stopIfIdle()
            }
            "xyz.elmetor.wik.AIR_LEAVE" -> {
                // The notification's leave button.
                WikAir.peek()?.leave("notification")
                stopIfIdle()
            }
            else -> {
                // A null intent or action also lands here.
                Log.w(TAG, "air service: unknown action ${intent?.action}")
                stopIfIdle()
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it. Only a
        // new start intent brings it back.
        return START_NOT_STICKY
    }

    // Stops the service when there is no active session.
    private fun stopIfIdle() { if (WikAir.peek()?.active != true) stopSelf() }

    // Re-posts the notification without touching the foreground state.
    private fun repost(n: android.app.Notification) {
        try {
            // Using the same id, 3201, replaces the foreground notification in place.
            getSystemService(NotificationManager::class.java)?.notify(3201, n)
        }
        catch (e: Exception) { Log.w(TAG, "air notification not re-posted: $e") }
    }

    // The types needed right now: mediaPlayback always, microphone while speaking with the permission,
    // camera while sharing the camera with the permission, mediaProjection while sharing the screen.
    private var lastTypes = 0
    /**
     * With no session, only mediaPlayback is returned. For example, speaker true with
     * RECORD_AUDIO, and sharing "camera" without CAMERA, gives mediaPlayback|microphone.
     */
    private fun wantedTypes(): Int {
        val air = WikAir.peek()
        var t = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        if (air?.speaker == true && has(this, Manifest.permission.RECORD_AUDIO))
            t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (air?.sharing == "camera" && has(this, Manifest.permission.CAMERA))
            t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        if (air?.sharing == "screen")
            t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        return t
    }

    // Puts the service in the foreground with the wanted types and answers a waiting holdProjection.
    private fun startTyped(n: android.app.Notification) {
        // lastTypes starts at 0 and wantedTypes always contains mediaPlayback. So the first call
        // on an instance always reaches startForeground, as AIR_START requires.
        val t = wantedTypes()
        // Unchanged types: only the notification is re-posted.
        if (t == lastTypes) {
            repost(n)
            // The waiter is told yes only if the types already held include mediaProjection.
            projectionWait?.complete(t and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION != 0)
            projectionWait = null
            return
        }
        try {
            // startForeground with types can throw when a type is not allowed. lastTypes is
            // updated only after it returns.
            startForeground(3201, n, t)
            lastTypes = t
            Log.i(TAG, "air service foreground types=${typeNames(t)}")
            projectionWait?.complete(t and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION != 0)
            projectionWait = null
        } catch (e: Exception) {
            // Refused types: fall back to the previous ones, or to mediaPlayback when none were held yet.
            Log.w(TAG, "air types ${typeNames(t)} refused: ${e.javaClass.simpleName} ${e.message} -- keeping ${typeNames(lastTypes)}")
            projectionWait?.complete(false); projectionWait = null
            // For example, on a first refusal lastTypes is 0, so the floor is mediaPlayback alone.
            // This second startForeground can also throw. Under AIR_START the outer catch then
            // stops the service, and under AIR_RETYPE it is logged.
            val floor = if (lastTypes != 0) lastTypes else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            startForeground(3201, n, floor); lastTypes = floor
        }
    }

    /**
     * Produces log text such as "mediaPlayback|camera", or "none" for 0.
     */
    private fun typeNames(t: Int): String {
        val parts = mutableListOf<String>()
        if (t and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK != 0) parts += "mediaPlayback"
        if (t and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE != 0) parts += "microphone"
        if (t and ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA != 0) parts += "camera"
        if (t and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION != 0) parts += "mediaProjection"
        return if (parts.isEmpty()) "none" else parts.joinToString("|")
    }

    // Clears the shared state only if this is still the current instance, and tells the session it served
    // that the service is gone, if the service ever reached the foreground for it.
    override fun onDestroy() {
        // The identity check keeps a stale instance, destroyed after a newer one started, from
        // clearing the newer one's flags. A pending holdProjection is answered no.
        if (current === this) { current = null; foreground = false; projectionWait?.complete(false); projectionWait = null }
        // The session is told only when this instance started for it and reached the foreground.
        // The serial it started for is passed along.
        if (airStarted && reached) WikAir.peek()?.onServiceGone(servedSession)
        else Log.i(TAG, "air service gone (never foreground, or not a session's service: the session is left as it is)")
        super.onDestroy()
    }

    /**
     * Binding is not offered; returning null means clients cannot bind to this service.
     */
    override fun onBind(i: Intent?): IBinder? = null
}
