/*
 * What the app asks a wallet to put in a Sign in With Solana message. Every field is optional:
 * the wallet fills in what is left out (the account address, and the domain from the app identity).
 */
package com.talletec.seekerconnect

/**
 * The Sign in With Solana request passed to [SeekerWallet.authorize].
 *
 * @property domain the domain the user signs in to.
 * @property statement the human-readable statement shown in the message.
 */
public data class SeekerSignInPayload(
    val domain: String? = null,
    val statement: String? = null,
)
