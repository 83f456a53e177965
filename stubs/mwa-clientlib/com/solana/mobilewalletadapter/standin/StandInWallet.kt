/*
 * Stand-in for the Solana Mobile Wallet Adapter client library (kept in stubs/, not the real
 * library), answering as a wallet on the phone would: the wallet itself, one per process. It holds
 * one Ed25519 account, remembers the auth tokens it issued and the app each was issued to, signs with BouncyCastle and keeps the
 * transactions it was asked to send. Its switches let a test play the user: no wallet installed,
 * an authorization refused, a signature declined.
 */
package com.solana.mobilewalletadapter.standin

import com.solana.mobilewalletadapter.clientlib.protocol.JsonRpc20Client.JsonRpc20RemoteException
import java.security.SecureRandom
import java.util.UUID
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** The wallet on the phone, shared by every session in the process. */
object StandInWallet {
    /** When false, association fails as if no wallet app answered. */
    @Volatile
    var installed = true

    /** When false, the user refuses new authorizations (error -1). */
    @Volatile
    var approvesAuthorization = true

    /** When false, the user declines every signing request (error -3). */
    @Volatile
    var approvesSigning = true

    /** The label the wallet shows for its account. */
    val label: String = "Stand-in wallet"

    internal const val MAX_PAYLOADS = 10
    internal const val ERROR_AUTHORIZATION_FAILED = -1
    internal const val ERROR_INVALID_PAYLOADS = -2
    internal const val ERROR_NOT_SIGNED = -3

    private const val SIGNATURE_BYTES = 64
    private const val KEY_BYTES = 32

    @Volatile
    private var keyPair = newKeyPair()
    // Each token it issued, with the identity URI of the app it was issued to.
    private val authTokens = mutableMapOf<String, String?>()
    private val sent = mutableListOf<ByteArray>()

    /** The account's 32-byte Ed25519 public key. */
    val publicKey: ByteArray
        get() = (keyPair.public as Ed25519PublicKeyParameters).encoded

    /** Transactions submitted through sign-and-send, signed, oldest first. */
    val sentTransactions: List<ByteArray>
        get() = synchronized(this) { sent.toList() }

    /** Back to a fresh wallet: new key, no tokens, nothing sent, every switch on. */
    fun reset() = synchronized(this) {
        keyPair = newKeyPair()
        authTokens.clear()
        sent.clear()
        installed = true
        approvesAuthorization = true
        approvesSigning = true
    }

    /** Reauthorizes a token it issued to the app at [identityUri], or asks the user and issues a new one to it. */
    internal fun authorize(identityUri: String?, authToken: String?): String = synchronized(this) {
        if (authToken != null) {
            if (!authTokens.containsKey(authToken) || authTokens[authToken] != identityUri) {
                throw JsonRpc20RemoteException(ERROR_AUTHORIZATION_FAILED, "Unknown or revoked auth token")
            }
            return authToken
        }
        if (!approvesAuthorization) {
            throw JsonRpc20RemoteException(ERROR_AUTHORIZATION_FAILED, "The user declined authorization")
        }
        UUID.randomUUID().toString().also { authTokens[it] = identityUri }
    }

    internal fun deauthorize(authToken: String) = synchronized(this) {
        authTokens -= authToken
    }

    /** The wallet holds a single account, so it can sign only for that one. */
    internal fun checkAddresses(addresses: List<ByteArray>) {
        val own = publicKey
        if (addresses.any { !it.contentEquals(own) }) {
            throw JsonRpc20RemoteException(ERROR_INVALID_PAYLOADS, "Not an account of this wallet")
        }
    }

    /** The message followed by its signature. */
    internal fun signMessage(message: ByteArray): ByteArray = message + sign(message)

    /**
     * Signs a wire-format transaction: a compact-u16 signature count, the signature slots, then
     * the message (an optional version byte, the three header bytes, a compact-u16 key count and
     * the keys). The signature over the message goes in the slot of the wallet's key among the
     * required signers.
     */
    internal fun signTransaction(transaction: ByteArray): ByteArray {
        try {
            val (slots, slotsAt) = compactU16(transaction, 0)
            val messageAt = slotsAt + slots * SIGNATURE_BYTES
            var at = messageAt
            // A set top bit marks a versioned message's prefix byte.
            if (transaction[at].toInt() and 0x80 != 0) at++
            val requiredSigners = transaction[at].toInt() and 0xff
            val (keys, keysAt) = compactU16(transaction, at + 3)
            val own = publicKey
            val index = (0 until minOf(keys, requiredSigners, slots)).firstOrNull { i ->
                val start = keysAt + i * KEY_BYTES
                transaction.copyOfRange(start, start + KEY_BYTES).contentEquals(own)
            } ?: throw JsonRpc20RemoteException(ERROR_INVALID_PAYLOADS, "The wallet's account is not a signer")
            val message = transaction.copyOfRange(messageAt, transaction.size)
            return transaction.copyOf().also { sign(message).copyInto(it, slotsAt + index * SIGNATURE_BYTES) }
        } catch (_: IndexOutOfBoundsException) {
            throw JsonRpc20RemoteException(ERROR_INVALID_PAYLOADS, "Malformed transaction")
        }
    }

    /** Records a signed transaction as submitted and returns its first signature. */
    internal fun send(signed: ByteArray): ByteArray {
        synchronized(this) { sent += signed }
        val (_, slotsAt) = compactU16(signed, 0)
        return signed.copyOfRange(slotsAt, slotsAt + SIGNATURE_BYTES)
    }

    private fun sign(message: ByteArray): ByteArray =
        Ed25519Signer().run {
            init(true, keyPair.private)
            update(message, 0, message.size)
            generateSignature()
        }

    /** Reads a compact-u16 (7 bits a byte, low first) at [at]; returns it and where it ends. */
    private fun compactU16(bytes: ByteArray, at: Int): Pair<Int, Int> {
        var value = 0
        var i = 0
        while (true) {
            val b = bytes[at + i].toInt() and 0xff
            value = value or ((b and 0x7f) shl (7 * i))
            i++
            if (b and 0x80 == 0 || i == 3) return value to at + i
        }
    }

    private fun newKeyPair(): AsymmetricCipherKeyPair =
        Ed25519KeyPairGenerator().run {
            init(Ed25519KeyGenerationParameters(SecureRandom()))
            generateKeyPair()
        }
}
