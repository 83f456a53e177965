/*
 * Stand-in for ML Kit's language-identification model (kept in stubs/, not a real model). The real
 * language-id library (play-services-mlkit-language-id) runs its model in Google Play services,
 * which can't be had here, so it fails every identification. This plain one plugs into that real
 * library as a model of higher priority (AndroidManifest.xml lists its registrar beside the
 * library's own) and names a language by the script of the text's first letter: Latin counts as
 * English, Cyrillic as Russian and so on; anything else is undetermined ("und").
 */
package com.google.mlkit.nl.languageid.plain

import android.content.Context
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.mlkit.nl.languageid.IdentifiedLanguage
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions
import com.google.mlkit.nl.languageid.internal.LanguageIdentifierCreatorDelegate
import com.google.mlkit.nl.languageid.internal.LanguageIdentifierDelegate
import java.lang.Character.UnicodeScript

/** Registers [PlainCreator] among the language-id library's model creators. */
class PlainLanguageIdRegistrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> =
        listOf(Component.intoSet(PlainCreator, LanguageIdentifierCreatorDelegate::class.java))
}

/** Outranks Play services' model (priority 0), so the library picks this one. */
private object PlainCreator : LanguageIdentifierCreatorDelegate {
    override fun getPriority() = 1

    override fun create(ctx: Context, options: LanguageIdentificationOptions): LanguageIdentifierDelegate = PlainIdentifier
}

/** Names the language of a text by its first letter's script. */
private object PlainIdentifier : LanguageIdentifierDelegate {
    private val BY_SCRIPT = mapOf(
        UnicodeScript.LATIN to "en", UnicodeScript.CYRILLIC to "ru", UnicodeScript.GREEK to "el",
        UnicodeScript.ARABIC to "ar", UnicodeScript.HEBREW to "he", UnicodeScript.HAN to "zh",
        UnicodeScript.HIRAGANA to "ja", UnicodeScript.KATAKANA to "ja", UnicodeScript.HANGUL to "ko",
        UnicodeScript.THAI to "th", UnicodeScript.DEVANAGARI to "hi", UnicodeScript.GEORGIAN to "ka",
    )

    override fun init() {}

    override fun release() {}

    override fun identifyPossibleLanguages(text: String, threshold: Float): List<IdentifiedLanguage> {
        val letter = text.codePoints().filter { Character.isLetter(it) }.findFirst()
        val tag = if (letter.isPresent) BY_SCRIPT[UnicodeScript.of(letter.asInt)] else null
        return listOf(IdentifiedLanguage(tag ?: "und", 1f))
    }
}
