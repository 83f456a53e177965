/*
 * Converts bytes to and from Base58 text. encode repeatedly divides a private copy of the input by
 * 58 with divmod, collecting remainders least-significant first and reversing at the end; decode
 * instead builds one BigInteger and exports its bytes. Leading zero bytes and leading '1'
 * characters are counted separately on each side, since they carry no numeric value.
 */
package xyz.elmetor.wik

import java.math.BigInteger

/**
 * Minimal Base58 (Bitcoin alphabet) encoder/decoder.
 *
 * `encode` is Big-Endian Base58 with leading-zero → leading-'1' handling. `decode`
 * is the BigInteger-based inverse.
 */
object Base58 {
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    /** Encodes [input] as a Base58 string. Leading zero bytes become leading `'1'`s. */
    fun encode(input: ByteArray): String {
        if (input.isEmpty()) return ""
        var zeros = 0
        while (zeros < input.size && input[zeros].toInt() == 0) zeros++

        // Copy so we don't mutate the caller's buffer.
        val buf = input.copyOf()
        val sb = StringBuilder(input.size * 2)
        var startAt = zeros
        while (startAt < buf.size) {
            // Example: [0x01, 0x00] is 256; one pass leaves [0x00, 0x04] and returns 24, the next
            // returns 4, giving digits 4 then 24.
            val quotientStart = divmod(buf, startAt, 58)
            // Only the front byte is checked, so the loop stops once every byte has been skipped.
            if (buf[startAt].toInt() == 0) startAt++
            sb.append(ALPHABET[quotientStart])
        }
        // Each leading zero byte maps to a leading '1'.
        repeat(zeros) { sb.append('1') }
        return sb.reverse().toString()
    }

    /**
     * Divides [buf] in place (big-endian base-256) by [divisor], returning the
     * remainder. Used by [encode].
     */
    private fun divmod(buf: ByteArray, start: Int, divisor: Int): Int {
        var remainder = 0
        for (i in start until buf.size) {
            val digit = buf[i].toInt() and 0xFF
            val temp = remainder * 256 + digit
            buf[i] = (temp / divisor).toByte()
            remainder = temp % divisor
        }
        return remainder
    }

    /** Decodes a Base58 [input] string into bytes. Each leading `'1'` becomes a leading zero byte. */
    fun decode(input: String): ByteArray {
        if (input.isEmpty()) return ByteArray(0)

        // Count leading zeros (represented by leading '1' characters).
        var leadingZeros = 0
        while (leadingZeros < input.length && input[leadingZeros] == '1') leadingZeros++

        var value = BigInteger.ZERO
        val radix = BigInteger.valueOf(58)
        for (c in input) {
            val idx = ALPHABET.indexOf(c)
            // Any character outside the alphabet, including whitespace, throws
            // IllegalArgumentException.
            require(idx >= 0) { "Invalid Base58 character: '$c'" }
            value = value.multiply(radix).add(BigInteger.valueOf(idx.toLong()))
        }

        // Strip BigInteger's leading zero bytes (its sign byte, or the whole array for zero);
        // the leading zeros from the '1' prefix are added back below.
        val raw = value.toByteArray()
        var firstNonZero = 0
        while (firstNonZero < raw.size && raw[firstNonZero].toInt() == 0) firstNonZero++
        val magnitude = raw.copyOfRange(firstNonZero, raw.size)

        // Example: "11" gives leadingZeros 2 and value zero, so magnitude is empty and the result
        // is two zero bytes.
        val result = ByteArray(leadingZeros + magnitude.size)
        // Leading zeros are already the zeroed prefix of `result`.
        System.arraycopy(magnitude, 0, result, leadingZeros, magnitude.size)
        return result
    }
}
