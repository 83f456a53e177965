/*
 * Maps WireMap calls onto the JSONObject, so that absent values read as null, an empty string or
 * zero.
 */
package xyz.elmetor.wik

import org.json.JSONObject

/** Backs a [WireMap] with a real [JSONObject]. */
class JsonWireMap(val o: JSONObject) : WireMap {
    override fun has(k: String) = o.has(k)
    override fun get(k: String): Any? = if (o.has(k)) o.opt(k) else null
    /**
     * A null is stored as JSONObject.NULL because putting a plain null would remove the key.
     */
    override fun put(k: String, v: Any?) { o.put(k, v ?: JSONObject.NULL) }
    override fun remove(k: String) { o.remove(k) }
    override fun str(k: String): String =
        if (o.has(k) && !o.isNull(k)) o.optString(k, "") else ""
    override fun long(k: String): Long = o.optLong(k, 0L)
    override fun count(k: String): Int = o.optJSONArray(k)?.length() ?: 0
    /**
     * Returns null, and setAt does nothing, when the array or the object at index i is missing.
     */
    override fun fieldAt(k: String, i: Int, field: String): Any? =
        o.optJSONArray(k)?.optJSONObject(i)?.opt(field)
    override fun setAt(k: String, i: Int, field: String, v: Any?) {
        o.optJSONArray(k)?.optJSONObject(i)?.put(field, v ?: JSONObject.NULL)
    }
    override fun wire(): String = o.toString()
}
