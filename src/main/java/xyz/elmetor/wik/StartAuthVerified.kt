/*
 * Checks a SignIn signature by passing the wallet address, nonce, signature bytes and
 * payload.bound straight to AuthModule.verifySignature.
 */
package xyz.elmetor.wik

/** Verifies the SignIn signature of [walletAddress] over [nonce]. */
internal class StartAuthVerified(
    private val module: AuthModule,
    private val walletAddress: String,
    private val nonce: String,
    private val signatureBytes: ByteArray,
    private val payload: AuthModule.SignInPayload,
) {
    operator fun invoke(): AuthModule.VerifyResult = module.verifySignature(walletAddress, nonce, signatureBytes, payload.bound)
}
