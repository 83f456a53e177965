/*
 * Builds the "on this phone" part of room settings as tappable rows inside cards made by a
 * CrossroadsActivity host. Each row is made by host.actionRow from a label, a subtitle and a tap
 * action that calls back into the host. draw makes the card with the addresses row and then adds
 * the notification row, while notifyCard makes a card holding only the notification row. Nearby
 * rooms get no this-phone rows, but drawLeave, faceRows and membersRow do not check for that. The
 * redraw callback is passed on to the level chooser so the caller can rebuild the page.
 */
package xyz.elmetor.wik

import android.widget.LinearLayout

/**
 * The this-phone block of room settings: addresses on their own card, the notification row,
 * the forget-room card, and the row idioms (rename, emoji, members).
 */
object PhoneRows {
    fun draw(host: CrossroadsActivity, container: LinearLayout, room: RoomEntry, serverId: String,
            redraw: () -> Unit) {
        // Proxy rooms only — the nearby room has no such card.
        if (room.isNearby) return
        val card = host.pageCard(container, tr(R.string.roomsettings_on_this_phone_label))
        // The subtitle is hostPortOf(primaryUrl), then "  +N" when there are extra server URLs,
        // then the see/test/change label. With three URLs, N is 2.
        host.actionRow(card, tr(R.string.roomsettings_addresses_label),
            RoomRegistry.hostPortOf(room.primaryUrl) +
                (if (room.serverUrls.size > 1) "  +" + (room.serverUrls.size - 1) else "") +
                " · " + tr(R.string.roomsettings_see_test_change_label)) { host.showAddressesDialog(room) }
        // notifyRow repeats the nearby check, so it also works when called on its own.
        notifyRow(host, card, room, serverId, redraw)
    }

    /** The notification row alone, on its own this-phone card. */
    fun notifyCard(host: CrossroadsActivity, container: LinearLayout, room: RoomEntry,
            serverId: String, redraw: () -> Unit) {
        if (room.isNearby) return
        notifyRow(host, host.pageCard(container, tr(R.string.roomsettings_on_this_phone_label)),
            room, serverId, redraw)
    }

    /** The notification row itself, into a caller-made card. Shows the "needs-id" row when the
     *  room has no id yet, otherwise the current level with a chooser on tap. */
    fun notifyRow(host: CrossroadsActivity, card: LinearLayout, room: RoomEntry, serverId: String,
            redraw: () -> Unit) {
        if (room.isNearby) return
        val ctx = host.applicationContext
        val server = RoomRegistry.normaliseUrl(room.primaryUrl)
        // The room's own serverRoomId wins, and the serverId argument is used only when that is
        // blank. If both are blank, the needs-id row is shown.
        val roomId = room.serverRoomId.ifBlank { serverId }
        val isDm = room.dmPair.isNotBlank()
        if (roomId.isBlank()) {
            // Room without its id — the row names what is missing instead of showing a level.
            host.actionRow(card, tr(R.string.notify_row_label), tr(R.string.notify_needs_id_label),
                chevron = false)
            return
        }
        host.actionRow(card, tr(R.string.notify_row_label),
            WikNotify.rowSub(ctx, DisplayPrefs.getNotifyLevel(ctx, server, roomId, isDm))) {
            // The chooser's callback is redraw, which lets the page show the newly chosen level.
            WikNotify.chooseLevel(host, server, roomId, isDm, RoomRegistry.displayName(room)) { redraw() }
        }
    }

    /** The forget card. Returns the card. */
    fun drawLeave(host: CrossroadsActivity, container: LinearLayout, room: RoomEntry): LinearLayout {
        val card = host.pageCard(container, tr(R.string.roomsettings_leave_section_label))
        host.actionRow(card, tr(R.string.roomsettings_forget_this_room_label),
            tr(R.string.roomsettings_removes_it_from_this_phone_only_label),
            accentRes = R.color.c_red) { host.confirmForget(room) }
        // The card is returned so the caller can add more rows to it.
        return card
    }

    /** Rename + emoji rows into a caller-made [card]. [founder] picks whether the scope reads
     *  "for everyone in the room" or "your own view of it". */
    fun faceRows(host: CrossroadsActivity, card: LinearLayout, room: RoomEntry, founder: Boolean) {
        // This one scope string is the subtitle of the emoji row and the end of the rename row's
        // subtitle.
        val scope = tr(if (founder) R.string.roomsettings_for_everyone_in_the_room_label
            else R.string.roomsettings_your_own_view_of_it_on_label)
        host.actionRow(card, tr(R.string.common_name_label), RoomRegistry.displayName(room) + " · " + scope) {
            host.promptRename(room)
        }
        host.actionRow(card, tr(R.string.roomsettings_picture_choose_an_emoji_label), scope) {
            host.pickIcon(room)
        }
    }

    /** The members row; the count is shown only when it is known (non-negative). */
    fun membersRow(host: CrossroadsActivity, card: LinearLayout, room: RoomEntry, memberCount: Int) {
        host.actionRow(card, tr(R.string.roomsettings_members_whitelist_moderators_label),
            if (memberCount >= 0) tr(R.string.roomsettings_in_the_room_format, memberCount) else "") {
            host.showMembers(room)
        }
    }
}
