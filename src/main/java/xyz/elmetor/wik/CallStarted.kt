/*
 * Mutes and then unpublishes the microphone once a call starts, logging rather than failing on
 * either step, then refreshes the service and signals a change.
 */
package xyz.elmetor.wik

import android.util.Log

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track

import java.util.concurrent.CancellationException

/** Once the call is up, turn the microphone off and unpublish its track; both best-effort. */
internal suspend fun WikAir.callStarted(room: Room) {
    try {
        room.localParticipant.setMicrophoneEnabled(false)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("WikAir", "mic off for the call: $e")
    }
    // Skipped when no microphone track is published; a failed mute above does not stop this step.
    room.localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.track?.let {
        try {
            room.localParticipant.unpublishTrack(it, true)
        } catch (e: Exception) {
            Log.w("WikAir", "mic unpublish for the call: $e")
        }
    }
    WikAirService.retype(appCtx)
    changed()
}
