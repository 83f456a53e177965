package xyz.elmetor.wik

import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The rooms rail of the room screen: its rooms, folders and pins, kept on the account (the hub's prefs). */
@RunWith(RobolectricTestRunner::class)
class RoomRailTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub

    /** Long-presses [chip] on the rail and picks [op], then [then] in the next list when given. */
    private fun edit(room: MainActivity, chip: String, op: String, then: String? = null) {
        AppFlow.press(room.window.decorView, chip)
        for (row in listOfNotNull(op, then)) {
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == row }, 0)
        }
    }

    @Test
    fun roomsArePinnedAndFolderedOnTheRailAndTheAccountKeepsIt() {
        val home = AppFlow.home(AppFlow.signIn(stub.url))
        AppFlow.createRoom(home, "Quay")
        AppFlow.waitFor("the room made") { ShadowToast.getTextOfLatestToast() == tr(R.string.home_added_toast_format, "Quay") }
        AppFlow.tap(home.window.decorView, "localhost")
        val room = AppFlow.launch(shadowOf(home).nextStartedActivity) as MainActivity
        val root = room.window.decorView
        // The room's socket names it; the other room of the phone stands beside it on the rail.
        AppFlow.waitFor("both rooms on the rail") { AppFlow.find(root, "Wik stand-in") != null && AppFlow.find(root, "Quay") != null }
        edit(room, "Quay", tr(R.string.chat_rail_pin_label))
        edit(room, "Quay", tr(R.string.chat_rail_new_folder_label), "Wik stand-in")
        val folder = tr(R.string.chat_rail_folder_format, "Wik stand-in, Quay")
        AppFlow.waitFor("the folder's chip") { AppFlow.find(root, folder) != null && AppFlow.find(root, "Quay") == null }
        AppFlow.tap(root, folder)
        AppFlow.waitFor("the folder's rooms") { AppFlow.find(root, "Quay") != null }
        val ids = synchronized(stub.lock) { listOf(stub.defaultRoom().id, stub.rooms.values.first { it.name == "Quay" }.id) }
        fun kept(key: String) = synchronized(stub.lock) { stub.accountPrefs.values.firstOrNull()?.optString(key) }.orEmpty()
        AppFlow.waitFor("the folder and the pin on the account") {
            ids.all { kept("rail_groups").contains("hub/$it") } && kept("rail_pins").contains("hub/${ids[1]}")
        }
        assertEquals(RailGroups.wireValue(room), kept("rail_groups"))
    }
}
