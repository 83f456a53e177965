/*
 * Sets the microphone on a room; a failed switch is logged and leaves micOn untouched, and success
 * updates state only while the room is still current.
 */
package xyz.elmetor.wik

import android.util.Log

import io.livekit.android.room.Room

import java.util.concurrent.CancellationException

import kotlin.text.take

/** Switches the microphone and, if the room is still current, records and announces it. */
internal suspend fun WikAir.setMic(room: Room, on: Boolean) {
    try {
        room.localParticipant.setMicrophoneEnabled(on)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("WikAir", "mic ${if (on) "on" else "off"} failed: $e")
        return
    }
    // A superseded room's late answer must not change the current state.
    if (this.room !== room) return
    micOn = on
    // The log names the local account by at most its first eight characters.
    Log.i("WikAir", "mic ${if (on) "on" else "off"} ${WikAir.accountOf(room.localParticipant).take(8)}")
    WikAirService.retype(appCtx)
    changed()
}
