/*
 * Stand-in for the Solana Mobile Wallet Adapter client library (kept in stubs/, not the real
 * library), answering as a wallet on the phone would: one association with the wallet. start
 * associates at once, in-process, with StandInWallet instead of waiting for another app to
 * connect, and close ends the session at once.
 */
package com.solana.mobilewalletadapter.clientlib.scenario

import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient
import com.solana.mobilewalletadapter.common.util.NotifyOnCompleteFuture
import com.solana.mobilewalletadapter.common.util.answeredNow
import com.solana.mobilewalletadapter.standin.StandInWallet

/** One session with the wallet: [start] opens it, [close] ends it. */
class LocalAssociationScenario {
    private val client = MobileWalletAdapterClient()

    /**
     * Associates with the wallet and completes with a client for it, or fails with
     * [ConnectionFailedException] when no wallet is on the phone ([StandInWallet.installed]).
     */
    fun start(): NotifyOnCompleteFuture<MobileWalletAdapterClient> = answeredNow {
        if (!StandInWallet.installed) throw ConnectionFailedException("No wallet answered the association")
        client
    }

    /** Ends the session; requests made on its client afterwards fail with an IOException. */
    fun close(): NotifyOnCompleteFuture<Unit> = answeredNow { client.closed = true }

    /** No wallet completed the association. */
    class ConnectionFailedException(message: String) : Exception(message)
}
