/*
 * Forwards audio-device arrivals and departures to WikCall.headsetEdge, and on each arrival
 * schedules btLate to run 750 ms later.
 */
package xyz.elmetor.wik

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo

// Passes audio-device arrivals and departures on to the call. An arrival also
// re-posts the delayed late re-bind (btLate).
internal class WikHeadsetCallback : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>?) {
        WikCall.headsetEdge("added")
        // Removing the pending run first means a burst of arrivals leaves one btLate, run 750 ms
        // after the last arrival.
        WikCall.rebindHandler.removeCallbacks(WikCall.btLate)
        WikCall.rebindHandler.postDelayed(WikCall.btLate, 750)
    }
    override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>?) {
        WikCall.headsetEdge("removed")
    }
}
