/*
 * Wraps a search call in a Result, capturing the scope generation before the request and
 * rechecking it afterwards.
 */
package xyz.elmetor.wik

import org.json.JSONObject

/** Search GET with account scope: a search completing after an account
 *  switch fails with the stale error instead of returning an answer from
 *  the earlier scope (scope = the query's origin, or all accounts when
 *  the origin is blank). */
internal fun MainActivity.searchAnswer(origin: String, path: String): Result<JSONObject> = try {
    // The generation is read before the call, so any account switch during the request makes the
    // answer stale.
    val gen = if (origin.isBlank()) AccountScope.genAll() else AccountScope.gen(origin)
    val j = WikApi.call(applicationContext, origin, "GET", path)
    if (if (origin.isBlank()) AccountScope.isStaleAll(gen, "search")
        else AccountScope.isStale(origin, gen, "search")) throw AccountScope.staleError()
    Result.success(j)
} catch (e: Throwable) { Result.failure(e) }
