/*
 * Forwards the thread and the nullable blocked flag to showDmHold unchanged.
 */
package xyz.elmetor.wik

/** Shows the DM hold unless the activity is finishing or destroyed. */
internal fun MainActivity.showDmHoldIfAlive(t: WikApi.DmThread, blocked: Boolean?) {
    if (!isFinishing && !isDestroyed) showDmHold(t, blocked)
}
