/*
 * Holds an Ed25519 account key derived from a BIP-39 phrase. create draws entropy and turns it
 * into words, fromWords validates typed words, and both end in fromCheckedWords. That function
 * turns the words into a seed, derives the leaf key and builds the instance. Intermediate secrets
 * are zeroed once used, and the instance owns the words array and private key until wipe.
 */
package xyz.elmetor.wik

import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * The account signing key, held in memory.
 *
 * It is derived from 16 bytes of fresh randomness through BIP-39 and SLIP-0010
 * along [Slip10Ed25519.SOLANA_PATH]. [wipe] zeroes the key and the words.
 */
class AccountKeys private constructor(
    private val key: ByteArray,
    val publicKey: ByteArray,
    val words: Array<CharArray>,
) {
    /** The base58 account address. */
    val address: String = Base58.encode(publicKey)

    /**
     * Set by wipe; sign checks it and throws IllegalStateException once the keys are wiped.
     */
    private var wiped = false

    /** Sign [message] with the account key (Ed25519 — the curve Solana uses). */
    fun sign(message: ByteArray): ByteArray {
        check(!wiped) { "keys wiped" }
        val signer = Ed25519Signer()
        // A fresh signer per call, initialised for signing with the private key bytes starting at
        // offset 0.
        signer.init(true, Ed25519PrivateKeyParameters(key, 0))
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    fun wipe() {
        key.fill(0)
        Bip39.wipe(words)
        wiped = true
    }

    companion object {
        /** A fresh 12-word account from a CSPRNG; the caller must [wipe]. */
        fun create(list: List<String>, rng: SecureRandom = SecureRandom()): AccountKeys {
            // 16 bytes is 128 bits of entropy; BIP-39 adds a 4-bit checksum for 132 bits, which is
            // 12 words of 11 bits each.
            val entropy = ByteArray(16).also { rng.nextBytes(it) }
            val words = try {
                Bip39.wordsOf(entropy, list)
            } finally {
                entropy.fill(0)
            }
            return fromCheckedWords(words)
        }

        /** An existing account from typed words, or null if they are not a valid phrase. */
        fun fromWords(typed: List<CharArray>, list: List<String>): AccountKeys? {
            val entropy = Bip39.entropyOf(typed, list) ?: return null
            entropy.fill(0) // the checked phrase is what is kept
            // Lowercased copies become the stored words; the caller's typed arrays are not
            // modified or wiped here.
            val checked = Array(typed.size) { i -> CharArray(typed[i].size) { typed[i][it].lowercaseChar() } }
            return fromCheckedWords(checked)
        }

        private fun fromCheckedWords(words: Array<CharArray>): AccountKeys {
            val seed = Bip39.seed(words.toList())
            val leaf = try {
                Slip10Ed25519.derive(seed, Slip10Ed25519.SOLANA_PATH)
            } finally {
                // Zeroed in finally, so the seed is cleared even when derive throws.
                seed.fill(0)
            }
            val seedBytes = leaf.key
            val private = seedBytes.copyOf() // the leaf wipes its own; copy, then
            leaf.wipe()
            val public = Ed25519PrivateKeyParameters(private, 0)
                .generatePublicKey().encoded!!
            // Ownership of private and words passes to the new instance, whose wipe zeroes both.
            return AccountKeys(private, public, words)
        }

        /** The exact text the setup signature covers. */
        fun popText(host: String, username: String, credIdB64u: String, challengeB64u: String): String =
            "Create a Wik account\n" +
                "Server: $host\n" +
                "Username: $username\n" +
                "Passkey: $credIdB64u\n" +
                "Challenge: $challengeB64u\n" +
                "This makes this key the key of the account. It moves nothing."
    }
}
