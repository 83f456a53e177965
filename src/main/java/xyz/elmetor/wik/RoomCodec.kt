/*
 * How RoomStore reads the wire strings it keeps: as an editable field map, as a decoded post, and
 * the wire it writes for a send the server has not confirmed yet. JsonRoomCodec is the JSON one.
 */
package xyz.elmetor.wik

/** Reads and writes the stored wire of a post. */
interface RoomCodec {
    /** The wire as an editable map, or null when it cannot be read. */
    fun read(wire: String): WireMap?

    /** The wire decoded into a post from [origin], or null when it does not decode. */
    fun decode(wire: String, origin: String): WsMessage.HistoryItem?

    /** The wire of the pending send [p] under [id], stamped [ts]. */
    fun pendingWire(id: String, p: PendingSend, ts: Long): String
}
