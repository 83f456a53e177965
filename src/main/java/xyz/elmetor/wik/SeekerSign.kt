/*
 * Checks what a wallet hands back before wik relies on it. signatureOf requires a signed payload
 * to carry the requested message before a trailing 64-byte signature, and returns that signature.
 * claimedWallet requires an account's key to be 32 bytes that Base58-encode to its stated address.
 * Any mismatch throws WalletAnswerInvalid.
 */
package xyz.elmetor.wik

import com.talletec.seekerconnect.SeekerAccount

/**
 * The seam where a Solana wallet's [SeekerAccount] becomes wik's notion of a
 * wallet: its public key and the signatures it hands back are checked here.
 */
object SeekerSign {
    /** An Ed25519 public key and an Ed25519 signature, in bytes. */
    const val PUBLIC_KEY_BYTES = 32
    const val SIGNATURE_BYTES = 64

    /**
     * The signature out of a SignResult's signed payload.
     *
     * The payload is the message we asked to be signed with a 64-byte
     * signature appended; a payload of exactly the signature's size is taken
     * as the signature alone. Any other shape is a wallet we do not trust.
     */
    fun signatureOf(signedPayload: ByteArray, message: ByteArray): ByteArray {
        if (signedPayload.size < SIGNATURE_BYTES) {
            throw WalletAnswerInvalid("signed payload too small for a signature")
        }
        val cut = signedPayload.size - SIGNATURE_BYTES
        // For example, a 100-byte payload gives cut 36, and its first 36 bytes must equal the
        // message. When cut is 0 the message is compared with itself, so that check always passes.
        val echoed = if (cut == 0) message else signedPayload.copyOf(cut)
        if (!echoed.contentEquals(message)) {
            throw WalletAnswerInvalid("the wallet signed another message")
        }
        // Returns a new array holding the last 64 bytes, not the payload array itself.
        return signedPayload.copyOfRange(cut, signedPayload.size)
    }

    /**
     * The wallet address an account claims, once its key is 32 bytes and its
     * address is that key in Base58.
     */
    fun claimedWallet(account: SeekerAccount): String {
        if (account.publicKey.size != PUBLIC_KEY_BYTES) {
            throw WalletAnswerInvalid("wallet account key is not 32 bytes")
        }
        // Both the size and the encoding must hold, so an address that merely looks valid is
        // refused unless it is exactly this key.
        if (Base58.encode(account.publicKey) != account.address) {
            throw WalletAnswerInvalid("wallet account address does not match its key")
        }
        return account.address
    }

    /**
     * Because it extends IllegalStateException, callers catching that type also catch a refused
     * wallet answer.
     */
    class WalletAnswerInvalid(what: String) : IllegalStateException(what)
}
