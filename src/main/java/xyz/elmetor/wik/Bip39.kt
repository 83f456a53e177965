/*
 * Converts between 16 bytes of entropy and a 12-word English mnemonic, and derives a 64-byte seed
 * from those words. A caller first loads the pinned wordlist through wordList, then passes that
 * list to wordsOf or entropyOf. entropyOf rebuilds 132 bits from the 11-bit index of each word,
 * found by binary search, and returns null when the 4 checksum bits differ from the top nibble of
 * SHA-256 of the entropy. seed joins the words into one lowercase phrase and runs PBKDF2 through
 * seedBc, while seedPlatform takes an already joined phrase. Temporary bit, hash and byte buffers
 * are zeroed before each method returns.
 */
package xyz.elmetor.wik

import android.content.Context
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter

/**
 * BIP-39, English only.
 *
 * 12 words <-> 16 bytes entropy + 4 checksum bits; the seed derives
 * from PBKDF2-HMAC-SHA512(phrase, "mnemonic"+passphrase, 2048). The
 * wordlist is a bundled raw resource, integrity-pinned by [WORDLIST_SHA256];
 * words stay as [CharArray] so nothing string-typed lingers to be interned.
 */
object Bip39 {

    /**
     * 128 bits plus 4 checksum bits make 132 bits, which split into 12 groups of 11 bits, each an
     * index into the 2048-word list.
     */
    const val ENTROPY_BYTES = 16 // 128 bits -> 12 words.
    const val WORDS = 12
    const val SEED_BYTES = 64
    const val ROUNDS = 2048 // fixed by BIP-39.
    /** SHA-256 of the bundled wordlist file. Must match [wordList]. */
    const val WORDLIST_SHA256 = "2f5eed53a4727b4bf8880d8f3f199efc90e58503646d9ff8eff3a2ed3b24dbda"

    /** Parse + verify the bundled BIP-39 English wordlist bytes (pinned). */
    fun wordList(bytes: ByteArray): List<String> {
        val h = MessageDigest.getInstance("SHA-256").digest(bytes)
        // The digest is hex-encoded as two lowercase digits per byte and compared before any
        // parsing, so a changed resource throws IllegalArgumentException.
        require(h.joinToString("") { "%02x".format(it) } == WORDLIST_SHA256) { "bip39 list sha mismatch" }
        // Empty entries are dropped, so a trailing newline does not add a word.
        val words = String(bytes, Charsets.US_ASCII).split('\n').filter { it.isNotEmpty() }
        // 2048 is 2^11, so every possible 11-bit index maps to a word.
        require(words.size == 2048) { "bip39 list size" }
        return words
    }

    fun wordList(ctx: Context): List<String> {
        // use closes the resource stream even if reading throws.
        val bytes = ctx.resources.openRawResource(R.raw.bip39_english).use { it.readBytes() }
        return wordList(bytes)
    }

    /** 16 bytes entropy -> 12 words (BIP-39: 128 bits + 4-bit checksum). */
    @Throws(NoSuchAlgorithmException::class)
    fun wordsOf(entropy: ByteArray, list: List<String>): Array<CharArray> {
        require(entropy.size == ENTROPY_BYTES) { "entropy size" }
        val sha = MessageDigest.getInstance("SHA-256").digest(entropy)
        val bits = BooleanArray(132) // 128 entropy + 4 checksum, MSB-first.
        for (i in 0 until 128) {
            // Bit i comes from byte i/8, most significant bit first; for example, i = 9 reads the
            // 0x40 bit of entropy[1].
            bits[i] = ((entropy[i / 8].toInt() shr (7 - (i % 8))) and 1) == 1
        }
        for (i in 0 until 4) {
            // The checksum bits are the top 4 bits of the first hash byte.
            bits[128 + i] = ((sha[0].toInt() shr (7 - i)) and 1) == 1
        }
        return Array(WORDS) { w ->
            var idx = 0
            // Word w reads bits w*11 through w*11+10 as a big-endian index, so the last word uses
            // bits 121 to 131: 7 entropy bits followed by the 4 checksum bits.
            for (b in 0 until 11) idx = (idx shl 1) or (if (bits[w * 11 + b]) 1 else 0)
            list[idx].toCharArray()
        }.also {
            // also runs after the array is built, so only the returned CharArrays survive, and the
            // caller must clear them, for example through wipe.
            bits.fill(false)
            sha.fill(0)
        }
    }

    /**
     * 12 words -> 16 bytes entropy, verifying the checksum (null = invalid).
     * Caller owns wiping the returned entropy.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun entropyOf(words: List<CharArray>, list: List<String>): ByteArray? {
        // A wrong word count yields null rather than an exception.
        if (words.size != WORDS) return null
        val bits = BooleanArray(132)
        words.forEachIndexed { w, word ->
            val idx = indexOf(word, list)
            if (idx < 0) {
                bits.fill(false)
                // This is a non-local return from entropyOf out of the forEachIndexed lambda,
                // taken after clearing the partial bits.
                return null
            }
            // This is the inverse of the packing in wordsOf: index bit 10 goes first.
            for (b in 0 until 11) bits[w * 11 + b] = ((idx shr (10 - b)) and 1) == 1
        }
        val entropy = ByteArray(ENTROPY_BYTES)
        for (i in 0 until 128) if (bits[i]) entropy[i / 8] = (entropy[i / 8].toInt() or (1 shl (7 - (i % 8)))).toByte()
        val sha = MessageDigest.getInstance("SHA-256").digest(entropy)
        var ok = true
        // All 4 bits are checked without exiting early, and any mismatch clears ok.
        for (i in 0 until 4) if (((((sha[0].toInt() shr (7 - i)) and 1) == 1) != bits[128 + i])) ok = false
        bits.fill(false)
        sha.fill(0)
        return if (ok) entropy else {
            // On checksum failure the rebuilt entropy is zeroed, so a buffer is returned only on
            // success.
            entropy.fill(0)
            null
        }
    }

    /** Binary search of the sorted wordlist, case-insensitive on [w]. */
    private fun indexOf(w: CharArray, list: List<String>): Int {
        var lo = 0;
        var hi = list.size - 1
        while (lo <= hi) {
            // ushr keeps the midpoint correct even if lo + hi overflows to a negative Int.
            val mid = (lo + hi) ushr 1
            // The search needs the list in the same order that compare uses.
            val c = compare(w, list[mid])
            when {
                c == 0 -> return mid
                c < 0 -> hi = mid - 1
                else -> lo = mid + 1
            }
        }
        return -1
    }

    /**
     * Only the characters of w are lowercased, and list entries are compared as stored. When one
     * word is a prefix of the other, the length difference orders the shorter one first; for
     * example, "act" against "action" gives 3 - 6 = -3.
     */
    private fun compare(w: CharArray, s: String): Int {
        for (i in 0 until minOf(w.size, s.length)) {
            val ci = w[i].lowercaseChar()
            val cs = s[i]
            if (ci != cs) return ci.compareTo(cs)
        }
        return w.size - s.length
    }

    /**
     * Words -> one space-joined lowercase phrase CharArray (caller wipes).
     * The BIP-39 passphrase is passed separately into [seed].
     */
    fun phraseChars(words: List<CharArray>): CharArray {
        // For example, 12 words of 4 chars give 48 plus 11 spaces, or 59. coerceAtLeast makes an
        // empty list give 0 instead of -1.
        val len = words.sumOf { it.size } + (words.size - 1).coerceAtLeast(0)
        val out = CharArray(len)
        var p = 0
        words.forEachIndexed { i, w ->
            if (i > 0) out[p++] = ' '
            // Any char at or above 128 throws.
            w.forEach { c -> require(c < 128.toChar()) { "non-ascii word" }; out[p++] = c.lowercaseChar() }
        }
        return out
    }

    private fun asciiBytes(c: CharArray): ByteArray = ByteArray(c.size) {
        require(c[it] < 128.toChar()) { "non-ascii" }
        // An ASCII char becomes one byte equal to its code, which is the same byte UTF-8 would
        // produce.
        c[it].code.toByte()
    }

    /**
     * BIP-39 seed: PBKDF2-HMAC-SHA512(phrase, "mnemonic"+passphrase,
     * 2048, 64) via the BouncyCastle engine [seedBc]. The joined phrase
     * lives in a CharArray and is cleared afterwards.
     */
    fun seed(words: List<CharArray>, passphrase: CharArray = CharArray(0)): ByteArray {
        val phrase = phraseChars(words)
        return try {
            seedBc(phrase, passphrase)
        } finally {
            // The joined phrase is owned here and is cleared in finally, even when derivation
            // throws.
            phrase.fill('\u0000')
        }
    }

    /** Same derivation through the platform `javax.crypto` provider. */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun seedPlatform(phrase: CharArray, passphrase: CharArray): ByteArray {
        val salt = saltOf(passphrase)
        // The key length is given in bits: 64 * 8 = 512.
        val spec = PBEKeySpec(phrase, salt, ROUNDS, SEED_BYTES * 8)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
            salt.fill(0)
        }
    }

    /** BouncyCastle engine — no platform crypto. */
    fun seedBc(phrase: CharArray, passphrase: CharArray): ByteArray {
        val pw = asciiBytes(phrase)
        val salt = saltOf(passphrase)
        try {
            // PKCS5S2 with a SHA-512 digest is PBKDF2-HMAC-SHA512.
            val gen = PKCS5S2ParametersGenerator(SHA512Digest())
            gen.init(pw, salt, ROUNDS)
            // 512 bits give the 64-byte seed.
            return (gen.generateDerivedParameters(SEED_BYTES * 8) as KeyParameter).key
        } finally {
            pw.fill(0)
            salt.fill(0)
        }
    }

    /**
     * The salt is the ASCII bytes of "mnemonic" followed by the passphrase bytes, and a non-ASCII
     * passphrase throws.
     */
    private fun saltOf(passphrase: CharArray): ByteArray =
        "mnemonic".toByteArray(Charsets.US_ASCII) + asciiBytes(passphrase)

    /** Null-safe wipe of a word array. */
    fun wipe(words: Array<CharArray>?) {
        words?.forEach { it.fill('\u0000') }
    }
}
