/*
 * Runs a JSON call through WikApi.identityLocked for a hub on the caller's dispatcher. It captures
 * the returned object, or any Throwable, as a Result and hands that Result to a callback on the
 * Main dispatcher.
 */
package xyz.elmetor.wik

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs [call] through [WikApi.identityLocked] for [hub], then hands the
 * outcome to [deliver] on the Main dispatcher.
 */
internal class PublishRunCoroutine(
    private val hub: String,
    private val call: () -> JSONObject,
    private val deliver: (Result<JSONObject>) -> Unit,
) {
    suspend fun run() {
        val result = try {
            Result.success(WikApi.identityLocked(hub, call))
        } catch (e: CancellationException) {
            // Rethrown so that cancellation stops the coroutine instead of reaching deliver as a
            // failure.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        withContext(Dispatchers.Main) { PublishDeliverCoroutine(deliver, result).run() }
    }
}
