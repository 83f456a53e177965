/*
 * A small JSON reader and object writer for the account and vouch calls, which handle their
 * answers as plain Kotlin values instead of org.json objects. parse turns a whole text into maps,
 * lists, strings, Long or Double numbers, booleans and nulls, and gives null for a text that is
 * not one JSON value. obj writes a flat object from name/value pairs; a Raw value is written as
 * the JSON text it already is, so a credential produced elsewhere is embedded without being
 * quoted again.
 */
package xyz.elmetor.wik

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/** Plain-value JSON for the account hub and vouch calls. */
object MiniJson {

    /**
     * JSON text that is written as it is. [obj] returns one too, so an object built here can be
     * sent as [json] or nested in another object.
     */
    class Raw(val json: String)

    /**
     * The value [text] holds: a Map<String, Any?> for an object, a List<Any?> for an array, a
     * String, a Long for a whole number, a Double for any other number, a Boolean, or null for
     * JSON null. Text that is not a single JSON value, or has anything but blanks after it, gives
     * null as well.
     */
    fun parse(text: String): Any? = try {
        val tokens = JSONTokener(text)
        val value = tokens.nextValue()
        // nextClean answers NUL once only blanks are left, so trailing garbage is refused.
        if (tokens.nextClean() != '\u0000') null else plain(value)
    } catch (e: JSONException) {
        null
    }

    /** An object of [fields] in the given order; a null value is written as JSON null. */
    fun obj(vararg fields: Pair<String, Any?>): Raw =
        Raw(fields.joinToString(",", "{", "}") { (name, value) -> JSONObject.quote(name) + ":" + text(value) })

    /** org.json's values as plain Kotlin ones; integers widen to Long so callers read one type. */
    private fun plain(v: Any?): Any? = when (v) {
        null, JSONObject.NULL -> null
        is JSONObject -> LinkedHashMap<String, Any?>().also { m ->
            for (k in v.keys()) m[k] = plain(v.opt(k))
        }
        is JSONArray -> (0 until v.length()).map { plain(v.opt(it)) }
        is Int -> v.toLong()
        is Long, is Double, is String, is Boolean -> v
        is Number -> v.toDouble()
        else -> v.toString()
    }

    private fun text(v: Any?): String = when (v) {
        null -> "null"
        is Raw -> v.json
        is Boolean, is Int, is Long -> v.toString()
        is Number -> JSONObject.numberToString(v)
        else -> JSONObject.quote(v.toString())
    }
}
