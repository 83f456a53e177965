/*
 * Stand-in for the phone's wallet app (kept in stubs/), for the start and the tests: the wallet
 * itself is the stand-in of stubs/mwa-clientlib, which answers the association in-process; this puts
 * its app in Robolectric's package manager with an activity that takes the association intent (a
 * BROWSABLE view of a solana-wallet: address), as an installed wallet app does on a phone, so the
 * app's wallet library (MwaSeekerLink.walletAvailability) finds a wallet.
 */
package wikphone

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf

/** The wallet app on the phone. */
object WalletApp {
    const val PACKAGE = "com.solana.mobilewalletadapter.standin"

    /** Installs the wallet app in [ctx]'s package manager. */
    fun install(ctx: Context) {
        val pm = shadowOf(ctx.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        val associate = ComponentName(PACKAGE, "$PACKAGE.AssociateActivity")
        pm.addActivityIfNotPresent(associate)
        pm.addIntentFilterForActivity(associate, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("solana-wallet")
        })
    }
}
