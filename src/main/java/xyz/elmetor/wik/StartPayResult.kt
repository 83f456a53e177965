/*
 * Runs a payment inside one wallet transaction. It picks the authorized account, refreshes
 * capabilities, records transaction versions, has host prepare the transaction on the IO
 * dispatcher, turns it into payable bytes, then asks the wallet to sign it. signAsked is set to
 * true just before that request, so whoever holds the same Ref can see afterwards whether signing
 * was asked for. The signed transaction is relayed through host, and the signature it reports is
 * returned.
 */
package xyz.elmetor.wik

import android.util.Log
import androidx.activity.ComponentActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers

/** Builds the payment transaction, has the wallet sign it, relays it through the pay host and
 *  returns the signature the host reports. */
internal class StartPayResult(
    private val module: AuthModule,
    private val certified: Boolean,
    private val screen: ComponentActivity,
    private val signAsked: Ref.BooleanRef,
    private val sessionWallet: String,
    private val host: AuthModule.PayHost,
) {
    suspend operator fun invoke(): String {
        val client = SeekerSession.client(module.appCtx, certified)
        val signed = client.transact(screen) { auth -> val wallet = this
            // Match the session wallet and fall back to the first account.
            val account =
                auth.accounts.firstOrNull { it.address == sessionWallet }
                    ?: auth.accounts.first()
            val addr = SeekerSign.claimedWallet(account)
            // Only the first four characters of the payer address are logged.
            Log.i("WikHype", "pay step mwa authorized payer=${addr.take(4)}")
            val addressBytes = account.publicKey
            val address = auth.capabilities
            // Refresh the wallet's capabilities, then prepare the payable
            // transaction off the main thread.
            val caps = module.freshCapabilities(wallet, address)
            val versions = module.rememberTxVersions(caps, addr)
            val prepared = kotlinx.coroutines.withContext(Dispatchers.IO) { host.prepare(addr) }
            val payable = module.payableBytes(prepared, addressBytes, versions)
            Log.i(
                "WikHype",
                "pay step mwa sign asked hubTx=${prepared.txB64.isNotEmpty()} " +
                    "bytes=${payable.size} versions=$versions",
            )
            signAsked.element = true
            // The wallet signs the transaction; an empty result fails with SignException.
            wallet.signTransactions(listOf(payable)).firstOrNull()
                ?: throw AuthModule.SignException("Wallet returned no transaction")
        }
        // The pay host relays the signed transaction and reports its signature.
        return kotlinx.coroutines.withContext(Dispatchers.IO) {
            host.relay(android.util.Base64.encodeToString(signed, android.util.Base64.NO_WRAP))
        }
    }
}
