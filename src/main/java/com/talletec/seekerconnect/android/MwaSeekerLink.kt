/*
 * The SeekerLink over the Mobile Wallet Adapter. transact starts a local association scenario,
 * registers an activity-result launcher on the host activity and launches the wallet's association
 * intent through it, then waits for the wallet client and runs the caller's block against an
 * MwaWallet wrapping it. Teardown always goes through awaitAndUnregister, which closes the scenario
 * and, together with the launcher's result callback, unregisters the launcher. Account addresses
 * are the Base58 text of the public keys the wallet returns.
 */
package com.talletec.seekerconnect.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher

import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationScenario
import com.talletec.seekerconnect.DappIdentity
import com.talletec.seekerconnect.SeekerAccount
import com.talletec.seekerconnect.SeekerAuthorization
import com.talletec.seekerconnect.SeekerConnectConfig
import com.talletec.seekerconnect.SeekerConnectException
import com.talletec.seekerconnect.SeekerLink
import com.talletec.seekerconnect.SeekerSignAndSendOptions
import com.talletec.seekerconnect.SeekerSignInPayload
import com.talletec.seekerconnect.SeekerSignInResult
import com.talletec.seekerconnect.SeekerWallet
import com.talletec.seekerconnect.SeekerWalletCapabilities
import com.talletec.seekerconnect.WalletAvailability

import java.net.URI

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import xyz.elmetor.wik.Base58

/**
 * Reaches the wallet app through the Mobile Wallet Adapter, launched from a [ComponentActivity].
 * [context] is only used to look the wallet app up; pass the application context.
 */
public class MwaSeekerLink(private val context: Context) : SeekerLink<ComponentActivity> {

    override fun walletAvailability(config: SeekerConnectConfig): WalletAvailability =
        if (associationIntent(config.walletUriBase).resolveActivity(context.packageManager) != null) {
            WalletAvailability.AVAILABLE
        } else {
            WalletAvailability.NO_WALLET_FOUND
        }

    override suspend fun <T> transact(
        host: ComponentActivity,
        config: SeekerConnectConfig,
        walletUriBase: String?,
        block: suspend (SeekerWallet) -> T,
    ): T {
        val scenario = LocalAssociationScenario()
        // Started before the launcher is registered, because the launcher's result callback checks
        // whether the session was established.
        val established = scenario.start()
        // Shared with the result callback and with teardown, which use them to decide which of
        // the two unregisters the launcher.
        val awaitingResult = Ref.BooleanRef()
        val ended = Ref.BooleanRef()
        val launcher = Ref.ObjectRef<ActivityResultLauncher<Intent>>()
        try {
            val activityLauncher =
                registerLauncher(host, awaitingResult, established, scenario, ended, launcher)
            launcher.element = activityLauncher
            // The wallet's own URI base from an earlier authorization wins over the configured one.
            val intent = associationIntent(walletUriBase ?: config.walletUriBase)
            onMain {
                try {
                    activityLauncher.launch(intent)
                } catch (e: ActivityNotFoundException) {
                    throw SeekerConnectException(
                        SeekerConnectException.Code.NO_WALLET_FOUND,
                        "No wallet app can take the association",
                        e,
                    )
                }
                // Set on the main thread after a successful launch; the result callback also runs
                // on the main thread, so it cannot see the flag before this.
                awaitingResult.element = true
            }
            val client = awaitEstablished(established)
            return block(MwaWallet(client, config.dappIdentity))
        } finally {
            // Teardown must finish even when the interaction was cancelled, or the scenario and the
            // registered launcher would be left behind.
            withContext(NonCancellable) {
                awaitAndUnregister(launcher, scenario, ended, awaitingResult)
            }
        }
    }

    internal companion object {
        /** Posts to the main thread, for work that must run after the current main-thread callback. */
        internal val mainHandler: Handler = Handler(Looper.getMainLooper())

        /** Runs [action] on the main thread (launcher registration and its use must happen there). */
        internal suspend fun <T> onMain(action: () -> T): T = onMainAction(action)

        /** Default scheme of wallet apps for the association, used when no URI base is known. */
        private const val DEFAULT_WALLET_URI_BASE = "solana-wallet:"

        /** Length of an Ed25519 signature, appended by the wallet to each signed message. */
        private const val SIGNATURE_BYTES = 64

        /** The intent that opens a wallet's local association endpoint under [walletUriBase]. */
        private fun associationIntent(walletUriBase: String?): Intent =
            Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse((walletUriBase ?: DEFAULT_WALLET_URI_BASE) + "/v1/associate/local"))
    }

    /**
     * [SeekerWallet] over one established wallet client. Every request awaits the client's future,
     * so wallet refusals and transport failures surface as [SeekerConnectException].
     */
    private class MwaWallet(
        private val client: MobileWalletAdapterClient,
        private val identity: DappIdentity,
    ) : SeekerWallet {
        override suspend fun authorize(
            chain: String,
            authToken: String?,
            signInPayload: SeekerSignInPayload?,
        ): SeekerAuthorization {
            // The app's identity goes with every authorization, so the wallet can show the app and bind the grant to it.
            val result = client.authorize(Uri.parse(identity.uri), Uri.parse(identity.icon), identity.name, chain, authToken).await()
            val accounts = result.accounts.map { account ->
                SeekerAccount(Base58.encode(account.publicKey), account.publicKey, account.label)
            }
            return SeekerAuthorization(
                accounts,
                result.authToken,
                result.walletUriBase,
                signInPayload?.let { signIn(it, accounts.first()) },
            )
        }

        /**
         * Sign in With Solana on a wallet that takes no sign-in payload in authorize: the message
         * is built here and signed by the first authorized account in the same session.
         */
        private suspend fun signIn(payload: SeekerSignInPayload, account: SeekerAccount): SeekerSignInResult {
            // Without a domain the app identity's host is used, as a wallet would do.
            val domain = payload.domain ?: URI(identity.uri).host
            val message = buildString {
                append(domain).append(" wants you to sign in with your Solana account:\n")
                append(account.address)
                payload.statement?.let { append("\n\n").append(it) }
            }.toByteArray(Charsets.UTF_8)
            val signed = client.signMessages(listOf(message), listOf(account.publicKey)).await()
                .signedPayloads.first()
            // The signed payload is the message followed by its signature.
            return SeekerSignInResult(
                account.publicKey,
                message,
                signed.copyOfRange(signed.size - SIGNATURE_BYTES, signed.size),
                "ed25519",
            )
        }

        override suspend fun getCapabilities(): SeekerWalletCapabilities {
            val result = client.getCapabilities().await()
            return SeekerWalletCapabilities(
                maxMessagesPerRequest = result.maxMessagesPerSigningRequest,
                maxTransactionsPerRequest = result.maxTransactionsPerSigningRequest,
                supportedTransactionVersions = result.supportedTransactionVersions,
                features = result.supportedOptionalFeatures,
                supportsSignAndSendTransactions = result.supportsSignAndSendTransactions,
            )
        }

        // The wallet names signing accounts by public key, so the Base58 addresses are decoded.
        override suspend fun signMessages(addresses: List<String>, payloads: List<ByteArray>): List<ByteArray> =
            client.signMessages(payloads, addresses.map { Base58.decode(it) }).await().signedPayloads

        override suspend fun signTransactions(payloads: List<ByteArray>): List<ByteArray> =
            client.signTransactions(payloads).await().signedPayloads

        // The adapter's signAndSendTransactions takes no submission options, so the wallet's own
        // defaults apply whatever [options] asks for.
        override suspend fun signAndSendTransactions(
            payloads: List<ByteArray>,
            options: SeekerSignAndSendOptions?,
        ): List<ByteArray> =
            client.signAndSendTransactions(payloads).await().signatures
    }
}
