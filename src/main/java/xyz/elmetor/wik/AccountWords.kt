package xyz.elmetor.wik

import java.util.Base64

/**
 * Helpers for the account screen: splitting and decoding the recovery words, and reading a
 * bearer's own claims.
 */
object AccountWords {

    /** Result of [gateOf]: nothing, a warning, or the words. */
    enum class Gate { NONE, WARN, WORDS }

    /**
     * Two or more devices need nothing; a session with an empty `via` that was not recovered
     * this run gets the words; everything else gets a warning.
     */
    fun gateOf(count: Int?, via: String, recoveredThisRun: Boolean): Gate = when {
        count != null && count >= 2 -> Gate.NONE
        via == "" && !recoveredThisRun -> Gate.WORDS
        else -> Gate.WARN
    }

    /** Splits [buf] into words at whitespace, copying each word into its own array. */
    fun splitWords(buf: CharArray): List<CharArray> {
        val out = mutableListOf<CharArray>()
        var i = 0
        while (i < buf.size) {
            while (i < buf.size && buf[i].isWhitespace()) i++
            val start = i
            while (i < buf.size && !buf[i].isWhitespace()) i++
            if (i > start) out.add(buf.copyOfRange(start, i))
        }
        return out
    }

    /**
     * Decodes the phrase in [buf] against [list] into an account address, or null if it does
     * not decode. [buf], every word copied from it and the derived keys are wiped on the way out.
     */
    fun addressOf(buf: CharArray, list: List<String>): String? {
        val words = splitWords(buf)
        buf.fill('\u0000')
        val keys = try {
            AccountKeys.fromWords(words, list)
        } catch (_: Exception) {
            null
        } finally {
            words.forEach { it.fill('\u0000') }
        }
        return try {
            keys?.address
        } finally {
            keys?.wipe()
        }
    }

    /**
     * Reads claim [name] from the bearer's payload without verifying its signature. Malformed
     * input gives an empty string rather than an error.
     */
    fun claimOf(token: String, name: String): String {
        val payload = token.split('.').getOrNull(1) ?: return ""
        return try {
            val json = String(Base64.getUrlDecoder().decode(payload.trimEnd('=')), Charsets.UTF_8)
            (MiniJson.parse(json) as? Map<String, Any?>)?.get(name) as? String ?: ""
        } catch (_: IllegalArgumentException) {
            ""
        } catch (_: Exception) {
            ""
        }
    }

    /** Whether [address] is the wallet or the signing address the bearer names. */
    fun matches(address: String?, token: String): Boolean {
        if (address.isNullOrBlank()) return false
        return address == claimOf(token, "wallet") ||
            address == claimOf(token, "signed_with")
    }
}
