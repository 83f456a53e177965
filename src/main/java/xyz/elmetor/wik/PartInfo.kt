/*
 * One piece of a post's text as MessageAdapter translates it in parts: the piece itself and
 * whether it goes through the translator or is kept as written (a name, a link).
 */
package xyz.elmetor.wik

/** A piece of post text; [translate] false keeps [text] as written in the translated post. */
internal data class PartInfo(val text: String, val translate: Boolean)
