/*
 * Sleeps, clears retryJob, then calls connect again unless ended.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.delay

/** Waits, then reconnects unless the air has ended in the meantime. */
internal suspend fun WikAir.retryAfter(wait: Long) {
    delay(wait)
    retryJob = null
    if (!ended) connect()
}
