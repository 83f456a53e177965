/*
 * A blank word means success and sets row id's star to on; any other word is toasted as the error.
 */
package xyz.elmetor.wik

// Bookmark done on the network thread: paint the row's new star state,
// or say what went wrong.
internal class WallFeedBookmarkUpdate(
    private val wallFeed: WallFeed,
    private val word: String,
    private val id: String,
    private val on: Boolean
) {
    fun run() {
        // Nothing is painted or toasted once the host is closing.
        if (wallFeed.host.isFinishing || wallFeed.host.isDestroyed) return
        // Bookmark toggled from the wall: paint the row's star on or off.
        if (word.isBlank()) wallFeed.mAdapter.updateBookmarkState(id, on)
        else wallFeed.toast(word)
    }
}
