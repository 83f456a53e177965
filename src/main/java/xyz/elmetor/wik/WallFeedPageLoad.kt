/*
 * Fetches one wall page through reader from the before cursor and applies it on the main thread. A
 * 401 forgets the social origin and asks for sign-in, other API errors show their text, and any
 * other failure shows the unreachable text. A reset replaces the rows and hands the page to keep;
 * otherwise rows are appended.
 */
package xyz.elmetor.wik

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Page loaded on the network thread; show it, or say what went wrong.
internal data class WallFeedPageLoad(
    private val reader: (Long) -> WikApi.WallPage,
    private val before: Long,
    private val from: String,
    private val reset: Boolean,
    private val generation: Int,
    private val wallFeed: WallFeed,
    private val ask: WallFeed.Ask?
) {
    suspend fun run() {
        var page: WikApi.WallPage? = null
        var failure = ""
        try { page = reader(before) }
        catch (e: ApiError) { failure = if (e.code == 401) { WikApi.forgetSocialOrigin(); tr(R.string.wall_sign_in_to_to_see_this_format, RoomRegistry.hostOf(from)) } else tr(R.string.wall_not_available_format, WikErrors.text(e.error)) }
        catch (e: Exception) { Log.w("WikLook", "wall page from ${RoomRegistry.hostOf(from)} failed: $e"); failure = HubOnly.unreachableText(e, from) }
        withContext(Dispatchers.Main) {
            // ask is finished here in every case except a current, successful refresh, where keep
            // or the closing-host branch below takes it over.
            if ((page == null || !reset || generation != wallFeed.mGeneration)) ask?.let { wallFeed.done(it) }
            // Superseded by a newer load: its response must not touch the
            // screen now owned by that load.
            if (generation != wallFeed.mGeneration) return@withContext
            // Cleared only for the current load, so a stale response cannot mark a newer one as
            // finished.
            wallFeed.mLoading = false
            // the user may have left the chat while the request was in flight
            if (wallFeed.host.isFinishing || wallFeed.host.isDestroyed) { if (page != null && reset) ask?.let { wallFeed.done(it) }; return@withContext }
            // Copied to a val because the captured var page cannot be smart-cast after the null
            // check.
            val result = page
            if (result == null) { wallFeed.onState(failure); return@withContext }
            val app = wallFeed.host.applicationContext
            wallFeed.mEntries = RoomRegistry.load(app)
            if (reset) { wallFeed.mItems.clear(); wallFeed.mRows.clear(); wallFeed.mWires.clear() }
            wallFeed.mItems.addAll(result.items)
            for (item in result.items) wallFeed.mRows[item.id] = item
            // Wires pair with items by index; an item past the end of wires gets no wire entry.
            result.items.forEachIndexed { i, item -> result.wires.getOrNull(i)?.let { wallFeed.mWires[item.id] = it } }
            // A refresh keeps the page it just read.
            if (reset) wallFeed.keep(result, ask)
            wallFeed.mNext = result.next
            wallFeed.mMore = result.more
            wallFeed.showRows()
            // Empty text only when nothing is shown.
            wallFeed.onState(if (wallFeed.mItems.isEmpty()) wallFeed.mEmptyText else "")
        }
    }
}
