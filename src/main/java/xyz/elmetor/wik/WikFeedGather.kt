/*
 * Fills the combined wall across all known origins. It first records the per-origin accounts and
 * points the wall at one origin. It then hands the wall a page loader that builds one page per
 * call by merging rounds from every origin through WikApi.wallRound. The loader throws away
 * results made stale by a session change and collects warnings for the user. The captured merge
 * and toasted set carry state from one page call to the next, so the first page must come before
 * any later cursor.
 */
package xyz.elmetor.wik

import android.content.Context
import android.os.SystemClock
import android.util.Log

/**
 * Fills the cross-room Wik wall from every origin this phone carries.
 *
 * The per-origin accounts are imported first, the wall is pointed at [social] (or the
 * first origin) and then paged through a [WallMerge] that interleaves one round per
 * origin. Each page reports, once per walk, the origins that could not answer or that
 * don't know the requested filter yet.
 */
internal fun MainActivity.gatherWikFeed(
    origins: List<String>,
    accounts: HashMap<String, String>,
    social: String?,
    app: Context?,
    scope: String,
    which: String,
    mine: Boolean
) {
    // The call does nothing and gives no message when the activity is going away or has left Wik
    // mode.
    if (isFinishing || isDestroyed || !mWikMode) return
    if (origins.isEmpty()) {
        toast(tr(R.string.chat_no_server_this_phone_knows_carries_toast))
        return
    }
    var imported = false
    // If any origin's account was newly set, the flag turns true, and this alone triggers the
    // redraw below.
    for ((origin, alias) in accounts) {
        if (IdentityRepository.setMyAccountOn(origin, alias)) imported = true
    }
    Log.i("WikWall", "gather servers=${origins.joinToString(",") { RoomRegistry.hostOf(it) }} " +
        "mine=${IdentityRepository.myAccounts().entries.joinToString(",") { "${RoomRegistry.hostOf(it.key)}:${it.value.take(6)}" }} " +
        "moved=$imported")
    val wall = wallFeed()
    wall.origin = social ?: origins.first()
    // The composer speaks as the account known for the wall's origin, else the session account.
    wall.myAccount = accounts[RoomRegistry.normaliseUrl(wall.origin)] ?: mMyAccount
    if (imported) wall.redraw()
    // Each origin gets one cache entry whose filter key joins scope, which and mine. For example,
    // scope "all", which "all" and mine false give "all|all|false".
    val cached = origins.map {
        WallFeed.WallCache(
            RoomRegistry.serverKey(it),
            AccountScope.ownerOf(app!!, it) ?: "",
            "$scope|$which|$mine",
            it
        )
    }
    // Shared across pages: the merge is restarted on the first page, and each
    // warning is only shown once per walk.
    var merge: WallMerge? = null
    val toasted = HashSet<String>()
    wall.showAll(
        tr(R.string.chat_nothing_here_yet_label), cached
    ) { cursor ->
        if ((cursor ?: 0L) <= 0L || merge == null) merge = WallMerge(origins, 30)
        val current = merge!!
        val t0 = SystemClock.elapsedRealtime()
        // A session change while the rounds were on the wire makes the result stale.
        val owner = ""
        // The generation is taken before the network round, so the check after it can tell whether
        // the session changed in between.
        val gen = if (owner.isBlank()) AccountScope.genAll() else AccountScope.gen(owner)
        val page = current.page { batch -> WikApi.wallRound(app!!, batch, scope, which, mine) }
        // Throwing here means the page is never returned, so rows fetched under an old session are
        // not shown.
        if (if (owner.isBlank()) AccountScope.isStaleAll(gen, "wall")
            else AccountScope.isStale(owner, gen, "wall")) throw AccountScope.staleError()
        val pagesShown = current.pagesShown()
        Log.i("WikWall", "gather page=$pagesShown rows=${page.items.size} rounds=${page.rounds} " +
            "more=${page.more} misses=${page.misses.size} ms=${SystemClock.elapsedRealtime() - t0} " +
            "by=${page.items.groupingBy { RoomRegistry.hostOf(it.origin) }.eachCount()} " +
            "mineRows=${page.items.count { IdentityRepository.isMyAccountMerged(it.account, "", IdentityRepository.myAccounts().values) }} " +
            "heads=${page.items.take(3).joinToString(",") { "${RoomRegistry.hostOf(it.origin)}:${it.account.take(6)}" }}")
        // The answers compare against "all_but_me" when everything except the user's own rows is
        // asked for. For example, scope "all" with mine false gives scopeKey "all_but_me".
        val scopeKey = if (!mine && scope == "all") "all_but_me" else scope
        val notes = ArrayList<String>()
        // An origin whose first answer doesn't match the requested scope, rooms or
        // "mine" filter doesn't know that filter yet.
        for ((origin, first) in page.firsts) {
            // toasted.add returns false for a key already seen, so each origin warns at most once
            // per walk. The "f:" and "m:" prefixes keep a filter note and a failure note for the
            // same origin apart.
            if ((first.scope.isNotBlank() && first.scope != scopeKey ||
                    first.rooms != which && which != "all" ||
                    !mine && !first.mineKnown && scope != "all") && toasted.add("f:$origin")) {
                notes.add(tr(R.string.chat_does_not_know_this_filter_yet_toast_format, RoomRegistry.hostOf(origin)))
            }
        }
        // One note per failing origin.
        for (m in page.misses) {
            if (toasted.add("m:${m.origin}")) {
                val error = m.error
                val detail = if (error is ApiError) " ${error.code} ${error.error}" else ""
                Log.i("WikWall", "gather ${RoomRegistry.hostOf(m.origin)} skipped: ${error.javaClass.simpleName}$detail")
                // A 401 asks the user to sign in to that origin. Any other error uses the
                // unreachable text.
                if (error is ApiError && error.code == 401) notes.add(tr(R.string.wall_sign_in_to_to_see_this_format, RoomRegistry.hostOf(m.origin)))
                else notes.add(HubOnly.unreachableText(error, m.origin))
            }
        }
        // The toast is posted to the UI thread. It is dropped if the activity finished before it
        // runs.
        if (notes.isNotEmpty()) runOnUiThread {
            if (!isFinishing && !isDestroyed) toast(notes.joinToString("\n"))
        }
        // For example, after two pages with more to come the cursor is 2. The wall passes it back,
        // so the merge is kept.
        WikApi.WallPage(
            page.items,
            // The next cursor is the number of pages shown so far, 0 once exhausted.
            if (page.more) current.pagesShown().toLong() else 0L,
            page.more,
            wires = page.wires
        )
    }
}
