/*
 * Background half of the make-main flow. It posts the chosen wallet and turns known API error
 * codes into specific messages and other failures into generic ones. It then hands both the
 * response and the error to confirmMakeMainApply on the main thread.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The confirmation for "set this wallet as main" was accepted: POST /me/make-main with [wallet].
 * The response (with a fresh session token) is adopted on the main thread before any toast.
 * Errors are reported as formatted messages.
 */
internal suspend fun CrossroadsActivity.confirmMakeMainRequest(
    origin: String,
    wallet: String,
) {
    var d: JSONObject? = null
    var error: String? = null
    try {
        // The body is {"wallet": wallet}, and d stays null on any exception.
        d = api(origin, "POST", "/me/make-main", JSONObject().put("wallet", wallet))
    } catch (e: ApiError) {
        error =
            when (e.error) {
                "sign_in_with_that_wallet" -> tr(R.string.home_sign_in_with_that_wallet_on_label)
                "not_linked" -> tr(R.string.home_that_wallet_is_not_an_active_label)
                else -> tr(R.string.home_could_not_change_the_main_wallet_format, WikErrors.text(e.error))
            }
    } catch (e: Exception) {
        // Non-API exceptions get HubOnly's unreachable text for this origin.
        error = HubOnly.unreachableText(e, origin)
    }
    withContext(Dispatchers.Main) {
        confirmMakeMainApply(d, error, origin, wallet)
    }
}
