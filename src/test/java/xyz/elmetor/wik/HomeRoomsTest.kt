package xyz.elmetor.wik

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

/** The home screen's rooms: servers added by address, a room asked for or deleted, a LAN scan. */
@RunWith(RobolectricTestRunner::class)
class HomeRoomsTest {
    private lateinit var stub: wikstub.WikStub
    private lateinit var second: wikstub.WikStub

    @Before fun startStubs() {
        stub = wikstub.WikStub().start()
        second = wikstub.WikStub("Beacon").start()
        System.setProperty("wik.hub", stub.url)
        AppFlow.onWifi()
    }

    @After fun stopStubs() {
        AppFlow.close()
        System.clearProperty("wik.hub")
        System.clearProperty("wik.scan.ports")
        runCatching { stub.stop() }
        second.stop()
    }

    /** Types [text] into the latest dialog's field and takes it. */
    private fun answer(text: String) {
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        AppFlow.edits(ask.window!!.decorView).first().setText(text)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun toasted(text: String) = AppFlow.waitFor("the toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun addsServersByAddressDeletesAFoundedRoomAndAsksForOne() {
        val home = AppFlow.home(AppFlow.signIn(stub.url))
        val root = home.window.decorView
        val add = tr(R.string.w125_add_a_server_title)
        fun type(address: String) {
            AppFlow.waitFor("the add row") { AppFlow.find(root, add) != null }
            AppFlow.tap(root, add)
            answer(address)
        }
        // A blank address is not asked; one where nothing answers is refused; a Wik server is added.
        type(" ")
        type("localhost:1")
        toasted(tr(R.string.common_could_not_reach_format, "localhost"))
        type(second.url)
        toasted(tr(R.string.home_added_toast_format, "Beacon"))
        AppFlow.waitFor("the added room in the list") { AppFlow.find(root, "Beacon") != null }

        // The founder deletes a room from its settings; the server no longer holds it.
        AppFlow.createRoom(home, "Harbour")
        AppFlow.waitFor("the room's settings") { runCatching { AppFlow.press(root, "Harbour") }.isSuccess }
        val delete = tr(R.string.home_delete_this_room_label)
        AppFlow.waitFor("the delete row") { AppFlow.find(root, delete) != null }
        AppFlow.tap(root, delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toasted(tr(R.string.home_deleted_toast))
        assertTrue(synchronized(stub.lock) { stub.rooms.values.none { it.name == "Harbour" } })

        // The server stops letting this account create rooms; a network change re-reads the list,
        // which then offers to ask for a room instead.
        AppFlow.tap(root, "\uD83C\uDFE0")
        AppFlow.waitFor("the rooms tab") { AppFlow.find(root, tr(R.string.roomcreate_title_label)) != null }
        stub.homeRooms.barred.add(AccountScope.ownerOf(home, stub.url)!!)
        val cm = AppFlow.app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(77)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LanWatch.DEBOUNCE_MS + 100))
        val ask = tr(R.string.home_ask_for_a_room_label)
        AppFlow.waitFor("the ask-for-a-room row") { AppFlow.find(root, ask) != null }
        AppFlow.tap(root, ask)
        answer("Lagoon")
        toasted(tr(R.string.home_request_sent_toast))
        assertEquals("Lagoon", synchronized(stub.lock) { stub.homeRooms.requests.single().name })
    }

    @Test
    fun aDeadAddressScansItsHostAndTheServerFoundGoesFirst() {
        System.setProperty("wik.scan.ports", "${stub.url.substringAfterLast(':')},${second.url.substringAfterLast(':')}")
        val home = AppFlow.home(AppFlow.signIn(stub.url))
        val root = home.window.decorView
        AppFlow.waitFor("the room's settings") { runCatching { AppFlow.press(root, "localhost") }.isSuccess }
        // The room's server stops answering; testing its address looks for Wik servers on its host.
        stub.stop()
        val addresses = tr(R.string.roomsettings_addresses_label)
        AppFlow.waitFor("the addresses row") { AppFlow.find(root, addresses) != null }
        AppFlow.tap(root, addresses)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        AppFlow.waitFor("the servers found") { ShadowDialog.getLatestDialog() is android.app.AlertDialog }
        val found = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(1, found.listView.adapter.count)
        found.listView.performItemClick(null, 0, 0)
        // The server found is now the room's first address.
        AppFlow.tap(root, "\uD83C\uDFE0")
        AppFlow.waitFor("the room's settings again") { runCatching { AppFlow.press(root, "localhost") }.isSuccess }
        AppFlow.waitFor("the addresses row") { AppFlow.find(root, addresses) != null }
        AppFlow.tap(root, addresses)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        assertEquals(second.url.removePrefix("http://"), list.getItem(0))
    }
}
