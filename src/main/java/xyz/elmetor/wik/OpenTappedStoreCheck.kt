/*
 * Wraps a RoomRegistry as a host predicate that answers through its isHubHost.
 */
package xyz.elmetor.wik

// Reference to RoomRegistry.isHubHost, used when a tapped store link is opened.
private class OpenTappedStoreCheck(
    private val registry: RoomRegistry,
) : (String) -> Boolean {

    override fun invoke(host: String): Boolean =
        registry.isHubHost(host)
}
