/*
 * Keeps the accounts, auth token, wallet URI base, chain and capabilities that one authorization
 * returned.
 */
package com.talletec.seekerconnect

public data class StoredAuthorization(
    val accounts: List<SeekerAccount>,
    val authToken: String,
    val walletUriBase: String?,
    val chain: String,
    val capabilities: SeekerWalletCapabilities,
)
