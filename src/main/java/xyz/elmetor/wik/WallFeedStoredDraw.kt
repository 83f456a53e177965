/*
 * Reads each cache's stored wall rows through the store's writer, waiting on each read, then on
 * the main thread fills the feed with them unless a newer load or the server answer got there
 * first. Unparsable rows are skipped, and a failed read counts as an empty store. In merged mode
 * each row is retagged with its cache's from, so several stores can share one list.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.util.concurrent.Callable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Rows already held on disk - paint them before the server answers.
internal data class WallFeedStoredDraw(
    private val caches: List<WallFeed.WallCache>,
        private val froms: List<String>,
        private val app: Context,
        private val merged: Boolean,
        private val generation: Int,
    private val wallFeed: WallFeed
) {
    suspend fun run() {
        val stored = ArrayList<Pair<WikApi.WallItem, String>>()
        caches.forEachIndexed { i, cache ->
            val wires = try { RoomStore.writer.submit(Callable { RoomStore.get(app).wallLoad(cache.server, cache.account, cache.scope) }).get() } catch (e: Exception) { Log.w("WikStore", "wall store read failed: $e"); emptyList() }
            for (wire in wires) {
                // caches and froms pair by index, so froms must be at least as long as caches;
                // rows that wallItemOf returns null for are dropped.
                val item = WikApi.wallItemOf(wire, froms[i]) ?: continue
                stored.add((if (merged) item.copy(origin = froms[i]) else item) to wire)
            }
        }
        // Every store empty - leave the server answer to paint.
        if (stored.isEmpty()) return
        // More than one store's rows sorted newest first.
        val ordered = if (caches.size > 1) stored.sortedByDescending { it.first.ts } else stored
        withContext(Dispatchers.Main) {
            // A newer load already took over the screen - leave it.
            if (generation != wallFeed.mGeneration) return@withContext
            // The server answer came back first - what it said is newer.
            if (wallFeed.mItems.isNotEmpty()) return@withContext
            if (wallFeed.host.isFinishing || wallFeed.host.isDestroyed) return@withContext
            wallFeed.mEntries = RoomRegistry.load(wallFeed.host.applicationContext)
            // With one store, rows keep the order wallLoad returned them in.
            for ((item, wire) in ordered) {
                wallFeed.mItems.add(item)
                wallFeed.mRows[item.id] = item
                wallFeed.mWires[item.id] = wire
            }
            Log.i("WikLook", "wall stored rows=${ordered.size} drawn before the answer")
            wallFeed.showRows()
            wallFeed.onState("")
        }
    }
}
