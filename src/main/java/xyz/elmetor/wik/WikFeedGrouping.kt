/*
 * Feeds wall items to Kotlin's Grouping, so calls such as eachCount or fold bucket them by origin
 * host.
 */
package xyz.elmetor.wik

/** Groups wall items by the host of their origin. */
class WikFeedGrouping(
    private val source: Iterable<WikApi.WallItem>,
) : Grouping<WikApi.WallItem, Any> {
    override fun sourceIterator(): Iterator<WikApi.WallItem> = source.iterator()
    override fun keyOf(element: WikApi.WallItem): Any = RoomRegistry.hostOf(element.origin)
}
