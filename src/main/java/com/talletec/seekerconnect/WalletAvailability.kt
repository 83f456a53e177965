/*
 * Whether a wallet can be reached on this device, as a link reports it before any interaction.
 */
package com.talletec.seekerconnect

/** Answer of [SeekerLink.walletAvailability]. */
public enum class WalletAvailability {
    /** A wallet app can take the association. */
    AVAILABLE,

    /** No installed app can take the association; connecting would fail with NO_WALLET_FOUND. */
    NO_WALLET_FOUND,
}
