package xyz.elmetor.wik

/** Fetches the sign-in nonce for the connected wallet's [pubkeyB58]. */
internal suspend fun AuthModule.handleConnectResponseNonce(pubkeyB58: String?) = fetchNonce(pubkeyB58!!)
