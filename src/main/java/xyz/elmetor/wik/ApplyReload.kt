/*
 * Finishes a room reload by storing the fetched detail and redrawing. It then starts follow-up
 * loads for wallets, sub-chats and apps, each gated by the loaded detail. A result for another
 * room or a dead host is dropped.
 */
package xyz.elmetor.wik

import org.json.JSONObject

/**
 * Apply completion for [RoomSettingsPage.reload]. Re-draws the page from
 * the fetched room detail and then starts the wallet, sub-chat and app
 * loads for the loaded room where permitted.
 *
 * @param gotD     the fetched room detail, or null.
 * @param gotKey  the key to show.
 * @param gotNote the note to show.
 */
fun RoomSettingsPage.applyReload(
    room: RoomEntry,
    gotD: JSONObject?,
    gotKey: String,
    gotNote: String,
    offered: List<String>?,
    origin: String
) {
    // The loading flag is cleared before the guard, so it also ends when the result is dropped.
    mLoading = false
    if (host.isFinishing || host.isDestroyed || mRoomId != room.id) return
    // keep the previous offered coins when none came back
    if (offered != null) mCoinsOffered = offered
    // The page is drawn with the new detail before any follow-up load starts.
    mDesc = gotD; mKey = gotKey; mNote = gotNote; draw()
    // load wallets when the loaded room allows listing them
    if (mayListWallets(gotD)) loadWallets(
        room,
        origin,
        gotD?.optString("id", "") ?: ""
    )
    // ...and sub-chats when they may be managed and the room has an id
    val rid = gotD?.optString("id", "") ?: ""
    if (mayManageSubChats(gotD) && rid.isNotBlank()) {
        // The sub-chats are bound to this origin and room before loading, and the epoch is bumped
        // after each new load.
        mSubChats.bind(origin, rid)
        mSubChats.load()
        mSubChatsEpoch++
    }
    // …and apps whenever the room detail was loaded
    if (gotD != null && rid.isNotBlank()) loadApps(room, origin, rid)
}
