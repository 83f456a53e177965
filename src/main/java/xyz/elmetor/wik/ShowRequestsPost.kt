/*
 * Posts a request decision under /me and reports the outcome as a toast on the main thread.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun showRequestsPost(activity: CrossroadsActivity, origin: String, path: String, body: JSONObject, choice: Int) {
    var failure: String? = null
    try {
        activity.api(origin, "POST", "/me$path", body)
    } catch (e: ApiError) {
        // A server refusal shows its error text, while other exceptions get an unreachable
        // message.
        failure = tr(R.string.home_failed_format_2, WikErrors.text(e.error))
    } catch (e: Exception) {
        failure = HubOnly.unreachableText(e, origin)
    }
    withContext(Dispatchers.Main) {
        // A failure message wins; otherwise choice 0 selects granted and any other value selects
        // dismissed.
        activity.toast(failure ?: tr(if (choice == 0) R.string.home_granted_toast else R.string.home_dismissed_toast))
    }
}
