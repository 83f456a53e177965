/*
 * Toasts the stored text, or a pending notice when it is null, and then also shows the origin's
 * linked wallets.
 */
package xyz.elmetor.wik

import kotlin.jvm.internal.Ref

internal fun CrossroadsActivity.reportLinkedWallet(stored: Ref.ObjectRef<String?>, origin: String) {
  toast(stored.element ?: tr(R.string.home_added_pending_until_that_wallet_toast))
  if (stored.element == null) showLinkedWallets(origin)
}
