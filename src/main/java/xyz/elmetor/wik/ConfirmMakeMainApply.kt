/*
 * Main-thread half of the make-main flow, called by confirmMakeMainRequest. It stores the new
 * session token with its expiry and updates the wallet label. It then redraws the server list and
 * the settings.
 */
package xyz.elmetor.wik

import org.json.JSONObject

/**
 * After the server ([confirmMakeMainRequest]) made [wallet] the main wallet: adopt the returned
 * session token + the wallet label, toast, then refresh the server list and the settings.
 */
internal fun CrossroadsActivity.confirmMakeMainApply(
    d: JSONObject?,
    error: String?,
    origin: String,
    wallet: String,
) {
    val newToken = d?.optString("token", "") ?: ""
    // A response without a token counts as a failure even when error is null, so the fallback
    // toast is shown.
    if (d == null || newToken.isBlank()) {
        toast(error ?: tr(R.string.home_could_not_change_the_main_wallet_toast))
        return
    }
    WikPrefs.setServerToken(
        applicationContext,
        origin,
        newToken,
        AuthModule.tokenExpiryMs(d, "make_main"),
        "CrossroadsActivity.makeMain",
        "own:" + AuthModule.lastExpirySource,
    )
    val newWalletLabel = d.optString("device_label", "")
    if (newWalletLabel.isNotBlank()) WikPrefs.setWalletLabel(applicationContext, newWalletLabel)
    // Falls back to the requested wallet when the response omits account.
    val newMain = d.optString("account", wallet)
    toast(tr(R.string.home_is_the_main_wallet_now_toast_format, shortWallet(newMain)))
    refreshServers()
    renderSettings()
}
