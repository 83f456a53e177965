/*
 * The authenticated room sockets an engine signals over (calls, Transmit), with the origin each
 * serves, as ConnectionModule hands them on: attached at AUTH_OK, dropped when the socket leaves
 * AUTHENTICATED or is unregistered.
 */
package xyz.elmetor.wik

import java.util.concurrent.ConcurrentHashMap

/** One engine's signalling sockets. */
internal class SignalLinks {
    private val links = ConcurrentHashMap<ConnectionModule, String>()

    /** Takes [conn], just authenticated on [origin]. */
    fun attach(conn: ConnectionModule, origin: String) {
        links[conn] = origin
    }

    /** Forgets [conn]. */
    fun detach(conn: ConnectionModule) {
        links.remove(conn)
    }

    /** [conn] changed state; a socket that is no longer AUTHENTICATED carries no signals. */
    fun onConnState(conn: ConnectionModule, state: String) {
        if (state != "AUTHENTICATED") links.remove(conn)
    }

    /** The origin [conn] serves, or null when it is not attached. */
    fun originOf(conn: ConnectionModule): String? = links[conn]

    /** An attached socket, still authenticated, serving the same server as [origin], or null. */
    fun connOf(origin: String): ConnectionModule? = links.entries.firstOrNull {
        RoomRegistry.serverKey(it.value) == RoomRegistry.serverKey(origin) && it.key.getState() == "AUTHENTICATED"
    }?.key

    /** The host [conn] serves, for the log. */
    fun hostOf(conn: ConnectionModule): String =
        links[conn]?.let { RoomRegistry.hostOf(it) } ?: "an unattached socket"
}
