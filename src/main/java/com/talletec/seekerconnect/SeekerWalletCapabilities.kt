/*
 * Carries what a connected wallet reports it can do: request size limits, supported transaction
 * versions, feature names and sign-and-send support.
 */
package com.talletec.seekerconnect

public data class SeekerWalletCapabilities(
    val maxMessagesPerRequest: Int? = null,
    val maxTransactionsPerRequest: Int? = null,
    val supportedTransactionVersions: List<Any> = emptyList(),
    val features: List<String> = emptyList(),
    val supportsSignAndSendTransactions: Boolean = false,
)
