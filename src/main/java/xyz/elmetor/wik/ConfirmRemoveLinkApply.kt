/*
 * Handles link-removal results on the main thread; a null error means success and reloads the
 * linked wallets for origin.
 */
package xyz.elmetor.wik

/**
 * After a link is removed: toast the success (or the error), and on success refresh the linked
 * list so the row disappears.
 */
internal fun CrossroadsActivity.confirmRemoveLinkApply(
    error: String?,
    origin: String,
) {
    toast(error ?: tr(R.string.home_removed_toast))
    if (error == null) showLinkedWallets(origin)
}
