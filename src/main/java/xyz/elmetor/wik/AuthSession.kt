/*
 * Holds an authorized wallet session: the constructor rejects a blank wallet address or token and
 * a non-positive expiry, and validity is checked against the system clock.
 */
package xyz.elmetor.wik

/**
 * An authorized wallet session.
 *
 * account defaults to walletAddress; the session is valid until jwtExpiryMs.
 */
data class AuthSession(
    val walletAddress: String,
    val deviceLabel: String,
    val jwtToken: String,
    val jwtExpiryMs: Long,
    val walletType: String = "seed_vault",
    val account: String = walletAddress,
    val pendingLink: String? = null
) {
    init {
        require(walletAddress.isNotBlank()) { "walletAddress must not be blank" }
        require(jwtToken.isNotBlank()) { "jwtToken must not be blank" }
        require(jwtExpiryMs > 0) { "jwtExpiryMs must be positive" }
    }

    /**
     * Recomputed on every read, so it turns false once the clock reaches jwtExpiryMs.
     */
    val isValid: Boolean
        get() = System.currentTimeMillis() < jwtExpiryMs
}
