/*
 * Derives Ed25519 keys from a seed along a path of hardened indices. master turns the seed into a
 * 32-byte key and a 32-byte chain code, child takes one step from a parent, and derive chains the
 * steps, wiping each parent once its child exists. Every temporary buffer that held key material
 * is zeroed before returning. The caller owns the seed and the returned Node, and wiping them is
 * up to the caller.
 */
package xyz.elmetor.wik

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * SLIP-0010 key derivation for Ed25519: hardened-only HMAC-SHA512
 * chains.
 *
 * The path is always hardened: Ed25519 has no non-hardened derivation,
 * and SLIP-0010 rejects them for this curve.
 */
object Slip10Ed25519 {

    /** m/44'/501'/0'/0', every step hardened. */
    val SOLANA_PATH: IntArray = intArrayOf(44, 501, 0, 0)

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA512")
        mac.init(SecretKeySpec(key, "HmacSHA512"))
        return mac.doFinal(data)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun master(seed: ByteArray): Node {
        // The left 32 bytes become the key and the right 32 the chain code; the full 64-byte
        // output is zeroed once copied.
        val i = hmac("ed25519 seed".toByteArray(Charsets.US_ASCII), seed)
        val node = Node(key = i.copyOfRange(0, 32), chain = i.copyOfRange(32, 64))
        i.fill(0)
        return node
    }

    /** One hardened child step: HMAC(chain, 0x00 ‖ key ‖ ser32(i)). */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun child(parent: Node, index: Int): Node {
        // Setting the top bit makes every index hardened: 44 becomes 0x8000002C, and an index that
        // already has the bit stays unchanged.
        val idx = index or 0x80000000.toInt()
        // 37 bytes: one zero byte, the 32-byte parent key, then the index in big-endian order in
        // the last four.
        val data = ByteArray(1 + 32 + 4)
        data[0] = 0x00
        parent.key.copyInto(data, 1, 0, 32)
        data[33] = (idx ushr 24).toByte()
        data[34] = (idx ushr 16).toByte()
        data[35] = (idx ushr 8).toByte()
        data[36] = idx.toByte()
        val i = hmac(parent.chain, data)
        data.fill(0)
        val node = Node(key = i.copyOfRange(0, 32), chain = i.copyOfRange(32, 64))
        i.fill(0)
        return node
    }

    /** master extension: child at each path step in turn. Intermediate
     * nodes are wiped as soon as the next one exists. */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun derive(seed: ByteArray, path: IntArray): Node {
        // An empty path returns the master node itself.
        var node = master(seed)
        for (index in path) {
            val next = child(node, index)
            node.wipe()
            node = next
        }
        return node
    }

    /**
     * wipe zeroes these same arrays in place, so every holder of key or chain sees zeros
     * afterwards.
     */
    class Node(val key: ByteArray, val chain: ByteArray) {
        fun wipe() {
            key.fill(0)
            chain.fill(0)
        }
    }
}
