/*
 * Fetches the ICE servers off the main thread. Then, on the main thread, it builds CallMedia and
 * sets up audio, mute state and video sinks, runs the caller's then step and applies the video
 * state. The gen check drops everything if another call began during the fetch; the IDLE check
 * drops it if the call ended.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Off the main thread: the ICE fetch; then, on the main thread, the media open —
 * dropped if the call moved on meanwhile.
 */
internal suspend fun startMedia(ctx: Context, at: String, gen: Int, then: (CallMedia) -> Unit) {
    val ice = RtcShared.iceServers(ctx, at, "WikCall")
    withContext(Dispatchers.Main) {
        if (gen != WikCall.generation || WikCall.state == WikCall.State.IDLE) return@withContext
        // The TURN outcome goes into the trace; a failed fetch is reported.
        WikCall.trace.turn(ice.turn, ice.turnServers)
        if (ice.turn != "ok") WikCall.report("turn_fetch_failed", ice.why)
        val m = try {
            CallMedia(ctx, ice.servers, WikCall.mediaEvents)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.e("WikCall", "media could not start: $e")
            WikCall.report("media_failed", e.javaClass.simpleName, mapOf("message" to (e.message ?: "")))
            null
        }
        if (m == null) { WikCall.hangup("media_failed"); return@withContext }
        WikCall.media = m
        // Audio starts together with the media.
        WikCall.audioStart(ctx)
        // A call that is muted stays muted on the new media.
        m.muted = WikCall.muted
        // Remote frames go to the single fan sink, which passes them on to every registered sink;
        // the local feed goes to localView.
        m.setSinks(WikCall.remoteFan, WikCall.localView)
        // The then step runs after mute and sinks are set, and before the video state is applied.
        then(m)
        // The media is up: apply the video state.
        WikCall.applyVideo("media")
        WikCall.changed()
    }
}
