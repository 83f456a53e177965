/*
 * Turns the camera off after a share ends, and keeps a failing camera call from aborting the
 * caller, which still sees coroutine cancellation.
 */
package xyz.elmetor.wik

import android.util.Log
import io.livekit.android.room.Room
import java.util.concurrent.CancellationException

// Turns the camera off when a share stops. Cancellation is passed on; any other failure is only logged.
internal suspend fun stopShareCameraOff(room: Room) {
    try {
        room.localParticipant.setCameraEnabled(false)
    }
    catch (e: CancellationException) { throw e }
    catch (e: Exception) {
        Log.w("WikAir", "share off: $e")
    }
}
