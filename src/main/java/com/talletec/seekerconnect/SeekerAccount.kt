/*
 * One account a wallet authorized: its address as text, its public key bytes and the wallet's
 * label for it.
 */
package com.talletec.seekerconnect

/**
 * An authorized wallet account.
 *
 * @property address the account address (Base58 of [publicKey] for Solana).
 * @property publicKey the raw public key.
 * @property label the wallet's display name for the account, if any.
 */
public data class SeekerAccount(
    val address: String,
    val publicKey: ByteArray,
    val label: String?,
) {
    // The key is compared by content, so an authorization read back from a cache equals the one
    // stored and the authorization StateFlow does not re-emit an unchanged grant.
    override fun equals(other: Any?): Boolean =
        other is SeekerAccount && address == other.address &&
            publicKey.contentEquals(other.publicKey) && label == other.label

    override fun hashCode(): Int =
        (address.hashCode() * 31 + publicKey.contentHashCode()) * 31 + (label?.hashCode() ?: 0)
}
