/*
 * Routes every localisable read through one gate: compiled ids go through text or quantity, and
 * served JSON fields go through field into server. Each path fetches the active pack from
 * ConfigSets.l10nPack and uses it only when its tag equals WikStrings.tag, so a pack for another
 * locale is ignored. A phrase that fails to format is reported back to the pack, which marks it
 * NONE so later reads take the English path.
 */
package xyz.elmetor.wik

import java.util.IllegalFormatException
import org.json.JSONObject

/**
 * The single reading point for localisable text: compiled display strings, server `*_key`
 * fields and plural forms. Each read goes to the active [L10nPack] when its tag matches the
 * current locale, and otherwise returns null (compiled ids) or the served text (server fields).
 */
object L10n {
    // Suffix of the sibling field that carries a served text's translation key.
    const val KEY_SUFFIX = "_key"

    /**
     * A key must start with a lowercase letter and have 1 to 128 lowercase letters, digits or
     * underscores; "title_2" passes, while "Title" does not.
     */
    private val SERVER_KEY_RE = Regex("^[a-z][a-z0-9_]{0,127}\$")

    /**
     * The pack's text for a compiled id, or null when there is no pack, the tag does not match,
     * or the pack has no usable text. Callers fall back to plain getString(id).
     */
    fun text(id: Int): String? =
        ConfigSets.l10nPack()?.takeIf { it.tag == WikStrings.tag() }?.text(id)

    /**
     * The pack's form for [n], formatted with [n] first and then [args]. If the form does not
     * format, it is refused and the English form is formatted the same way. Returns null when
     * there is no pack or its tag does not match.
     */
    fun quantity(id: Int, n: Int, args: Array<out Any?>): String? {
        // Both early returns skip the English fallback below, so the caller uses its own plain
        // resource lookup.
        val pack = ConfigSets.l10nPack()
        if (pack == null) return null
        if (pack.tag != WikStrings.tag()) return null
        // Numbers are formatted with the device's first configured locale, not with the pack tag.
        val locale = WikStrings.resources().configuration.locales[0]
        // A null form (absent, stale or refused) goes straight to English; n is always the first
        // format argument, so a form like "%d items" takes the count.
        pack.quantityText(id, n)?.let { form ->
            try {
                return String.format(locale, form, n, *args)
            } catch (e: IllegalFormatException) {
                // Refuse this phrase and fall through to English formatted with the same args.
                pack.refuse(id, plural = true, why = "did not format: ${e.message}")
            }
        }
        // Reached both when the pack has no form and after a refusal, using the English plural of
        // the same id with the same locale and arguments.
        return String.format(
            locale, WikStrings.english().getQuantityText(id, n).toString(), n, *args
        )
    }

    /**
     * Reports a translated text that threw at format time, so the pack refuses it from then on.
     */
    fun formatFailed(id: Int, e: Exception) {
        // Only the single-string memo is marked (plural = false); with no pack installed nothing
        // happens.
        ConfigSets.l10nPack()?.refuse(id, plural = false, why = "did not format: ${e.message}")
    }

    /**
     * A served string's translation, else the English it arrived with. [key] is the sibling
     * `<field>_key` the server sent; when it is null or empty the served text is returned as is.
     */
    fun server(key: String?, served: String): String {
        // An empty key or empty English returns before any pack lookup, so serverText never sees
        // them.
        if (key.isNullOrEmpty()) return served
        if (served.isEmpty()) return served
        // Only well-formed keys are looked up in the pack.
        if (!SERVER_KEY_RE.matches(key)) return served
        val pack = ConfigSets.l10nPack()
        if (pack == null) return served
        if (pack.tag != WikStrings.tag()) return served
        // Any exception from the lookup counts as a miss, and a null translation falls back to the
        // served English.
        return try { pack.serverText(key, served) } catch (_: Exception) { null } ?: served
    }

    /**
     * Read a text field off a served object: [server] over its value and the
     * `<name><KEY_SUFFIX>` key beside it. Returns "" when the object or the field is null.
     */
    fun field(o: JSONObject?, name: String): String {
        // A field that is absent or JSON null gives "", and optString turns a non-string value
        // into its text form.
        if (o == null || o.isNull(name)) return ""
        val v = o.optString(name, "")
        // A key field that is absent or JSON null gives a null key, so server returns the value
        // untranslated.
        val key = if (o.isNull(name + KEY_SUFFIX)) null else o.optString(name + KEY_SUFFIX, "")
        return server(key, v)
    }
}
