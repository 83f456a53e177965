package xyz.elmetor.wik

/**
 * Fetches the sign-in nonce and its flag for the connected wallet.
 */
suspend fun signInNonce(
    module: AuthModule,
    walletAddr: String,
): Pair<String, Boolean> = module.fetchNonce(walletAddr)
