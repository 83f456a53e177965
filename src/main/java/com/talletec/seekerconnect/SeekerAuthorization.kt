/*
 * What one authorize request returned, before SeekerConnect turns it into a StoredAuthorization.
 */
package com.talletec.seekerconnect

/**
 * The wallet's answer to [SeekerWallet.authorize].
 *
 * @property accounts the authorized accounts.
 * @property authToken token that reauthorizes this grant later.
 * @property walletUriBase the wallet's own URI base for later sessions, if it gave one.
 * @property signInResult the Sign in With Solana output, when a sign-in payload was passed.
 */
public data class SeekerAuthorization(
    val accounts: List<SeekerAccount>,
    val authToken: String,
    val walletUriBase: String?,
    val signInResult: SeekerSignInResult?,
)
