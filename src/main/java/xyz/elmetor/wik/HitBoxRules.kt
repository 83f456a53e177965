/*
 * Holds the three moment names callers pass to cancelsDraw, which says yes only for layout with
 * both flags true.
 */
package xyz.elmetor.wik

/**
 * Decides when a hit-box view stops drawing itself.
 */
object HitBoxRules {
    const val AT_ATTACH = "attach"

    const val AT_ATTACHED = "attached"

    const val AT_LAYOUT = "layout"

    /**
     * Drawing is cancelled only at layout time, and only when both flags are set.
     */
    fun cancelsDraw(at: String, wrote: Boolean, shown: Boolean): Boolean = at == AT_LAYOUT && wrote && shown
}
