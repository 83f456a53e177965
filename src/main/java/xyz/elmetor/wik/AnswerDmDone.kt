/*
 * Finishes a DM answer on the UI side after its request returned.
 */
package xyz.elmetor.wik

/** answerDm()'s wrap-up: shows the returned message, opens the
 *  room on an approve, and reloads the DM threads. Skipped once
 *  the activity is finishing or destroyed. */
internal fun MainActivity.answerDmDone(said: String, answered: WikApi.DmThread?, verb: String) {
    if (isFinishing || isDestroyed) return
    if (said.isNotBlank()) toast(said)
    // A null thread or room skips opening, and only the approve verb opens it.
    answered?.room?.let { if (verb == "approve") openDmRoom(it) }
    loadDmThreads()
}
