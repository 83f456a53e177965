/*
 * Stand-in for ML Kit's translate library (kept in stubs/, not the real library): the set of
 * language codes ML Kit translates between.
 */
package com.google.mlkit.nl.translate

import java.util.Locale

object TranslateLanguage {
    /** BCP-47 language codes of the languages ML Kit's translator covers. */
    private val ALL = listOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
        "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
        "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
        "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh",
    )

    /** Every supported language code. */
    fun getAllLanguages(): List<String> = ALL

    /**
     * The code for [tag] when its language part (before any "-" or "_") is in the list, else null.
     * The subtag is cut by hand: Locale would turn "he" into the legacy "iw" on some runtimes.
     */
    fun fromLanguageTag(tag: String): String? =
        tag.substringBefore('-').substringBefore('_').lowercase(Locale.ROOT).takeIf { it in ALL }
}
