/*
 * How the wallet should submit transactions in signAndSendTransactions; each unset field leaves
 * the wallet's own default.
 */
package com.talletec.seekerconnect

/**
 * Submission options for [SeekerWallet.signAndSendTransactions].
 *
 * @property minContextSlot the lowest slot the wallet may use when preparing the send.
 * @property commitment the commitment level to submit at, e.g. `confirmed`.
 * @property skipPreflight whether to skip the preflight simulation.
 * @property maxRetries how often the RPC node may retry sending.
 */
public data class SeekerSignAndSendOptions(
    val minContextSlot: Int? = null,
    val commitment: String? = null,
    val skipPreflight: Boolean? = null,
    val maxRetries: Int? = null,
)
