/*
 * Forwards every RecyclerView adapter change to the feed's onMoved callback, deferred through
 * view.post so it runs on a later main-thread message rather than inside the adapter notification.
 */
package xyz.elmetor.wik

import androidx.recyclerview.widget.RecyclerView

// Cada cambio de datos del adaptador avisa a onMoved tras un post a la vista.
internal class FeedDataObserver(
    private val view: RecyclerView,
    private val feed: WallFeed,
) : RecyclerView.AdapterDataObserver() {
    /**
     * onMoved is read when the posted block runs, so a callback swapped in meanwhile is the one
     * called, and null calls nothing.
     */
    private fun later() { view.post { feed.onMoved?.invoke() } }
    override fun onChanged() = later()
    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = later()
    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = later()
    override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = later()
    override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = later()
}
