/*
 * Stand-in for ML Kit's translate library (kept in stubs/, not the real library): hands out
 * translators.
 */
package com.google.mlkit.nl.translate

object Translation {
    /** A translator for the language pair in [options]. */
    fun getClient(options: TranslatorOptions) = Translator(options)
}
