/*
 * Suspends until the rank job completes and returns its nullable band.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.Deferred

internal suspend fun awaitBand(rank: Deferred<Int?>): Int? = rank.await()
