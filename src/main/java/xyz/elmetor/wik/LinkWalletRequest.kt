/*
 * Sends a wallet link for w, turns any refusal into a message the user can read, and passes that
 * message, or null on success, to reportLinkedWallet on the main thread.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * POST /me/link-wallet, mapping a refusal to its specific reason. Result is handed to the main thread.
 */
internal suspend fun linkWalletRequest(
    activity: CrossroadsActivity, origin: String, w: String) {
    // err stays null only when the call returns without throwing, because the trailing null is the
    // value of the try block.
    val err = try {
        activity.api(origin, "POST", "/me/link-wallet", JSONObject().put("wallet", w)); null
    } catch (e: ApiError) {
        // wallet_is_account and wallet_taken share one message, and unknown codes fall back to the
        // generic formatted text.
        when (e.error) {
            "self_link"      -> tr(R.string.home_that_is_this_account_s_own_label)
            "invalid_wallet" -> tr(R.string.home_that_is_not_a_wallet_address_label)
            "wallet_is_account", "wallet_taken" ->
                tr(R.string.home_that_wallet_belongs_to_another_label)
            "link_cap"       -> tr(R.string.home_no_more_linked_wallets_at_this_label)
            else             -> tr(R.string.home_could_not_link_format,
                                   WikErrors.text(e.error))
        }
    } catch (e: Exception) { HubOnly.unreachableText(e, origin) }
    withContext(Dispatchers.Main) { activity.reportLinkedWallet(Ref.ObjectRef<String?>().apply { element = err }, origin) }
}
