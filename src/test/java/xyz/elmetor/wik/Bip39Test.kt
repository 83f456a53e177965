/*
 * Checks Bip39 against its 2048-word list: a twelve-word phrase decodes to 16 bytes of entropy,
 * encoding those bytes yields the same words back, and entropyOf returns null for a wrong checksum
 * or an unknown word.
 */
package xyz.elmetor.wik

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Bip39Test {
    private val list = Bip39.wordList(RuntimeEnvironment.getApplication())

    private fun words(phrase: String) = phrase.split(' ').map { it.toCharArray() }

    @Test
    fun acceptsAValidPhraseAndRefusesABadChecksum() {
        assertEquals(2048, list.size)
        // Twelve words of 11 bits give 132 bits: 128 of entropy and 4 of checksum, so the last
        // word carries the checksum.
        val zero = Bip39.entropyOf(words("abandon ".repeat(11) + "about"), list)
        assertArrayEquals(ByteArray(16), zero)
        // Only the checksum bits differ from the valid phrase, yet decoding is refused.
        assertNull(Bip39.entropyOf(words("abandon ".repeat(11) + "abandon"), list))
        assertNull(Bip39.entropyOf(words("abandon ".repeat(11) + "notaword"), list))
    }

    @Test
    fun wordsOfEntropyRoundTrip() {
        val entropy = ByteArray(16) { 0x7f }
        val phrase = Bip39.wordsOf(entropy, list)
        assertEquals("legal winner thank year wave sausage worth useful legal winner thank yellow",
            phrase.joinToString(" ") { String(it) })
        assertArrayEquals(entropy, Bip39.entropyOf(phrase.toList(), list))
    }
}
