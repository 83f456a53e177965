/*
 * The film that plays inline in the posts list. Only forgetPlace exists so far, for the account
 * switch; nothing in the app remembers a resume place yet.
 */
package xyz.elmetor.wik

/** The inline film of the posts list. */
object InlineVideo {

    /**
     * Forgets where the inline film would resume. No resume place is kept yet (nothing sets
     * one), so there is nothing to forget until the player that keeps it exists.
     */
    fun forgetPlace() {
    }
}
