/*
 * Foreground service that `start` launches with the current `WikHeld` generation. HELD_START goes
 * foreground and stops at once if `WikHeld` is idle, and HELD_CANCEL asks `WikHeld` to cancel. The
 * static `foreground` flag lets `stop` skip `stopService` before the service is foreground,
 * leaving the stop to `onStartCommand`. `onDestroy` and `onTimeout` report the stamped generation
 * to `WikHeld.onServiceGone`.
 */
package xyz.elmetor.wik

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log

/**
 * The foreground service that keeps a held upload's notification alive while
 * [WikHeld] is busy. It owns no upload: a refused start leaves the upload
 * going, and a reached time limit cancels it.
 */
class HeldService : Service() {

    /** Which upload this service speaks for, stamped at START from the
     *  intent extra; `-1` when it belongs to none. */
    private var gen: Int = -1

    /** Whether this instance took a START and went foreground; only then does
     *  [onDestroy] report its end to [WikHeld]. */
    private var uploadStarted: Boolean = false

    /**
     * Returns START_NOT_STICKY on every path, so the system does not restart a killed service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "xyz.elmetor.wik.HELD_START" -> {
                // Set before `startForeground` so that `onDestroy` reports this instance; it is
                // cleared again if the start is refused.
                uploadStarted = true
                gen = intent?.getIntExtra("xyz.elmetor.wik.EXTRA_HELD_GEN", -1) ?: -1
                val notification = WikNotify.heldOngoing(this)
                try {
                    // Declared as a data-sync foreground service.
                    startForeground(
                        3403,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                    )
                    foreground = true
                    Log.i(TAG, "service foreground type=dataSync")
                } catch (error: Exception) {
                    // A refused foreground must not stop the upload: only the service stops.
                    Log.w(
                        TAG, "startForeground refused: ${error.javaClass.simpleName} ${error.message}" +
                            " -- the service stops, the upload goes on",
                    )
                    // Cleared so that `onDestroy` does not report the end of an upload that is
                    // still going on.
                    uploadStarted = false
                    stopSelf()
                    return START_NOT_STICKY
                }
                // Checked right after going foreground. This covers a `stop()` call that returned
                // early because `foreground` was still false.
                stopIfIdle()
            }
            "xyz.elmetor.wik.HELD_CANCEL" -> {
                // Cancel asked for from the notification.
                WikHeld.cancel("notification")
            }
            else -> Log.w(TAG, "service: unknown action ${intent?.action}")
        }
        // Also runs after a cancel or an unknown action, so an idle service does not linger.
        stopIfIdle()
        return START_NOT_STICKY
    }

    /** Stops the service when [WikHeld] has no upload in flight. */
    private fun stopIfIdle() {
        if (!WikHeld.busy()) stopSelf()
    }

    /**
     * The foreground service's time limit ran out: the upload is cancelled
     * and the service stops.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w(TAG, "service time limit reached (type $fgsType) -- the upload is cancelled")
        // Passes the generation stamped at START, so the report names the upload this instance was
        // started for.
        WikHeld.onServiceGone(gen)
        stopSelf()
    }

    override fun onDestroy() {
        // Cleared first, so `stop()` calls after this point defer instead of calling
        // `stopService`.
        foreground = false
        if (uploadStarted) WikHeld.onServiceGone(gen)
        super.onDestroy()
    }

    /**
     * Not bindable; the service is used only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "WikHeld"

        /** True between `startForeground` succeeding and onDestroy. A stop
         *  that lands earlier is deferred: the service stops itself once
         *  started. */
        @Volatile
        private var foreground = false

        /**
         * Starts the service for the current upload generation. A refused
         * start is logged and the upload goes on without it.
         */
        fun start(ctx: Context) {
            try {
                // Any exception from the start is caught and logged, and the upload goes on
                // without the service.
                ctx.startForegroundService(
                    Intent(ctx, HeldService::class.java)
                        .setAction("xyz.elmetor.wik.HELD_START")
                        .putExtra("xyz.elmetor.wik.EXTRA_HELD_GEN", WikHeld.generationNow()),
                )
            } catch (error: Exception) {
                Log.w(
                    TAG, "service not started: ${error.javaClass.simpleName} ${error.message}" +
                        " -- the upload goes on without it",
                )
            }
        }

        fun stop(ctx: Context) {
            // Before `startForeground` succeeds, no `stopService` is sent; `onStartCommand`'s idle
            // check stops the service instead.
            if (!foreground) {
                // not foreground yet: its onStartCommand stops it once idle
                Log.i(TAG, "service stop deferred: not foreground yet (it stops itself there)")
                return
            }
            try {
                ctx.stopService(Intent(ctx, HeldService::class.java))
            } catch (error: Exception) {
                Log.w(TAG, "service stop: $error") // never let a stop crash the caller
            }
        }
    }
}
