package xyz.elmetor.wik

/**
 * Verifies the signed sign-in and pair messages for the wallet at the origin.
 */
suspend fun verifiedJoin(
    module: AuthModule,
    origin: String,
    expectWallet: String,
    two: AuthModule.JoinSigned,
): AuthModule.VerifyResult = module.verifyAt(
    origin, expectWallet, two.nonce, two.signIn, two.bound,
)
