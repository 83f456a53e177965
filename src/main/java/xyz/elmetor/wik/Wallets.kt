/*
 * Looks up wallet specs by type string or by package name, checks through PackageManager whether
 * any of a type's packages is installed, and builds a store page link from the first package.
 * Every type lookup goes through of(). Types without an entry, such as SEED_VAULT and WIK, get no
 * Spec, so they yield false, "" or a fixed label instead.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.pm.PackageManager

/**
 * The known typed wallets: their Play package name(s) (to detect installation)
 * and their deeplink base (for the typed "in-walletapp" flow). One entry per
 * wallet family keeps the connect / link / lookup paths from hardcoding a
 * package or URL per wallet.
 */
object Wallets {
    const val SEED_VAULT = "seed_vault"
    const val PHANTOM = "phantom"
    const val SOLFLARE = "solflare"
    const val BACKPACK = "backpack"
    const val WIK = "wik"

    /** [signsOnly] = the wallet can only SIGN through a dApp link (no on-chain
     *  send). */
    class Spec(val type: String, val title: String, val packages: List<String>,
               val deeplinkBase: String, val encKeyParam: String,
               val signsOnly: Boolean) {
        val isDeeplink: Boolean get() = deeplinkBase.isNotEmpty()
        /** A Play Store web page for this wallet's first package. */
        val storeUrl: String get() = "https://play.google.com/store/apps/details?id=${packages.first()}"
    }

    /**
     * Lookups use firstOrNull, so the first entry whose type or package matches wins. An entry may
     * list several packages, and any one of them being installed counts.
     */
    private val ALL = listOf(
        Spec(PHANTOM, "Phantom", listOf("app.phantom"),
             "https://phantom.app/ul/v1", "phantom_encryption_public_key", signsOnly = true),
        Spec(SOLFLARE, "Solflare", listOf("com.solflare.mobile"),
             "https://solflare.com/ul/v1", "solflare_encryption_public_key", signsOnly = false),
        Spec(BACKPACK, "Backpack", listOf("app.backpack.mobile", "app.backpack.mobile.standalone"),
             "https://backpack.app/ul/v1", "wallet_encryption_public_key", signsOnly = false)
    )

    fun of(type: String) = ALL.firstOrNull { it.type == type }

    fun titleOf(type: String): String =
        of(type)?.title ?: tr(if (type == WIK) R.string.wallet_wik_account_label else R.string.wallet_seed_vault_label)

    /** Store page to install [type] from, or "" for non-app types. */
    fun storeUrl(type: String): String = of(type)?.storeUrl ?: ""
    /**
     * Returns "" for a package that no entry lists.
     */
    fun typeOfPackage(pkg: String): String =
        ALL.firstOrNull { pkg in it.packages }?.type ?: ""

    fun isInstalled(ctx: Context, type: String): Boolean {
        val spec = of(type) ?: return false
        if (spec.packages.isEmpty()) return false
        // getPackageInfo throws NameNotFoundException when the package is absent, which is read as
        // not installed. any() stops at the first installed package.
        return spec.packages.any { pkg ->
            try { ctx.packageManager.getPackageInfo(pkg, 0); true }
            catch (_: PackageManager.NameNotFoundException) { false }
        }
    }
}
