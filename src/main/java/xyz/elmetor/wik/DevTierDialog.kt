/*
 * Builds a list dialog of tier names rendered through tierWord. The tapped tier is handed to
 * devGrantTier together with the origin and wallet.
 */
package xyz.elmetor.wik

import android.app.AlertDialog

// Lets the user pick a tier to grant to a wallet; needs at least two tiers to offer a choice.
class DevTierDialog(
    private val activity: CrossroadsActivity,
    private val tiers: List<String>,
    private val origin: String,
    private val wallet: String,
) {
    fun show() {
        if (activity.isFinishing || activity.isDestroyed) return
        // With zero or one tier there is nothing to choose, so it toasts that the tiers could not
        // be read from the host.
        if (tiers.size < 2) {
            activity.toast(tr(R.string.home_could_not_read_the_tiers_from_toast_format, RoomRegistry.hostOf(origin)))
            return
        }
        val dlg = AlertDialog.Builder(activity)
            .setTitle(tr(R.string.home_tier_for_title_format, activity.shortWallet(wallet)))
            .setItems(
                tiers.map { name -> activity.tierWord(name, true) }.toTypedArray(),
            ) { _, which -> activity.devGrantTier(origin, wallet, tiers[which]) }
            .setNegativeButton(tr(R.string.common_cancel_button), null)
            .show()
        WikDialogs.dress(dlg)
    }
}
