/*
 * Reads the caller's profile name off the main thread, then shows the prompt on the main thread.
 * It does this only if the generation is unchanged and the phase is still PROMPTED, and it sets
 * peerName only when the name is not blank.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.elmetor.wik.WikTransmit.Phase
import xyz.elmetor.wik.WikTransmit.generation
import xyz.elmetor.wik.WikTransmit.peerName
import xyz.elmetor.wik.WikTransmit.phase
import xyz.elmetor.wik.WikTransmit.prompt

internal suspend fun fetchCaller(ctx: Context, at: String, from: String, gen: Int) {
	// Look up the caller's profile name; on failure the prompt goes out without it.
	val name: String? = try {
		WikApi.userPage(ctx, at, from, 0L).first?.name
	} catch (e: CancellationException) {
		// Cancellation is rethrown so it is not treated as a failed lookup.
		throw e
	} catch (e: Exception) {
		Log.i("WikTransmit", "profile of ${from.take(8)} not read: ${e.javaClass.simpleName}")
		null
	}
	withContext(Dispatchers.Main) {
		// A lookup that finishes after the transfer has moved on changes nothing.
		if (gen != generation || phase != Phase.PROMPTED) return@withContext
		if (!name.isNullOrBlank()) peerName = name
		prompt()
	}
}
