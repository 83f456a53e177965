/*
 * Checks Ed25519 signatures with stricter input rules than the plain signature check. verify first
 * calls acceptable, which works on raw bytes alone. It rejects wrong lengths, key or R bytes equal
 * to a listed small-order encoding, y values at or above the field modulus, and an S half at or
 * above the group order. Only input that passes these checks reaches BouncyCastle's Ed25519Signer.
 * The constant tables are built once with the object.
 */
package xyz.elmetor.wik

import java.math.BigInteger
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Strict Ed25519 verification: besides the signature itself, it requires
 * canonical point and scalar encodings and rejects small-order keys and
 * small-order R values.
 */
object Ed25519Strict {

    private val P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19)) // field modulus
    private val L = BigInteger.ONE.shiftLeft(252)
        .add(BigInteger("27742317777372353535851937790883648493")) // group order

    /** Encodings of the small-order points, non-canonical ones included. */
    private val SMALL_ORDER: List<ByteArray> = listOf(
        // identity
        "0100000000000000000000000000000000000000000000000000000000000000",
        "0000000000000000000000000000000000000000000000000000000000000000",
        "0000000000000000000000000000000000000000000000000000000000000080",
        "ecffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff7f",
        "26e8958fc2b227b045c3f489f2ef98f0d5dfac05d3c63339b13802886d53fc05",
        "26e8958fc2b227b045c3f489f2ef98f0d5dfac05d3c63339b13802886d53fc85",
        "c7176a703d4dd84fba3c0b760d10670f2a2053fa2c39ccc64ec7fd7792ac037a",
        "c7176a703d4dd84fba3c0b760d10670f2a2053fa2c39ccc64ec7fd7792ac03fa",
        // non-canonical encodings with the sign bit set
        "0100000000000000000000000000000000000000000000000000000000000080",
        "ecffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff",
    ).map { hex(it) }

    /**
     * Each pair of hex digits becomes one byte, high digit first; e.g. "7f" gives 0x7f and "ff"
     * gives -1 as a signed Byte.
     */
    fun hex(s: String): ByteArray =
        ByteArray(s.length / 2) {
            ((Character.digit(s[2 * it], 16) shl 4) or Character.digit(s[2 * it + 1], 16)).toByte()
        }

    /**
     * Reads n bytes from off as an unsigned little-endian number by reversing them into the
     * big-endian order BigInteger expects; e.g. bytes 01 02 give 0x0201 = 513.
     */
    private fun le(b: ByteArray, off: Int, n: Int): BigInteger {
        val be = ByteArray(n) { b[off + n - 1 - it] }
        return BigInteger(1, be)
    }

    /**
     * The comparison is an exact byte match, so each variant encoding of a small-order point needs
     * its own entry in the list.
     */
    private fun smallOrder(b: ByteArray, off: Int): Boolean =
        SMALL_ORDER.any { s -> (0 until 32).all { s[it] == b[off + it] } }

    /** Canonical point (y < p, not small order) and canonical scalar (s < L). */
    fun acceptable(pub: ByteArray, sig: ByteArray): Boolean {
        if (pub.size != 32 || sig.size != 64) return false
        if (smallOrder(pub, 0)) return false
        // y coordinate without the sign bit: a canonical encoding has it < p
        if (le(pub, 0, 32).clearBit(255) >= P) return false
        if (smallOrder(sig, 0)) return false // the R half must not be a small-order point either
        // The same canonical-y test applies to R, the first 32 bytes of the signature.
        if (le(sig, 0, 32).clearBit(255) >= P) return false
        // S, the second half, is read whole with no bit cleared, so any value from L upward is
        // refused.
        if (le(sig, 32, 32) >= L) return false
        return true
    }

    fun verify(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean {
        if (!acceptable(pub, sig)) return false
        // Any exception from the signer counts as a failed check.
        return try {
            val s = Ed25519Signer()
            // false puts the signer in verify mode; the key is read from offset 0 of the 32 bytes
            // already checked.
            s.init(false, Ed25519PublicKeyParameters(pub, 0))
            s.update(msg, 0, msg.size)
            s.verifySignature(sig)
        } catch (e: Exception) { false }
    }
}
