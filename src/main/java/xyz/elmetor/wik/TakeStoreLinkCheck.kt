/*
 * Exposes the registry's hub-host test as a one-argument function over host strings.
 */
package xyz.elmetor.wik

// Reference to RoomRegistry.isHubHost, used by takeStoreLink.
private class TakeStoreLinkCheck(
    private val registry: RoomRegistry,
) : (String) -> Boolean {

    override fun invoke(host: String): Boolean =
        registry.isHubHost(host)
}
