/*
 * Fetches ICE servers off the main thread, then switches to the main thread. There it checks that
 * this transfer is still current, builds the media connection and replays remote ICE candidates
 * that were queued earlier. Finally it sends an SDP offer or answer, depending on the role.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun startMedia(context: Context, source: String, generation: Int,
                                sender: Boolean, remote: String) {
    // The lookup suspends, so the transfer may be stopped or replaced meanwhile, which is why the
    // generation check must come after it.
    val ice = RtcShared.iceServers(context, source, "WikTransmit")
    withContext(Dispatchers.Main) {
        // A newer transfer has started or this one was stopped meanwhile
        if (generation != WikTransmit.generation || WikTransmit.phase == WikTransmit.Phase.IDLE)
            return@withContext
        WikTransmit.turnWord = ice.turn
        val pc = runCatching {
            TransferMedia(context, ice.servers, sender, WikTransmit.mediaEvents)
        }.onFailure {
            // Rethrowing cancellation keeps coroutine cancellation working instead of reporting it
            // as a media failure.
            if (it is CancellationException) throw it
            Log.e("WikTransmit", "media could not start: $it")
        }.getOrNull()
        if (pc == null) {
            WikTransmit.failed(generation, "media_failed")
            return@withContext
        }
        // Media is stored before the replay, and pendingIce is cleared afterwards so buffered
        // candidates are applied only once.
        WikTransmit.media = pc
        WikTransmit.pendingIce.forEach(pc::addRemoteIce)
        WikTransmit.pendingIce.clear()
        // The sender creates an offer and the receiver answers the remote description; either SDP
        // is signalled with the transfer id.
        if (sender) pc.offer { sdp ->
            WikTransmit.sendSignal("TRANSMIT_SDP", JSONObject().put("id", WikTransmit.id)
                .put("type", "offer").put("sdp", sdp))
        } else pc.answer(remote) { sdp ->
            WikTransmit.sendSignal("TRANSMIT_SDP", JSONObject().put("id", WikTransmit.id)
                .put("type", "answer").put("sdp", sdp))
        }
    }
}
