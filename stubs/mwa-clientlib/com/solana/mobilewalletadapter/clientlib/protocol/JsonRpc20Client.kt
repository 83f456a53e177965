/*
 * Stand-in for the Solana Mobile Wallet Adapter client library (kept in stubs/, not the real
 * library), answering as a wallet on the phone would: the JSON-RPC 2.0 side of a wallet session,
 * of which only the error a wallet returns is needed.
 */
package com.solana.mobilewalletadapter.clientlib.protocol

/** Base of the wallet client; a request the wallet refuses fails with [JsonRpc20RemoteException]. */
abstract class JsonRpc20Client {
    /**
     * An error object returned by the wallet: [code] says why (the stand-in wallet uses -1 for a
     * declined or unknown authorization, -2 for payloads it cannot sign and -3 for a declined
     * signature).
     */
    class JsonRpc20RemoteException(val code: Int, message: String) : Exception(message)
}
