/*
 * Drives a room's settings page through Robolectric against the stub server held by the HubStub
 * rule, and checks each change both on the stub's room, read under stub.lock, and in the phone's
 * RoomRegistry. Each test must call settings() first: it sets the lateinit home and root that the
 * tap helpers read, and it returns the server's room, whose fields the later waits watch. The
 * dialog helpers act on ShadowDialog's latest dialog. Each step therefore waits for the dialog it
 * expects before it types, picks or presses a button. One test renames the room and gives it a
 * picture; the other whitelists a wallet and an @name, then removes that member.
 */
package xyz.elmetor.wik

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A room's settings page from the home screen: its name and picture, then its members and whitelist. */
@RunWith(RobolectricTestRunner::class)
class RoomAdminTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub
    /**
     * Set only by settings(); reading home or root before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var home: android.app.Activity
    private lateinit var root: View

    /** Signs in, makes room Harbour and opens its settings with a long press; returns the server's room. */
    private fun settings(): wikstub.WikStub.Room {
        home = AppFlow.home(AppFlow.signIn(stub.url))
        root = home.window.decorView
        AppFlow.createRoom(home, "Harbour")
        // runCatching turns a failed press into a retry, so the wait keeps trying until the room's
        // row exists and the long press lands.
        AppFlow.waitFor("the room in the rooms list") { runCatching { AppFlow.press(root, "Harbour") }.isSuccess }
        // The founder's rows say they change the room for everyone once the server's copy is read.
        AppFlow.waitFor("the founder's settings") { AppFlow.find(root, "Harbour · " + tr(R.string.roomsettings_for_everyone_in_the_room_label)) != null }
        // Found by name under the lock; first() throws if no room is called Harbour. The waits
        // below read this same object's name and members, expecting the stub's changes to show
        // there.
        return synchronized(stub.lock) { stub.rooms.values.first { it.name == "Harbour" } }
    }

    private fun dialog() = ShadowDialog.getLatestDialog()

    /** Clicks button [which] of the dialog on top. */
    private fun button(which: Int) = when (val d = dialog()) {
        is android.app.AlertDialog -> d.getButton(which)
        is androidx.appcompat.app.AlertDialog -> d.getButton(which)
        else -> error("no alert dialog")
    }.performClick()

    /** Types [text] in the dialog on top and presses its positive button. */
    private fun type(what: String, text: String) {
        // Waits for a showing dialog with at least one text field, so the text never goes into a
        // dialog that has not opened yet.
        AppFlow.waitFor(what) { dialog()?.isShowing == true && AppFlow.edits(dialog().window!!.decorView).isNotEmpty() }
        AppFlow.edits(dialog().window!!.decorView).first().setText(text)
        button(DialogInterface.BUTTON_POSITIVE)
    }

    /** Picks the row starting with [label] in the list dialog on top. */
    private fun pick(what: String, label: String) {
        fun list() = dialog()?.takeIf { it.isShowing }?.window?.decorView?.let { listIn(it) }
        // Rows match by prefix of the item's text, so a member row such as bob's matches on the
        // name alone; the first match is clicked.
        AppFlow.waitFor(what) { list()?.let { l -> (0 until l.count).any { "${l.adapter.getItem(it)}".startsWith(label) } } == true }
        val l = list()!!
        l.performItemClick(null, (0 until l.count).first { "${l.adapter.getItem(it)}".startsWith(label) }, 0)
    }

    /**
     * Depth-first search that returns the first ListView under the view, or null if there is none.
     */
    private fun listIn(v: View): ListView? = when (v) {
        is ListView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { listIn(v.getChildAt(it)) }
        else -> null
    }

    /** Native graphics, so the picked picture decodes for the crop dialog. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theFounderRenamesTheRoomAndGivesItAPictureForEveryone() {
        // Registers the test's provider under the authority of the content URI that is later
        // handed back as the picked photo, so opening that URI reaches it.
        Robolectric.setupContentProvider(RoomScreenTest.Picked::class.java, "xyz.elmetor.wik.test.picked")
        val room = settings()
        AppFlow.tap(root, tr(R.string.common_name_label))
        type("the room name dialog", "Quay")
        AppFlow.waitFor("the name on the server") { synchronized(stub.lock) { room.name } == "Quay" }
        AppFlow.waitFor("the saved toast") { ShadowToast.getTextOfLatestToast() == tr(R.string.home_saved_for_everyone_toast) }
        // The rename must also reach the phone's registry entry for the same server room, not only
        // the server.
        assertTrue(RoomRegistry.load(AppFlow.app).any { it.serverRoomId == room.id && it.name == "Quay" })
        // Deleting it asks about the room as it now stands.
        AppFlow.tap(root, tr(R.string.home_delete_this_room_label))
        // The delete question's title is built from the new name, which shows that the page was
        // redrawn. It is dismissed, not confirmed, so the room stays.
        AppFlow.waitFor("the delete question") { dialog()?.isShowing == true && AppFlow.find(dialog().window!!.decorView, tr(R.string.apps_delete_title_format, "Quay")) != null }
        dialog().dismiss()
        AppFlow.tap(root, tr(R.string.common_picture_upload_a_photo_label))
        // The picture row starts a picker for a result; the test answers it with RESULT_OK and the
        // provider's PNG URI.
        val asked = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(asked.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.parse("content://xyz.elmetor.wik.test.picked/harbour.png")))
        AppFlow.waitFor("the crop dialog") { (dialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true }
        button(DialogInterface.BUTTON_POSITIVE)
        AppFlow.waitFor("the picture saved") { ShadowToast.getTextOfLatestToast() == tr(R.string.roomsettings_picture_saved_toast) }
        val icon = RoomRegistry.load(AppFlow.app).first { it.serverRoomId == room.id }.icon
        // The saved icon is "img:" followed by a file key, and that key must exist in the stub's
        // stored files.
        assertTrue(icon.startsWith("img:") && synchronized(stub.lock) { icon.removePrefix("img:") in stub.files })
    }

    @Test
    fun theFounderWhitelistsAWalletAndAUsernameThenRemovesAMember() {
        val room = settings()
        // Two different 32-byte keys as Base58 strings. The stub's name wall maps "bob" to the
        // second, so "@bob" resolves to it.
        val wallet = Base58.encode(ByteArray(32) { 7 })
        val bob = Base58.encode(ByteArray(32) { 9 })
        synchronized(stub.lock) { stub.wall.names["bob"] = bob }
        val members = tr(R.string.roomsettings_members_whitelist_moderators_label)
        val whitelist = tr(R.string.home_whitelist_label)
        AppFlow.tap(root, members)
        pick("the members", whitelist)
        type("the wallet question", wallet)
        AppFlow.waitFor("the wallet let in") { synchronized(stub.lock) { wallet in room.members } }
        // The members list comes back after each change; an @name is looked up and confirmed first.
        pick("the members again", whitelist)
        type("the wallet question", "@bob")
        // An @name is looked up first and confirmed in a framework AlertDialog before the member
        // is added.
        AppFlow.waitFor("bob's confirmation") { (dialog() as? android.app.AlertDialog)?.isShowing == true }
        button(DialogInterface.BUTTON_POSITIVE)
        AppFlow.waitFor("bob let in") { synchronized(stub.lock) { room.members[bob] } == wikstub.WikStub.ROLE_MEMBER }
        // The members list now has a row for bob; picking it asks whether to remove him.
        pick("bob among the members", "bob")
        AppFlow.waitFor("the remove question") { (dialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true }
        button(DialogInterface.BUTTON_POSITIVE)
        AppFlow.waitFor("bob removed") { synchronized(stub.lock) { bob !in room.members } }
        // After the removal the founder and the first wallet remain, so only the founder and
        // member roles are left.
        assertEquals(setOf(wikstub.WikStub.ROLE_FOUNDER, wikstub.WikStub.ROLE_MEMBER), synchronized(stub.lock) { room.members.values.toSet() })
    }
}
