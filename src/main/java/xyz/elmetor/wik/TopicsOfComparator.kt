/*
 * Entries on a hub host sort first. All others compare equal, so a stable sort keeps their order
 * within each group.
 */
package xyz.elmetor.wik

object TopicsOfComparator : Comparator<Map.Entry<String, *>> {
    /** Orders entries whose key is on a hub host ahead of all others. */
    override fun compare(x: Map.Entry<String, *>, y: Map.Entry<String, *>): Int {
        val xHost = RoomRegistry.hostOf(x.key); val yHost = RoomRegistry.hostOf(y.key)
        return compareValues(if (RoomRegistry.isHubHost(xHost)) 0 else 1, if (RoomRegistry.isHubHost(yHost)) 0 else 1)
    }
}
