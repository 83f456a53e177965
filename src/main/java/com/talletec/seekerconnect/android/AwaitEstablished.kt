/*
 * Suspends until the established future completes, then returns the wallet client it produced.
 */
package com.talletec.seekerconnect.android

import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient
import com.solana.mobilewalletadapter.common.util.NotifyOnCompleteFuture

internal suspend fun awaitEstablished(
    established: NotifyOnCompleteFuture<MobileWalletAdapterClient>,
): MobileWalletAdapterClient = established.await()
