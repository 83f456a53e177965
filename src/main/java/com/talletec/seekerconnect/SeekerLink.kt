/*
 * The seam between SeekerConnect and a wallet transport. SeekerConnect never opens a wallet
 * itself: it asks the link whether a wallet is there and hands it one block per interaction, which
 * the link runs against a live wallet session and then closes.
 */
package com.talletec.seekerconnect

/**
 * Opens wallet sessions from a host of type [H] (on Android, the activity the wallet is launched
 * from).
 */
public interface SeekerLink<H> {
    /** Whether a wallet that [config] would reach is present, without opening it. */
    public fun walletAvailability(config: SeekerConnectConfig): WalletAvailability

    /**
     * Opens one wallet session from [host], runs [block] against it and closes the session
     * whether [block] returns or throws. [walletUriBase], when not null, is the wallet's own URI
     * base from an earlier authorization and is used instead of [SeekerConnectConfig.walletUriBase].
     * Transport failures are thrown as [SeekerConnectException].
     */
    public suspend fun <T> transact(
        host: H,
        config: SeekerConnectConfig,
        walletUriBase: String?,
        block: suspend (SeekerWallet) -> T,
    ): T
}
