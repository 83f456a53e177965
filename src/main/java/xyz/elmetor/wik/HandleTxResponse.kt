/*
 * Turns a Base58 signed transaction into Base64, relays it through the host on the IO dispatcher
 * and reports the txid. Cancellation is rethrown rather than reported as a pay failure.
 */
package xyz.elmetor.wik

import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Relays the signed transaction off the main thread and reports the result to the
 * host; on failure the error is mapped to a pay code. The in-progress flag is
 * always cleared.
 */
suspend fun handleTxResponse(host: AuthModule.PayHost, module: AuthModule, signedTx: String) {
    try {
        val txid = withContext(Dispatchers.IO) {
            host.relay(Base64.getEncoder().encodeToString(Base58.decode(signedTx)))
        }
        // This runs back on the caller's context, because withContext returns there once the relay
        // finishes.
        host.onPaySubmitted(txid)
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) { host.onPayFailed(module.payCodeOf(e)) }
    finally { module.mPayInProgress = false }
}
