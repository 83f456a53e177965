/*
 * The home screen's nearby rows. "Host a nearby room" makes a room in NearbyStore, lists it in the
 * registry as hosted here and opens it, which starts NearbyHostService. "Find nearby rooms" runs
 * a NearbyDirect.Scan; each room it finds shows as a row until tapped, which lists it as a guest
 * room and opens it, which joins the host's group. While the screen shows, a hosted room's join
 * requests come to it as Let in / Refuse dialogs.
 */
package xyz.elmetor.wik

import android.widget.LinearLayout

/** Rooms the running scan found, by network name. */
private val nearbyFound = LinkedHashMap<String, NearbyDirect.Found>()
private var nearbyScan: NearbyDirect.Scan? = null

/** The nearby rows of the rooms page: found rooms not joined yet, then host and find. */
internal fun CrossroadsActivity.nearbyRows(card: LinearLayout) {
    val joined = RoomRegistry.load(applicationContext).map { it.nearbyNet }.toSet()
    for (f in nearbyFound.values.filter { it.net !in joined }) {
        actionRow(card, f.name, tr(R.string.common_nearby_room_label)) { joinFound(f) }
    }
    actionRow(card, tr(R.string.nearby_host_a_nearby_room_label)) { if (nearbyAllowed()) hostNearby() }
    actionRow(card, tr(R.string.nearby_find_nearby_rooms_label)) { if (nearbyAllowed()) findNearby() }
}

/** Join requests to the room hosted here become dialogs on this screen while it is in front. */
internal fun CrossroadsActivity.listenNearby(on: Boolean) {
    if (!on) { NearbyHostService.setListener(null); nearbyScan?.stop(); nearbyScan = null; return }
    NearbyHostService.setListener(object : NearbyHostService.Listener {
        override fun onHostingChanged(roomId: String, error: String?) { error?.let { toast(it) } }
        override fun onJoinRequest(request: NearbyHostService.JoinRequest) =
            NearbyDirect.showJoinRequest(this@listenNearby, request)
    })
}

/** True when Wi-Fi Direct may be used; otherwise explains and asks for the permission. */
private fun CrossroadsActivity.nearbyAllowed(): Boolean {
    if (NearbyDirect.hasPermissions(this)) return true
    WikDisclose.nearby(this, { requestPermissions(NearbyDirect.permissions(), 0) }, {})
    return false
}

/** Asks for a name, makes the room on this phone and opens it, which starts hosting. */
private fun CrossroadsActivity.hostNearby() {
    val wallet = WikPrefs.getWalletAddress(this)
    if (wallet.isBlank()) return toast(tr(R.string.nearby_sign_in_with_your_wallet_first_label))
    WikDialogs.askText(this, tr(R.string.nearby_host_a_nearby_room_label), tr(R.string.roomcreate_room_name_label),
        "", NearbyParity.LABEL_MAX) { typed ->
        val name = typed.trim()
        if (name.isBlank()) return@askText
        val room = NearbyStore.get(this).createRoom(name, "", wallet)
        val entry = RoomEntry(RoomRegistry.newId(), name, "", "personal",
            listOf(NearbyHostService.localUrl(room.port)), serverRoomId = room.id,
            transport = "nearby_host", nearbyNet = room.netName, nearbyPass = room.passphrase)
        RoomRegistry.upsert(this, entry)
        renderRooms()
        openRoom(entry)
    }
}

/** Starts looking for rooms nearby; each one found is drawn as a row. */
private fun CrossroadsActivity.findNearby() {
    if (nearbyScan != null) return
    nearbyScan = NearbyDirect.Scan(this) { f ->
        nearbyFound[f.net] = f
        renderRooms()
    }.also { it.start() }
}

/** Lists a found room as a guest room on the host device and opens it, which joins its group. */
private fun CrossroadsActivity.joinFound(f: NearbyDirect.Found) {
    val entry = RoomEntry(RoomRegistry.newId(), f.name, f.icon, "personal",
        listOf(NearbyDirect.urlFor(f.deviceAddress, f.port)),
        transport = "nearby_guest", nearbyNet = f.net, nearbyPass = f.pass)
    RoomRegistry.upsert(this, entry)
    openRoom(entry)
}
