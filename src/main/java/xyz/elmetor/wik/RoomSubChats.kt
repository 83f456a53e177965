/*
 * The sub-chats (folders) of one room, as its settings page manages them. The page binds it to the
 * loaded room and asks it to load; the folders themselves only travel over the room's socket
 * (FOLDER_* frames in ConnectionModule), and no screen holds that socket for the settings page yet,
 * so load keeps the room it was bound to and lists nothing.
 */
package xyz.elmetor.wik

import android.util.Log

/** The sub-chats of the room the settings page shows. */
internal class RoomSubChats(private val host: CrossroadsActivity) {
    private var origin = ""
    private var roomId = ""

    /** Points at room [roomId] on [origin]. */
    fun bind(origin: String, roomId: String) {
        this.origin = origin
        this.roomId = roomId
    }

    /** Loads the bound room's sub-chats; none can be read without the room's socket. */
    fun load() {
        if (host.isFinishing) return
        Log.i("WikRooms", "sub-chats of ${roomId.take(8)} on ${RoomRegistry.hostOf(origin)}: read over the room's socket only")
    }
}
