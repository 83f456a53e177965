/*
 * Declares a string-keyed field map with typed reads, presence checks and field access by key and
 * index, plus wire() for its serialized string form.
 */
package xyz.elmetor.wik

/**
 * A map of fields that can also give back its wire form.
 */
interface WireMap {
    fun wire(): String
    operator fun get(k: String): Any?
    fun str(k: String): String
    fun put(k: String, v: Any?)
    fun remove(k: String)
    fun has(k: String): Boolean
    fun long(k: String): Long
    fun fieldAt(k: String, i: Int, field: String): Any?
    fun setAt(k: String, i: Int, field: String, v: Any?)
    fun count(k: String): Int
}
