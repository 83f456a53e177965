/*
 * Opens the picked file off the main thread, then checks the result on the main thread. An
 * unreadable file, an empty file, a file over the limit or a closing host each stop the flow, and
 * each closes the descriptor except when nothing was opened. On a metered network the user is
 * asked before the offer goes out. The source is handed to offer only on the accepted paths, and
 * every other path closes its descriptor.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.elmetor.wik.WikTransmit.Source
import xyz.elmetor.wik.WikTransmit.closeQuietly
import xyz.elmetor.wik.WikTransmit.offer
import xyz.elmetor.wik.WikTransmit.open
import xyz.elmetor.wik.WikTransmit.say

internal suspend fun openPicked(
	ctx: Context,
	uri: Uri,
	host: AppCompatActivity,
	account: String,
	person: String,
	at: String,
) {
	val source: Source? = try {
		open(ctx, uri)
	} catch (e: CancellationException) {
		// Cancellation passes through instead of being reported as an unreadable pick.
		throw e
	} catch (e: Exception) {
		Log.w("WikTransmit", "pick not readable: ${e.javaClass.simpleName}")
		null
	}
	withContext(Dispatchers.Main) {
		if (source == null) {
			say(R.string.transmit_unreadable_label)
			return@withContext
		}
		// A size of zero or below is also reported as unreadable.
		if (source.size <= 0L) {
			closeQuietly(source.pfd)
			say(R.string.transmit_unreadable_label)
			return@withContext
		}
		if (source.size > WikHeld.transferMaxBytes()) {
			closeQuietly(source.pfd)
			say(R.string.transmit_too_large_label)
			return@withContext
		}
		// The activity is going away, so the descriptor is closed without a message.
		if (host.isFinishing || host.isDestroyed) {
			closeQuietly(source.pfd)
			return@withContext
		}
		if (!isNetworkMetered(host)) {
			offer(host, account, person, at, source)
			return@withContext
		}
		// On a metered network, ask before sending.
		MeteredAsk.ask(
			host,
			tr(R.string.transmit_metered_send_title),
			tr(R.string.transmit_metered_msg_format, source.name, WikApps.sizeText(host, source.size)),
			tr(R.string.transmit_send_anyway_button),
		) { accepted: Boolean ->
			if (accepted && !host.isFinishing && !host.isDestroyed) {
				offer(host, account, person, at, source)
			} else {
				// Declining, or a host that has gone, closes the descriptor here.
				closeQuietly(source.pfd)
			}
		}
	}
}
