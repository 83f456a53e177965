/*
 * Takes the transfer-media callbacks and applies them to the shared WikTransmit state. Most
 * handlers do nothing once the phase is IDLE. On the receiving side, an open channel moves the
 * phase from CONNECTING to TRANSFERRING, and the sink is then opened on the disk executor.
 * Incoming bytes are queued to that executor under a bounded backlog, while messages that reach
 * the sender are posted to the main thread. ICE state changes drive the sender's delayed
 * disconnect check and its ICE restart, and a drain wakes threads that wait on flow.
 */
package xyz.elmetor.wik

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File
import livekit.org.webrtc.PeerConnection
import org.json.JSONObject
import xyz.elmetor.wik.WikTransmit.Phase
import xyz.elmetor.wik.WikTransmit.Sink
import xyz.elmetor.wik.WikTransmit.app
import xyz.elmetor.wik.WikTransmit.backlog
import xyz.elmetor.wik.WikTransmit.bytesAt
import xyz.elmetor.wik.WikTransmit.cancel
import xyz.elmetor.wik.WikTransmit.disconnectCheck
import xyz.elmetor.wik.WikTransmit.disconnected
import xyz.elmetor.wik.WikTransmit.disk
import xyz.elmetor.wik.WikTransmit.failed
import xyz.elmetor.wik.WikTransmit.flow
import xyz.elmetor.wik.WikTransmit.generation
import xyz.elmetor.wik.WikTransmit.id
import xyz.elmetor.wik.WikTransmit.lastByteAt
import xyz.elmetor.wik.WikTransmit.main
import xyz.elmetor.wik.WikTransmit.mime
import xyz.elmetor.wik.WikTransmit.name
import xyz.elmetor.wik.WikTransmit.onDisk
import xyz.elmetor.wik.WikTransmit.onSenderMessage
import xyz.elmetor.wik.WikTransmit.openSink
import xyz.elmetor.wik.WikTransmit.pair
import xyz.elmetor.wik.WikTransmit.phase
import xyz.elmetor.wik.WikTransmit.progress
import xyz.elmetor.wik.WikTransmit.restartIce
import xyz.elmetor.wik.WikTransmit.saved
import xyz.elmetor.wik.WikTransmit.sendSignal
import xyz.elmetor.wik.WikTransmit.sending
import xyz.elmetor.wik.WikTransmit.size

class WikTransmitMediaEvents : TransferMedia.Events {
	override fun onLocalIce(candidate: JSONObject) {
		// Late candidates that arrive after the transfer has gone back to IDLE are not signalled.
		if (phase == Phase.IDLE) return
		val body: JSONObject = JSONObject().put("id", id).put("candidate", candidate)
		sendSignal("TRANSMIT_ICE", body)
	}

	override fun onChannelOpen() {
		if (phase == Phase.IDLE) return
		Log.i("WikTransmit", "channel open id=${id.take(8)} sender=$sending")
		// Opening the channel resets the idle clock on both sides.
		lastByteAt = SystemClock.elapsedRealtime()
		if (sending) return
		// Only a receiver in CONNECTING goes on, so a second open does not start the transfer
		// again.
		if (phase != Phase.CONNECTING) return
		// Receiving side: the transfer starts once the channel is open.
		phase = Phase.TRANSFERRING
		bytesAt = SystemClock.elapsedRealtime()
		progress = DownloadProgress(
			tr(R.string.transmit_receiving_format, name),
			{ cancel("button") },
			size,
		)
		val payload: Context = app ?: return
		val sink: Sink = Sink(
			generation,
			id,
			File(File(payload.filesDir, "transmit"), "$id.part"),
			size,
			name,
			mime,
		)
		// The sink is opened on the disk executor rather than on the callback thread.
		disk.execute { openSink(payload, sink) }
	}

	override fun onChannelGone(why: String) {
		// Once the file has been saved, losing the channel is not reported as a failure.
		if (phase == Phase.IDLE || saved) return
		Log.w("WikTransmit", "channel gone why=$why id=${id.take(8)}")
		// The reason carries a channel_ prefix, so a why of "closed" becomes "channel_closed".
		failed(generation, "channel_$why")
	}

	override fun onSelectedPair(local: String, remote: String) {
		if (phase == Phase.IDLE) return
		pair = "$local/$remote"
		Log.i("WikTransmit", "pair $pair id=${id.take(8)}")
	}

	override fun onIceState(state: PeerConnection.IceConnectionState) {
		if (phase == Phase.IDLE) return
		Log.i("WikTransmit", "ice state=${state.name} id=${id.take(8)}")
		when (state) {
			PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
				disconnected = false
				// A link that comes back cancels any pending disconnect check.
				main.removeCallbacks(disconnectCheck)
			}
			PeerConnection.IceConnectionState.DISCONNECTED -> {
				disconnected = true
				if (!sending) {
					// Receiver: only refresh the idle clock.
					lastByteAt = SystemClock.elapsedRealtime()
					return
				}
				// Sender: give the link a short grace before checking it again.
				main.removeCallbacks(disconnectCheck)
				main.postDelayed(disconnectCheck, 3000L)
			}
			PeerConnection.IceConnectionState.FAILED -> {
				// Only the sender restarts ICE, while the receiver just refreshes its idle clock.
				if (sending) restartIce("failed") else lastByteAt = SystemClock.elapsedRealtime()
			}
			else -> Unit
		}
	}

	override fun onMediaError(what: String) {
		Log.w("WikTransmit", "media error $what")
		failed(generation, "media_error")
	}

	override fun onMessage(bytes: ByteArray) {
		// The generation is read once here, so all work queued for this message carries the
		// generation at arrival, even if it changes before that work runs.
		val g: Int = generation
		if (sending) {
			// Messages arriving at the sender are handled on the main thread.
			main.post { onSenderMessage(g, bytes) }
			return
		}
		// Bound single messages and the not yet written backlog.
		if (bytes.size > 16384) {
			main.post { failed(g, "oversize") }
			return
		}
		// The count is raised before the check and undone on rejection. For example, 8388000
		// queued plus 16384 gives 8404384, which is over 8388608, so the message is subtracted
		// again and the transfer fails.
		val backlogged: Long = backlog.addAndGet(bytes.size.toLong())
		if (backlogged > 8388608L) {
			backlog.addAndGet(-bytes.size.toLong())
			main.post { failed(g, "disk_behind") }
			return
		}
		disk.execute {
			try {
				onDisk(g, bytes)
			} finally {
				// The finally block lowers the backlog even when onDisk throws.
				backlog.addAndGet(-bytes.size.toLong())
			}
		}
	}

	override fun onDrained() {
		// Wakes every thread that is waiting on flow's monitor.
		synchronized(flow) { flow.notifyAll() }
	}
}
