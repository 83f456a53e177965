/*
 * Main-thread second half of room deletion. Without an error it drops the room from RoomRegistry
 * and OfferedServers and clears a matching Last Place id. It then redraws the rooms and servers.
 */
package xyz.elmetor.wik

/** After the delete request: on success forget the room locally + repoint Last Place. */
internal fun CrossroadsActivity.confirmDeleteRoomApply(
    error: String?,
    room: RoomEntry,
) {
    // Any error leaves all local state unchanged.
    if (error != null) {
        toast(error)
        return
    }
    RoomRegistry.remove(applicationContext, room.id)
    OfferedServers.afterForget(applicationContext, room, AccountScope.currentAccount(applicationContext))
    if (WikPrefs
            .getLastRoomId(
                applicationContext,
            ) == room.id
    ) {
        WikPrefs.setLastRoomId(applicationContext, "")
    }
    toast(tr(R.string.home_deleted_toast))
    renderRooms()
    refreshServers()
}
