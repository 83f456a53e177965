/*
 * Decides which served texts may stand in for bundled strings and returns them at lookup time.
 * parse walks each locale node of the set body and keeps a text only if its key is allow-listed,
 * it is short, it has no control characters and its placeholders are compatible. It returns the
 * adopted texts per tag along with the refusals. text asks ConfigSets for the set on every call,
 * so a set dropped by formatFailed stops being used at once. load only empties a prefs copy at
 * startup.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log

import org.json.JSONObject

/** The served `strings` config set as a fallback over R.string. Only the keys
 *  in [WikConstants.STRING_OVERRIDE_KEYS] can be overridden, and a served text
 *  is adopted only when its placeholder signature matches the client's own
 *  R.string for the key; any other text is dropped and R.string wins. A
 *  format failure of a served text drops the whole set. */
object StringOverrides {
    private const val TAG = "WikStrings"

    /** The served text for [id] in the active locale, or null = R.string. */
    fun text(id: Int): String? {
        // With no served set, the result is null and the caller keeps R.string.
        val t = ConfigSets.strings() ?: return null
        // Full tag first, then its language ("en-US" -> "en").
        val tag = WikStrings.tag()
        // A missing "pt-BR" falls back to "pt". Tags that adopted nothing were never stored, so
        // they fall through the same way.
        val m = t.byTag[tag] ?: t.byTag[tag.substringBefore('-')]
        return m?.get(id)
    }

    /** A served text failed to format: logs the key and drops the whole
     *  served `strings` set. */
    fun formatFailed(id: Int, e: Exception) {
        // Reverse lookup through the allow-list map, using the first name whose id matches. An id
        // that is not in the map is logged as its number.
        val key = WikConstants.STRING_OVERRIDE_KEYS.entries
            .firstOrNull { it.value == id }?.key ?: id.toString()
        Log.e(TAG, "override format failed key=$key: ${e.message} -- every override dropped until the next AUTH_OK")
        ConfigSets.dropServed("strings", "a served text did not format (key=$key)")
    }

    /** Parse the `strings` set body ({"locales":{tag:{keyName:text}}}) into
     *  a [Table]; refused tags and keys are listed as dropped. */
    internal fun parse(values: JSONObject): Table? {
        val locales = values.optJSONObject("locales") ?: return null
        val res = WikStrings.resources()
        val byTag = HashMap<String, Map<Int, String>>()
        val dropped = mutableListOf<String>()
        for (tag in locales.keys()) {
            val node = locales.optJSONObject(tag)
            if (node == null) { dropped += tag; continue }
            val m = HashMap<Int, String>()
            for (keyName in node.keys()) {
                // A missing value becomes "", and the blank check below then refuses it.
                val text = node.optString(keyName, "")
                val id = WikConstants.STRING_OVERRIDE_KEYS[keyName]
                if (id == null) {
                    Log.w(TAG, "overrides: key $tag.$keyName refused (not in WikConstants.STRING_OVERRIDE_KEYS)")
                    dropped += "$tag.$keyName"
                    continue
                }
                // The control class excludes only U+000A among C0 characters, so a newline is
                // allowed but a tab is refused.
                if (text.isBlank() || text.length > 1000 || TEXT_CONTROL.containsMatchIn(text)) { dropped += "$tag.$keyName"; continue }
                // Use the served text ONLY when its placeholder signature
                // matches the client's own for the key; R.string wins otherwise.
                if (signature(text) == signature(res.getString(id))) {
                    m[id] = text
                } else {
                    dropped += "$tag.$keyName"
                }
            }
            // Leaving out empty maps lets text() reach the language-only tag or R.string.
            if (m.isNotEmpty()) byTag[tag] = m
        }
        val table = Table(byTag, dropped)
        // adopted counts texts over all tags combined, not tags.
        Log.i(TAG, "overrides checked adopted=${byTag.values.sumOf { it.size }} tags=${byTag.keys.sorted()} dropped=$dropped")
        return table
    }

    /** The adopted texts per locale tag, and the tags and keys that were refused. */
    internal class Table(val byTag: Map<String, Map<Int, String>>, val dropped: List<String>)

    // The placeholder signature: java.util.Formatter conversions in a format
    // string -- position + conversion letter, "%%" and "%n" excluded (neither
    // takes an argument). Implicit-position conversions draw sequential indices
    // in textual order, so explicit "1$" and implicit "%s" of the same argument
    // compare equal.
    private val SPEC = Regex("%(?:(\\d+)\\$)?[-#+ 0,(<]*\\d*(?:\\.\\d+)?([a-zA-Z%])")

    fun signature(text: String): String {
        /**
         * implicit numbers only the specs without an explicit position.
         */
        val out = mutableListOf<String>(); var implicit = 0
        for (m in SPEC.findAll(text)) {
            val conv = m.groupValues[2]
            if (conv == "%" || conv == "n") continue
            // For "%2$d of %s 50%%", the "%%" is skipped, "%s" becomes "1$s" and "%2$d" stays
            // "2$d".
            val pos = m.groupValues[1].ifEmpty { "${++implicit}" }
            out += "$pos\$$conv"
        }
        /**
         * Sorting makes the placeholder order in the text irrelevant, so "1$s,2$d" also matches
         * "%1$s ... %2$d". A text without placeholders gives "".
         */
        return out.sorted().joinToString(",")
    }

    // Control and bidi-formatting characters a served text must not contain.
    private val TEXT_CONTROL = Regex("[\\u0000-\\u0009\\u000B-\\u001F\\u007F-\\u009F\u200e\u200f\u202a-\u202e\u2066-\u2069]")

    /** Startup cleanup: clears the retired persisted overrides copy. */
    fun load(context: Context) {
        // Any failure while reading or writing prefs is only logged, so startup carries on.
        try {
            // A blank stored copy means there is nothing to clear and nothing is logged.
            if (WikPrefs.getStringOverrides(context).isNotBlank()) {
                WikPrefs.setStringOverrides(context, "")
                Log.i(TAG, "overrides: the retired AUTH_OK copy cleared -- the wording now comes from the `strings` config set")
            }
        } catch (e: Exception) { Log.w(TAG, "overrides: retired copy not cleared: ${e.message}") }
    }
}
