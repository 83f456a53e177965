/*
 * Stand-in for the Solana Mobile Wallet Adapter client library (kept in stubs/, not the real
 * library), answering as a wallet on the phone would: the requests a dapp makes during one
 * association. Each request is answered at once by StandInWallet, the process-wide wallet, and
 * signing needs an authorization made earlier in the same session, as with a real wallet.
 */
package com.solana.mobilewalletadapter.clientlib.protocol

import android.net.Uri
import com.solana.mobilewalletadapter.common.util.NotifyOnCompleteFuture
import com.solana.mobilewalletadapter.common.util.answeredNow
import com.solana.mobilewalletadapter.standin.StandInWallet
import java.io.IOException

/**
 * Client of one wallet session, handed out by LocalAssociationScenario.start. Refusals fail the
 * returned future with [JsonRpc20Client.JsonRpc20RemoteException]; requests after the scenario is
 * closed fail with an IOException.
 */
class MobileWalletAdapterClient internal constructor() : JsonRpc20Client() {
    /** Set when the scenario closes. */
    @Volatile
    internal var closed = false

    /** Whether an authorize succeeded in this session, which signing requires. */
    @Volatile
    private var authorized = false

    /**
     * Asks the wallet to authorize the app named by [identityUri] (with its [iconUri], relative to
     * it, and [identityName]) on [chain]. Without [authToken] the user is asked and a new token is
     * issued to that app; with one the wallet reauthorizes it silently if it issued it to the same
     * app and has not revoked it. A refusal or an unknown token fails with code -1.
     */
    fun authorize(
        identityUri: Uri?,
        iconUri: Uri?,
        identityName: String?,
        chain: String,
        authToken: String?,
    ): NotifyOnCompleteFuture<AuthorizationResult> =
        request {
            val token = StandInWallet.authorize(identityUri?.toString(), authToken)
            authorized = true
            AuthorizationResult(
                token,
                listOf(AuthorizedAccount(StandInWallet.publicKey, StandInWallet.label)),
                // The stand-in wallet has no app link of its own to offer.
                null,
            )
        }

    /** Revokes [authToken]: a later reauthorization with it is refused. */
    fun deauthorize(authToken: String): NotifyOnCompleteFuture<Unit> = request {
        StandInWallet.deauthorize(authToken)
        authorized = false
    }

    /** What the wallet supports and how many payloads it takes in one request. */
    fun getCapabilities(): NotifyOnCompleteFuture<GetCapabilitiesResult> = request {
        GetCapabilitiesResult(
            supportsSignAndSendTransactions = true,
            maxTransactionsPerSigningRequest = StandInWallet.MAX_PAYLOADS,
            maxMessagesPerSigningRequest = StandInWallet.MAX_PAYLOADS,
            supportedTransactionVersions = listOf("legacy", 0),
            supportedOptionalFeatures = listOf("solana:signTransactions"),
        )
    }

    /**
     * Signs each of [messages] with the account named in [addresses] (public key bytes). Each
     * signed payload is the message followed by its 64-byte Ed25519 signature, in request order.
     */
    fun signMessages(messages: List<ByteArray>, addresses: List<ByteArray>): NotifyOnCompleteFuture<SignPayloadsResult> =
        signedRequest {
            StandInWallet.checkAddresses(addresses)
            SignPayloadsResult(messages.map { StandInWallet.signMessage(it) })
        }

    /** Signs each wire-format transaction; the payloads carry the signature in the wallet's slot. */
    fun signTransactions(transactions: List<ByteArray>): NotifyOnCompleteFuture<SignPayloadsResult> =
        signedRequest {
            SignPayloadsResult(transactions.map { StandInWallet.signTransaction(it) })
        }

    /**
     * Signs each transaction and submits it ([StandInWallet.sentTransactions]); completes with each
     * transaction's signature, in request order.
     */
    fun signAndSendTransactions(transactions: List<ByteArray>): NotifyOnCompleteFuture<SignAndSendTransactionsResult> =
        signedRequest {
            val signed = transactions.map { StandInWallet.signTransaction(it) }
            SignAndSendTransactionsResult(signed.map { StandInWallet.send(it) })
        }

    private fun <T> request(answer: () -> T): NotifyOnCompleteFuture<T> = answeredNow {
        if (closed) throw IOException("The wallet session is closed")
        answer()
    }

    /** A request that needs this session's authorization and the user's consent to sign. */
    private fun <T> signedRequest(answer: () -> T): NotifyOnCompleteFuture<T> = request {
        if (!authorized) {
            throw JsonRpc20RemoteException(StandInWallet.ERROR_AUTHORIZATION_FAILED, "Not authorized in this session")
        }
        if (!StandInWallet.approvesSigning) {
            throw JsonRpc20RemoteException(StandInWallet.ERROR_NOT_SIGNED, "The user declined to sign")
        }
        answer()
    }

    /** An authorization: its token, the accounts it covers and the wallet's URI base, if any. */
    class AuthorizationResult(
        val authToken: String,
        val accounts: List<AuthorizedAccount>,
        val walletUriBase: String?,
    )

    /** One authorized account: its Ed25519 public key and the label the wallet shows for it. */
    class AuthorizedAccount(val publicKey: ByteArray, val label: String?)

    /** The wallet's capabilities; transaction versions are "legacy" or version numbers. */
    class GetCapabilitiesResult(
        val supportsSignAndSendTransactions: Boolean,
        val maxTransactionsPerSigningRequest: Int,
        val maxMessagesPerSigningRequest: Int,
        val supportedTransactionVersions: List<Any>,
        val supportedOptionalFeatures: List<String>,
    )

    /** Signed messages or transactions, in request order. */
    class SignPayloadsResult(val signedPayloads: List<ByteArray>)

    /** The 64-byte signatures of the submitted transactions, in request order. */
    class SignAndSendTransactionsResult(val signatures: List<ByteArray>)
}
