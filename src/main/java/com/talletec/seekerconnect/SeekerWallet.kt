/*
 * The live wallet inside one interaction: the requests SeekerConnect and its callers make while a
 * session is open. A link provides it for the length of one transact block only.
 */
package com.talletec.seekerconnect

/**
 * Requests to a wallet during one open session. Failures are thrown as [SeekerConnectException];
 * a request the user declines fails with [SeekerConnectException.Code.AUTHORIZATION_DECLINED] or
 * [SeekerConnectException.Code.REQUEST_DECLINED].
 */
public interface SeekerWallet {
    /**
     * Authorizes the app on [chain]. With [authToken] this reauthorizes an earlier grant; with
     * [signInPayload] the wallet also signs a Sign in With Solana message, returned in
     * [SeekerAuthorization.signInResult].
     */
    public suspend fun authorize(
        chain: String,
        authToken: String?,
        signInPayload: SeekerSignInPayload?,
    ): SeekerAuthorization

    /** What the wallet supports (limits, transaction versions, features). */
    public suspend fun getCapabilities(): SeekerWalletCapabilities

    /**
     * Has the accounts at [addresses] sign each of [payloads]; returns one signed payload per
     * message, in order.
     */
    public suspend fun signMessages(addresses: List<String>, payloads: List<ByteArray>): List<ByteArray>

    /** Has the wallet sign each transaction in [payloads]; returns the signed transactions in order. */
    public suspend fun signTransactions(payloads: List<ByteArray>): List<ByteArray>

    /**
     * Has the wallet sign each transaction in [payloads] and submit it to the network; returns one
     * transaction signature per transaction, in order.
     */
    public suspend fun signAndSendTransactions(
        payloads: List<ByteArray>,
        options: SeekerSignAndSendOptions? = null,
    ): List<ByteArray>
}
