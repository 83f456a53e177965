/*
 * The fixed settings of one SeekerConnect client: who the app is to the wallet, which chain it
 * authorizes on and, optionally, the URI base the wallet is first reached through.
 */
package com.talletec.seekerconnect

/**
 * @property dappIdentity shown by the wallet when it asks the user to authorize.
 * @property chain the chain every authorization asks for, e.g. `solana:mainnet`; it is also stored
 *   with the authorization.
 * @property walletUriBase the URI base used to reach a wallet while no authorization has given one;
 *   null uses the transport's default.
 */
public data class SeekerConnectConfig(
    val dappIdentity: DappIdentity,
    val chain: String,
    val walletUriBase: String? = null,
)
