/*
 * The wallet's Sign in With Solana output: which account signed, the exact message it signed and
 * the signature, for the app's server to verify.
 */
package com.talletec.seekerconnect

/**
 * The signed sign-in message returned in [SeekerAuthorization.signInResult].
 *
 * @property publicKey the key of the account that signed.
 * @property signedMessage the message bytes the wallet built and signed.
 * @property signature the signature over [signedMessage].
 * @property signatureType the signature scheme, e.g. `ed25519`, when the wallet names it.
 */
public class SeekerSignInResult(
    public val publicKey: ByteArray,
    public val signedMessage: ByteArray,
    public val signature: ByteArray,
    public val signatureType: String?,
)
