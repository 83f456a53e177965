/*
 * Holds one locale's translations as two JSON tables: strings, keyed by resource entry name or
 * server key, and plurals, keyed by entry name. Each entry is an array holding the text or form
 * object at index 0 and the English hash at index 1. checkText, checkForms and serverText validate
 * an entry on first use and memoise the verdict. NONE stands for "use English", so a miss is not
 * computed twice. refuse overwrites a memo with NONE, and every problem passes through note, which
 * updates two counters shared by all tables.
 */
package xyz.elmetor.wik

import android.icu.text.PluralRules
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import org.json.JSONObject

/**
 * One installed translation set. Each entry is checked before use: it must be bound by hash to
 * the current English, be non-blank, at most 4000 chars, free of control and bidi characters,
 * and use no placeholder the English lacks. Problems are counted (stale vs refused); the first
 * five of each are logged by key and after that a summary every 25th.
 */
class L10nPack(
    val set: String,
    val tag: String,
    private val strings: JSONObject,
    private val plurals: JSONObject,
    val keys: Int
) {
    // Values: the accepted text (or form map), or NONE when absent, refused or failed.
    // Compiled ids use the first two tables, server-text keys the third; the third is
    // capped at SERVER_MEMO_MAX entries, past which results are simply not memoised.
    private val textMemo = ConcurrentHashMap<Int, Any?>()
    private val formMemo = ConcurrentHashMap<Int, Any?>()  // → Map<cat,String> or NONE
    private val serverMemo = ConcurrentHashMap<String, Any?>() // → field text or NONE
    /**
     * Shared by all three tables; note reads both for its summary line.
     */
    private val stale = AtomicInteger()
    private val refused = AtomicInteger()

    /**
     * Resolved lazily from the pack's tag on the first plural lookup.
     */
    private val rules by lazy { PluralRules.forLocale(Locale.forLanguageTag(tag)) }

    private companion object {
        const val TAG = "WikStrings"
        const val SERVER_MEMO_MAX = 4096
        /**
         * ConcurrentHashMap rejects null values, so this sentinel is what records "use English" in
         * the memos.
         */
        val NONE = Any()
        val CATEGORIES = setOf("zero", "one", "two", "few", "many", "other")

        // C0/C1 control characters except newline, plus LRM/RLM and the bidi
        // embedding, override and isolate characters.
        val CONTROL =
            Regex("[\\u0000-\\u0009\\u000B-\\u001F\\u007F-\\u009F\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]")

        /**
         * Empty pieces are dropped, so a text without placeholders gives an empty set that any
         * English contains.
         */
        fun sigOf(t: String): Set<String> =
            StringOverrides.signature(t).split(',').filter { it.isNotEmpty() }.toSet()

        // CRC32 of the UTF-8 bytes as eight hex digits; the pack stores it for the English
        // each translation was made from.
        fun hashOf(t: String): String {
            val c = CRC32()
            c.update(t.toByteArray(Charsets.UTF_8))
            // Zero-padding keeps the width fixed, so a small checksum such as 0x1a2b becomes
            // 00001a2b and still matches the stored string.
            return String.format(Locale.ROOT, "%08x", c.value)
        }
    }

    /** The pack's translation of a compiled id, or null when there is none / it was refused. */
    internal fun text(id: Int): String? {
        (textMemo[id] as? String?).let { if (it != null || textMemo.containsKey(id)) return it as? String }
        // Any exception during the check, such as an id with no resource entry, is memoised as
        // NONE just like a refusal.
        val out = try { checkText(id) } catch (_: Exception) { null }
        textMemo[id] = out ?: NONE
        return out
    }

    /** The pack's form for [n] under the pack locale's plural rules, or null (caller uses plain English). */
    internal fun quantityText(id: Int, n: Int): String? {
        // Forms are validated once per id; later calls only pick a category from the cached map.
        val forms = formMemo[id]
            ?: ((try { checkForms(id) } catch (_: Exception) { null }) ?: NONE).also { formMemo[id] = it }
        if (forms !is Map<*, *>) return null
        @Suppress("UNCHECKED_CAST")
        val table = forms as Map<String, String>
        // Under English rules, for example, n=1 selects one and n=5 selects other; if selection
        // throws, other is used.
        val category = try { rules.select(n.toDouble()) } catch (_: Exception) { "other" }
        // A category the set lacks falls back to `other`.
        return table[category] ?: table["other"]
    }

    /**
     * A translated served field value, or null for English. The entry is used only while its
     * stored hash matches the hash of [english]; otherwise it is noted as stale.
     */
    internal fun serverText(key: String, english: String): String? {
        val h = hashOf(english)
        // The English hash is part of the memo key, so new served English for the same key is
        // checked afresh instead of reusing the verdict for the older text.
        val memoKey = "$key\u0000$h"
        (serverMemo[memoKey] as? String?).let { if (it != null || serverMemo.containsKey(memoKey)) return it as? String }
        val arr = strings.optJSONArray(key)
        val out = when {
            arr == null -> null
            arr.optString(1, "") != h -> {
                note(key, stale = true, why = "the served English moved since it was translated")
                null
            }
            else -> {
                val t = arr.optString(0, "")
                val why = refuseWhy(t, english)
                if (why != null) { note(key, stale = false, why = why); null } else t
            }
        }
        // Once the map is full, older entries stay and new results are recomputed on every call.
        if (serverMemo.size < SERVER_MEMO_MAX) serverMemo[memoKey] = out ?: NONE
        return out
    }

    /**
     * True exactly when the forms passed checkForms, because every accepted set has other to fall
     * back on; it also fills the form memo.
     */
    internal fun hasForms(id: Int) = quantityText(id, 1) != null

    private fun checkText(id: Int): String? {
        val en = WikStrings.english()
        val key = en.getResourceEntryName(id)
        val arr = strings.optJSONArray(key) ?: return null // absent → English, silent
        val englishText = en.getString(id)
        // The translation counts only while its stored hash equals the CRC of the current English;
        // a mismatch is logged as stale and English is used.
        if (arr.optString(1, "") != hashOf(englishText)) {
            return note(key, stale = true, why = "the English moved since it was translated")
                .let { null }
        }
        val t = arr.optString(0, "")
        val bad = refuseWhy(t, englishText)
        return if (bad == null) t else { note(key, stale = false, why = bad); null }
    }

    private fun checkForms(id: Int): Map<String, String>? {
        val en = WikStrings.english()
        val key = en.getResourceEntryName(id)
        val arr = plurals.optJSONArray(key) ?: return null
        val obj = arr.optJSONObject(0) ?: run { note(key, false, "no form object"); return null }
        // The hash binds the English "one" and "other" forms; every category is checked
        // against the placeholders of "other".
        val one = en.getQuantityText(id, 1).toString()
        val other = en.getQuantityText(id, 2).toString()
        if (arr.optString(1, "") != hashOf("$one\u0000$other")) {
            return note(key, stale = true, why = "the English moved since it was translated")
                .let { null }
        }
        val out = HashMap<String, String>()
        // One bad or unknown category refuses the whole entry rather than dropping just that
        // category.
        for (cat in obj.keys()) {
            val f = obj.optString(cat, "")
            val why = when {
                cat !in CATEGORIES -> "category '$cat'"
                else -> refuseWhy(f, other)
            }
            if (why != null) return note(key, false, "$cat: $why").let { null }
            out[cat] = f
        }
        // Without `other` no count can be rendered, so the whole entry is refused.
        if ("other" !in out) return note(key, false, "no other form").let { null }
        return out
    }

    /**
     * Checks run in order, and the first failing one names the reason; the placeholder test
     * requires only that the translation's set lie within the English set, so a placeholder may be
     * dropped but none added.
     */
    private fun refuseWhy(t: String, english: String): String? = when {
        t.isBlank() -> "blank"
        t.length > 4000 -> "over 4000 chars"
        CONTROL.containsMatchIn(t) -> "a control or bidi character"
        !sigOf(english).containsAll(sigOf(t)) ->
            "placeholders [${StringOverrides.signature(t)}] not within [${StringOverrides.signature(english)}]"
        else -> null
    }

    internal fun refuse(id: Int, plural: Boolean, why: String) {
        (if (plural) formMemo else textMemo)[id] = NONE
        // The numeric id serves as the log name when the id has no resource entry.
        val name = try { WikStrings.english().getResourceEntryName(id) } catch (_: Exception) { id.toString() }
        note(name, stale = false, why = why)
    }

    // The first five of each kind are logged by key, then a summary every 25th.
    private fun note(name: String, stale: Boolean, why: String) {
        // Counts are kept per kind: the sixth stale entry is silent, while the 25th, 50th and so
        // on of either kind log a summary of both counters.
        val c = (if (stale) this.stale else refused).incrementAndGet()
        if (c <= 5) {
            Log.w(TAG, "l10n $tag key $name ${if (stale) "stale" else "refused"}: $why" +
                " -- English shown")
        } else if (c % 25 == 0) {
            Log.w(TAG, "l10n $tag stale=${this.stale.get()} refused=${this.refused.get()}")
        }
    }
}
