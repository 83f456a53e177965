/*
 * Stand-in for ML Kit's translate library (kept in stubs/, not the real library): the language
 * pair of a translator.
 */
package com.google.mlkit.nl.translate

/** Source and target language codes of one translator. */
class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {

    class Builder {
        private var source = ""
        private var target = ""

        fun setSourceLanguage(code: String) = apply { source = code }

        fun setTargetLanguage(code: String) = apply { target = code }

        fun build() = TranslatorOptions(source, target)
    }
}
