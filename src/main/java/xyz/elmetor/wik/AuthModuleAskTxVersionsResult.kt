/*
 * Opens a session client for appCtx and certified, then, within one transact call on the host
 * activity, returns the transaction versions the wallet reports for one address.
 */
package xyz.elmetor.wik

import androidx.activity.ComponentActivity

/**
 * Asks the wallet, through the session client, which transaction versions it supports for
 * [walletAddress]. Returns an empty list when the wallet did not authorize that address.
 */
internal suspend fun AuthModule.askTxVersionsResult(
    certified: Boolean,
    host: ComponentActivity,
    walletAddress: String
): List<String> {
    val client = SeekerSession.client(appCtx, certified)
    // Only read the capabilities when the wallet authorized THIS address.
    return client.transact(host) { auth -> val wallet = this
        if (auth.accounts.none { it.address == walletAddress }) {
            // An address the wallet did not authorize gets an empty list, and rememberTxVersions
            // is never called for it.
            emptyList()
        } else {
            rememberTxVersions(freshCapabilities(wallet, auth.capabilities), walletAddress)
        }
    }
}
