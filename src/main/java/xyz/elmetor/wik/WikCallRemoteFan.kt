/*
 * Fans each remote video frame out to every sink in WikCall.remoteSinks; null frames are dropped.
 */
package xyz.elmetor.wik

import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

/** The one sink the remote feed fans out from, to every registered sink. */
class WikCallRemoteFan : VideoSink {
    override fun onFrame(f: VideoFrame?) {
        if (f == null) return
        WikCall.remoteSinks.each { it.onFrame(f) }
    }
}
