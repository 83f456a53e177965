/*
 * Applies an async wallet-list result to the room settings page and redraws, dropping results that
 * arrive for a stale room or a dead host.
 */
package xyz.elmetor.wik

/**
 * Land a loaded wallet list. Clears the in-flight marker for this room,
 * re-draws if the page still belongs to the room and is alive, else
 * discards.
 */
fun RoomSettingsPage.applyLoadedWallets(
    room: RoomEntry,
    gotList: RoomSettingsPage.WalletList,
    gotNote: String
) {
    // This runs before the guard so the in-flight marker is cleared even when the result is
    // discarded.
    if (mWalletsLoadingFor == room.id) mWalletsLoadingFor = ""
    if (host.isFinishing || host.isDestroyed || mRoomId != room.id) return
    mWallets = gotList
    mWalletsNote = gotNote
    draw()
}
