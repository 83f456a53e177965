/*
 * Hashes a stream incrementally: call feed for each chunk in order, then finish once for the
 * digest.
 */
package xyz.elmetor.wik

import java.security.MessageDigest

/** Incremental SHA-256 fed chunk by chunk. Wraps the platform digest;
 *  [same] is the constant-time compare. */
class StreamHash {
    private val md = MessageDigest.getInstance("SHA-256")
    fun feed(b: ByteArray, off: Int, len: Int) = md.update(b, off, len)
    /**
     * MessageDigest.digest() also resets md, so the next feed starts a new hash.
     */
    fun finish(): ByteArray = md.digest()
    companion object {
        /** The digest's byte length. */
        const val SIZE = 32
        fun same(a: ByteArray, b: ByteArray) = MessageDigest.isEqual(a, b)
    }
}
