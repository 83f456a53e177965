/*
 * Sends a DELETE for one linked wallet to the given origin, turns any failure into a user-facing
 * message, and passes that message to confirmRemoveLinkApply on the main dispatcher.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Unlinks the wallet off the main thread, then reports the outcome on the main thread.
// A null dismissal means the removal succeeded.
class RemoveLinkJob(private val activity: CrossroadsActivity, private val origin: String, private val wallet: String) {
    suspend fun execute() {
        val dismissal: String? = try {
            activity.api(origin, "DELETE", "/me/link-wallet/" + wallet)
            null
        } catch (e: ApiError) {
            tr(R.string.home_could_not_remove_format, WikErrors.text(e.error))
        } catch (e: Exception) {
            // ApiError is caught first, so this branch handles every other exception.
            HubOnly.unreachableText(e, origin)
        }
        withContext(Dispatchers.Main) { activity.confirmRemoveLinkApply(dismissal, origin) }
    }
}
