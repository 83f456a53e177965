/*
 * Keys a room by server, account and room.
 */
package xyz.elmetor.wik

data class RoomKey(val server: String, val account: String, val room: String) {
    // True only when server, account and room are all non-blank.
    val persists: Boolean get() = server.isNotBlank() && account.isNotBlank() && room.isNotBlank()
}
