/*
 * Adapts a RoomRegistry into a (String) -> Boolean check on host names.
 */
package xyz.elmetor.wik

// Reference to RoomRegistry.isHubHost, used by parseRoom.
private class ParseRoomSlugCheck(
    private val registry: RoomRegistry,
) : (String) -> Boolean {

    override fun invoke(host: String): Boolean =
        registry.isHubHost(host)
}
