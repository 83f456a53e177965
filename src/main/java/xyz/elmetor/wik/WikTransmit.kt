/*
 * Direct phone-to-phone file transfer ("Transmit"). Only the members read outside the transfer
 * itself exist so far: wireName, the display form of a name that came off the wire, and enabled,
 * whether the feature is on here, and the authenticated sockets it would signal over. The transfer
 * engine comes later.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import org.json.JSONObject

/** Direct file transfer between two phones. */
object WikTransmit {

    // Line breaks of any kind; a name is shown on one line.
    private val BREAKS = Regex("[\r\n\u2028\u2029]+")

    /**
     * [v] as it may be shown: line breaks become spaces, and control characters, direction
     * marks, overrides and isolates, and invisible format characters are dropped, then the
     * result is trimmed. A name sent by someone else can then neither reorder the text around it
     * nor leave the isolation marks a caller puts around it.
     */
    fun wireName(v: String): String {
        val one = v.replace(BREAKS, " ")
        val sb = StringBuilder(one.length)
        for (c in one) if (!hidden(c)) sb.append(c)
        return sb.toString().trim()
    }

    private fun hidden(c: Char): Boolean =
        c in '\u0000'..'\u001F' || c in '\u007F'..'\u009F' ||
            c in '\u202A'..'\u202E' || c in '\u2066'..'\u2069' ||   // direction overrides/isolates
            c == '\u200E' || c == '\u200F' || c == '\u061C' ||      // the three strong marks
            c in '\u200B'..'\u200D' || c == '\u2060' || c == '\uFEFF' // invisible format characters

    /**
     * Whether file transmission is on here: the hub's "transmit" feature flag as kept by
     * [WikFeatures]. This phone keeps no switch of its own for it.
     */
    fun enabled(): Boolean = WikFeatures.isOn("transmit")

    /** Whether a transfer is running; none runs until the transfer engine exists. */
    fun busy(): Boolean = false

    // The authenticated socket of each server, and the origin it serves.
    private val links = SignalLinks()

    /**
     * Takes [conn], just authenticated on [origin], as the socket the transmit signals over for that
     * server.
     */
    fun attach(ctx: Context, conn: ConnectionModule, origin: String) {
        links.attach(conn, origin)
    }

    /** Forgets [conn]: it was unregistered and carries no more signals. */
    fun detach(conn: ConnectionModule) = links.detach(conn)

    /** [conn] changed state; a socket that is no longer AUTHENTICATED carries no signals. */
    fun onConnState(conn: ConnectionModule, state: String) = links.onConnState(conn, state)

    /**
     * A TRANSMIT_* frame arrived on [conn]. The transmit engine that answers it comes later; until then
     * the frame is logged and no transfer starts.
     */
    fun onFrame(ctx: Context, conn: ConnectionModule, type: String, payload: JSONObject) {
        Log.i("WikTransmit", "$type on ${links.hostOf(conn)}: no transmit engine")
    }
}
