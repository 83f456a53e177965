/*
 * Refreshes the room rail after hashtags are stored, unless the activity is finishing or
 * destroyed.
 */
package xyz.elmetor.wik

/** onStored: rebuilds the room rail while the screen is still around. */
internal class HashtagsRefresh(private val owner: MainActivity) {

    fun run() {
        if (owner.isFinishing || owner.isDestroyed) return
        owner.rebuildRoomRail()
    }
}
