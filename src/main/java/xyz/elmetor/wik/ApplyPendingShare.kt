/*
 * Enables a pending camera or screen share. The result is applied only if the air has not ended
 * and the room is still current. On failure it clears sharing, posts a notice and tells the server
 * to stop.
 */
package xyz.elmetor.wik

import android.content.Intent
import android.util.Log

import io.livekit.android.room.Room

import java.util.concurrent.CancellationException

/** Turns on the pending share, camera or screen, and reports a failure back. */
internal suspend fun WikAir.applyPendingShare(kind: String, room: Room, proj: Intent?) {
    // Any failure becomes false, including an unknown kind or a screen share without consent;
    // cancellation is rethrown so the coroutine still stops.
    val ok = try {
        when (kind) {
            "camera" -> {
                room.localParticipant.setCameraEnabled(true)
                true
            }
            "screen" -> {
                startScreen(room, proj ?: throw IllegalStateException("no screen consent"))
                true
            }
            else -> throw IllegalArgumentException(kind)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("WikAir", "share $kind failed: $e")
        false
    }
    // A superseded room's late result must not touch the current state.
    if (!ended && this.room === room) {
        if (ok) {
            Log.i("WikAir", "share $kind on")
        } else {
            sharing = ""
            notice("air_share_failed")
            tellServerStop("failed", false)
            WikAirService.retype(appCtx)
        }
        changed()
    }
}
