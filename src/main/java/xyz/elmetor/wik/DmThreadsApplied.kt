/*
 * Copies a DM load result into MainActivity's fields, then rebuilds the views that read them.
 * Nothing is applied if the activity is finishing or destroyed.
 */
package xyz.elmetor.wik

/** onApplied: stores the loaded DM data, counts pending threads started by others, hands the rooms'
 *  ids to the refresh gate and rebuilds the rail. The folder chips and the surface are rebuilt only
 *  while DM mode is up. */
internal class DmThreadsApplied(private val owner: MainActivity, private val origin: String?,
                               private val contacts: List<WikApi.Contact>, private val threads: List<WikApi.DmThread>) {

    fun run() {
        if (owner.isFinishing || owner.isDestroyed) return
        owner.mDmOrigin = origin
        owner.mDmContacts = contacts
        owner.mDmThreads = threads
        // Example: a pending thread the user started, a pending thread from someone else and a
        // thread with another status give a count of 1.
        owner.mDmPending = threads.count { it.status == "pending" && !it.mine }
        // Threads with no room or a blank room id are dropped, and repeated ids collapse into one
        // entry in the set.
        owner.mDmGate.afterRefresh(threads.mapNotNull { it.room?.id?.takeIf(String::isNotBlank) }.toSet())
        owner.rebuildRoomRail()
        if (owner.mDmMode) {
            owner.rebuildFolderChips()
            owner.applySurface()
        }
    }
}
