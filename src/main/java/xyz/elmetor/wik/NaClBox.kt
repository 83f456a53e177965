/*
 * Implements public-key authenticated encryption. A Box turns an X25519 exchange, passed through
 * HSalsa20, into one 32-byte key. Each box or open call then starts a fresh XSalsa20 stream from
 * that key and a 24-byte nonce. The first 32 keystream bytes become a one-time Poly1305 key, and
 * the bytes after them encrypt the message, giving tag(16) followed by ciphertext. open recomputes
 * the tag and decrypts only after it matches. keyPair supplies the raw 32-byte keys the Box
 * constructor reads, and a Box keeps no per-message state.
 */
package xyz.elmetor.wik

import java.security.SecureRandom

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.engines.XSalsa20Engine
import org.bouncycastle.crypto.macs.Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * crypto_box (X25519 + XSalsa20-Poly1305) built on Bouncy Castle's
 * X25519, XSalsa20 and Poly1305 primitives.
 */
object NaClBox {

    data class KeyPair(val publicKey: ByteArray, val secretKey: ByteArray)

    /**
     * Both keys are read as 32 raw bytes from offset 0. Key derivation runs during construction
     * outside any try, so an exception there propagates from the constructor, unlike box and open,
     * which return null.
     */
    class Box(theirPublicKey: ByteArray, mySecretKey: ByteArray) {

        // X25519 shared secret run through HSalsa20 with a zero input block.
        private val sharedKey: ByteArray = run {
            val h = ByteArray(32)
            val agreement = X25519Agreement()
            agreement.init(X25519PrivateKeyParameters(mySecretKey, 0))
            val dh = ByteArray(32)
            agreement.calculateAgreement(X25519PublicKeyParameters(theirPublicKey, 0), dh, 0)
            // h receives the HSalsa20 output, and dh itself is never used as the XSalsa20 key.
            hSalsa20(h, ByteArray(16), dh)
            h
        }

        /** nonce must be 24 bytes. */
        fun box(message: ByteArray?, nonce: ByteArray?): ByteArray? {
            // A missing argument or a nonce that is not exactly 24 bytes yields null instead of
            // throwing. An empty message is allowed and produces a 16-byte result holding only the
            // tag.
            if (message == null || nonce == null || nonce.size != 24) return null
            return try {
                val xs = makeStream(nonce)

                val poly1305Key = ByteArray(32)
                // Encrypting 32 zero bytes returns the raw keystream, so these first 32 bytes
                // serve as the Poly1305 key and are never applied to the message.
                xs.processBytes(ByteArray(32), 0, 32, poly1305Key, 0)

                val ciphertext = ByteArray(message.size)
                // The keystream continues right after the 32-byte Poly1305 key block.
                xs.processBytes(message, 0, message.size, ciphertext, 0)

                // The tag covers only the ciphertext, not the nonce or the plaintext.
                val tag = poly1305(poly1305Key, ciphertext)

                // Output is 16 bytes longer than the message: a 5-byte message gives 21 bytes,
                // with the tag at 0..15 and the ciphertext at 16..20.
                val out = ByteArray(16 + ciphertext.size)
                System.arraycopy(tag, 0, out, 0, 16)
                System.arraycopy(ciphertext, 0, out, 16, ciphertext.size)
                out
            } catch (e: Exception) {
                null
            }
        }

        /** nonce must be 24 bytes; boxed = tag(16) || ciphertext. */
        fun open(ciphertext: ByteArray?, nonce: ByteArray?): ByteArray? {
            // Input shorter than the 16-byte tag cannot hold a box, so it returns null. Exactly 16
            // bytes opens to an empty plaintext if the tag matches.
            if (ciphertext == null || nonce == null || ciphertext.size < 16 || nonce.size != 24) return null
            return try {
                val tag = ciphertext.copyOfRange(0, 16)
                val body = ciphertext.copyOfRange(16, ciphertext.size)

                // A new stream for the same nonce restarts at keystream position 0. The 32-byte
                // skip below must match box so that the body is XORed with the same bytes it was
                // encrypted with.
                val xs = makeStream(nonce)
                val poly1305Key = ByteArray(32)
                xs.processBytes(ByteArray(32), 0, 32, poly1305Key, 0)

                val expected = poly1305(poly1305Key, body)
                // Verification happens before any decryption, so a corrupted box never yields
                // plaintext. A mismatch returns null, the same as malformed input.
                if (!constantTimeEqual(tag, expected)) return null

                val plaintext = ByteArray(body.size)
                xs.processBytes(body, 0, body.size, plaintext, 0)
                plaintext
            } catch (e: Exception) {
                null
            }
        }

        private fun makeStream(nonce: ByteArray): XSalsa20Engine {
            val engine = XSalsa20Engine()
            // A new engine per call keeps box and open independent. The encrypt flag changes
            // nothing for this XOR stream, which is why open decrypts through the same helper.
            engine.init(true, ParametersWithIV(KeyParameter(sharedKey), nonce))
            return engine
        }

        private fun poly1305(key32: ByteArray, message: ByteArray): ByteArray {
            val mac = Poly1305()
            mac.init(KeyParameter(key32))
            mac.update(message, 0, message.size)
            val tag = ByteArray(16)
            mac.doFinal(tag, 0)
            return tag
        }

        /**
         * Byte differences are ORed into diff with no early exit, so every byte is visited
         * wherever the first difference lies; diff stays zero only when all bytes match.
         */
        private fun constantTimeEqual(a: ByteArray, b: ByteArray): Boolean {
            if (a.size != b.size) return false
            var diff = 0
            for (i in a.indices) {
                diff = diff or ((a[i].toInt() xor b[i].toInt()) and 0xff)
            }
            return diff == 0
        }

        // HSalsa20: 20 Salsa20 rounds (10 double rounds) over sigma, key and the 16-byte input.
        private fun hSalsa20(out: ByteArray, input: ByteArray, key: ByteArray) {
            val sigma = SIGMA
            // The 4x4 state places sigma words on the diagonal (0, 5, 10, 15), the key in words
            // 1-4 and 11-14, and the 16-byte input in words 6-9.
            var x0 = loadIntLe(sigma, 0);  var x1 = loadIntLe(key, 0);  var x2 = loadIntLe(key, 4);  var x3 = loadIntLe(key, 8)
            var x4 = loadIntLe(key, 12);   var x5 = loadIntLe(sigma, 4);  var x6 = loadIntLe(input, 0); var x7 = loadIntLe(input, 4)
            var x8 = loadIntLe(input, 8);  var x9 = loadIntLe(input, 12);  var x10 = loadIntLe(sigma, 8); var x11 = loadIntLe(key, 16)
            var x12 = loadIntLe(key, 20);  var x13 = loadIntLe(key, 24);   var x14 = loadIntLe(key, 28);  var x15 = loadIntLe(sigma, 12)

            var i = 0
            // The first block mixes columns and the second mixes rows; i counts single rounds,
            // hence the step of 2.
            while (i < 20) {
                var u: Int
                u = x0 + x12; x4 = x4 xor rotl(u, 7);  u = x4 + x0; x8 = x8 xor rotl(u, 9)
                u = x8 + x4; x12 = x12 xor rotl(u, 13); u = x12 + x8; x0 = x0 xor rotl(u, 18)
                u = x5 + x1; x9 = x9 xor rotl(u, 7);   u = x9 + x5; x13 = x13 xor rotl(u, 9)
                u = x13 + x9; x1 = x1 xor rotl(u, 13); u = x1 + x13; x5 = x5 xor rotl(u, 18)
                u = x10 + x6; x14 = x14 xor rotl(u, 7); u = x14 + x10; x2 = x2 xor rotl(u, 9)
                u = x2 + x14; x6 = x6 xor rotl(u, 13); u = x6 + x2; x10 = x10 xor rotl(u, 18)
                u = x15 + x11; x3 = x3 xor rotl(u, 7);  u = x3 + x15; x7 = x7 xor rotl(u, 9)
                u = x7 + x3; x11 = x11 xor rotl(u, 13); u = x11 + x7; x15 = x15 xor rotl(u, 18)

                u = x0 + x3; x1 = x1 xor rotl(u, 7);   u = x1 + x0; x2 = x2 xor rotl(u, 9)
                u = x2 + x1; x3 = x3 xor rotl(u, 13);  u = x3 + x2; x0 = x0 xor rotl(u, 18)
                u = x5 + x4; x6 = x6 xor rotl(u, 7);   u = x6 + x5; x7 = x7 xor rotl(u, 9)
                u = x7 + x6; x4 = x4 xor rotl(u, 13);  u = x4 + x7; x5 = x5 xor rotl(u, 18)
                u = x10 + x9; x11 = x11 xor rotl(u, 7); u = x11 + x10; x8 = x8 xor rotl(u, 9)
                u = x8 + x11; x9 = x9 xor rotl(u, 13); u = x9 + x8; x10 = x10 xor rotl(u, 18)
                u = x15 + x14; x12 = x12 xor rotl(u, 7); u = x12 + x15; x13 = x13 xor rotl(u, 9)
                u = x13 + x12; x14 = x14 xor rotl(u, 13); u = x14 + x13; x15 = x15 xor rotl(u, 18)
                i += 2
            }

            // HSalsa20 output: words 0, 5, 10, 15, 6, 7, 8, 9, no final feed-forward add.
            storeIntLe(out, 0, x0);  storeIntLe(out, 4, x5);  storeIntLe(out, 8, x10); storeIntLe(out, 12, x15)
            storeIntLe(out, 16, x6); storeIntLe(out, 20, x7); storeIntLe(out, 24, x8); storeIntLe(out, 28, x9)
        }

        /**
         * n is only ever 7, 9, 13 or 18 here, so both shift amounts stay within 1..31.
         */
        private fun rotl(x: Int, n: Int) = (x shl n) or (x ushr (32 - n))

        /**
         * Masking each byte with 0xff stops sign extension. For example, bytes 01 00 00 80 load as
         * 0x80000001.
         */
        private fun loadIntLe(b: ByteArray, o: Int) =
            (b[o].toInt() and 0xff) or
                ((b[o + 1].toInt() and 0xff) shl 8) or
                ((b[o + 2].toInt() and 0xff) shl 16) or
                ((b[o + 3].toInt() and 0xff) shl 24)

        /**
         * Inverse of loadIntLe: the low byte is written first, and toByte keeps only the lowest 8
         * bits of each shifted value.
         */
        private fun storeIntLe(b: ByteArray, o: Int, v: Int) {
            b[o] = v.toByte()
            b[o + 1] = (v ushr 8).toByte()
            b[o + 2] = (v ushr 16).toByte()
            b[o + 3] = (v ushr 24).toByte()
        }

        companion object {
            // "expand 32-byte k" — the Salsa20 sigma constant.
            val SIGMA = byteArrayOf(101, 120, 112, 97, 110, 100, 32, 51, 50, 45, 98, 121, 116, 101, 32, 107)
        }
    }

    fun keyPair(): KeyPair {
        // The secret key comes from SecureRandom and the public key is derived from it; both
        // encodings are 32 bytes, matching what Box reads.
        val prv = X25519PrivateKeyParameters(SecureRandom())
        val pub = prv.generatePublicKey().encoded
        val sec = prv.encoded
        return KeyPair(pub, sec)
    }
}
