/*
 * Names as the user reads them: a language code shown as the language's own name in the locale
 * the app's text is in, and lists sorted by the names shown rather than by their ids. Sorting
 * follows that locale's collation, so accented names sit with their letters, and equal names
 * keep a stable order by id. askLanguage asks for a language code as typed text and hands back
 * its canonical tag.
 */
package xyz.elmetor.wik

import android.content.Context
import java.text.Collator
import java.util.Locale

/** Shown names of languages and topics, and lists ordered by them. */
object ShownNames {

    /** The most a typed language code may hold: a language with region and script subtags. */
    private const val LANGUAGE_CODE_MAX = 16

    /**
     * The name of language [code] in the app's text locale, capitalised as a label, such as
     * "Deutsch" for "de" in German or "German" in English; a code Java cannot name is shown as
     * it is.
     */
    fun language(code: String): String {
        val shown = WikStrings.textLocale()
        val name = Locale.forLanguageTag(code).getDisplayName(shown)
        if (name.isBlank()) return code
        return name.replaceFirstChar { if (it.isLowerCase()) it.titlecase(shown) else it.toString() }
    }

    /** Language [codes] ordered by their shown names. */
    fun languagesSorted(codes: List<String>): List<String> =
        sortedByShown(codes, { it }, { language(it) })

    /** (id, shown name) pairs ordered by the shown name. */
    fun topicsSorted(topics: List<Pair<String, String>>): List<Pair<String, String>> =
        sortedByShown(topics, { it.first }, { it.second })

    /**
     * [items] ordered by [shown] under the text locale's collation; items whose names compare
     * equal are ordered by [id], so the order never depends on the order they came in.
     */
    fun <T> sortedByShown(items: List<T>, id: (T) -> String, shown: (T) -> String): List<T> {
        val collator = Collator.getInstance(WikStrings.textLocale())
        return items.sortedWith { a, b ->
            collator.compare(shown(a), shown(b)).takeIf { it != 0 } ?: id(a).compareTo(id(b))
        }
    }

    /**
     * Asks for a language code under [title], with [hint] as the example in an empty field and
     * [current] filled in. The typed code is handed to [onPick] as a canonical tag ("pt_br"
     * becomes "pt-BR"); a text that names no language picks nothing.
     */
    fun askLanguage(host: Context, title: String, hint: String, current: String, okLabel: String, onPick: (String) -> Unit) {
        WikDialogs.askText(host, title, hint, current, LANGUAGE_CODE_MAX, okLabel) { typed ->
            val tag = Locale.forLanguageTag(typed.trim().replace('_', '-')).toLanguageTag()
            // "und" is what Locale answers for text that is not a language tag.
            if (tag != "und") onPick(tag)
        }
    }
}
