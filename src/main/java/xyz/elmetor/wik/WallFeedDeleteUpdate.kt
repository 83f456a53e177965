/*
 * A blank word means the server deleted the row, so it is dropped from mItems, both id-keyed maps
 * and the adapter, then from disk; any other word is toasted as the error.
 */
package xyz.elmetor.wik

import android.util.Log

// Delete answered on the network thread: take the row out of every view
// of it, on disk too.
internal class WallFeedDeleteUpdate(
    private val wallFeed: WallFeed,
    private val word: String,
    private val id: String,
    private val from: String,
    private val row: WikApi.WallItem
) {
    fun run() {
        if (wallFeed.host.isFinishing || wallFeed.host.isDestroyed) return
        if (word.isBlank()) {
            Log.i("WikWall", "deleted ${id.take(8)} on ${RoomRegistry.hostOf(from)}")
            wallFeed.mItems.removeAll { it.id == id }
            wallFeed.mRows.remove(id)
            wallFeed.mWires.remove(id)
            wallFeed.mAdapter.applyRows(RoomChange(listOf(), listOf(id)))
            // Off disk too, on the store's writer thread.
            val cache = wallFeed.cacheFor(row)
            // Disk removal needs a cache for the row and a key from keyOf; a failed write is only
            // logged and does not undo the screen update.
            if (cache != null) { val app = wallFeed.host.applicationContext; RoomStore.writer.execute { try { val store = RoomStore.get(app); store.keyOf(cache.server, cache.account, id)?.let { store.remove(it, id) } } catch (e: Exception) { Log.e("WikStore", "wall delete write failed", e) } } }
        }
        else wallFeed.toast(word)
    }
}
