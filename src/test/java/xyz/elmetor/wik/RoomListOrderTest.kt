package xyz.elmetor.wik

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

/** The home screen's rooms list (a room no longer one's own is hidden, a starred one goes first) and a folder's picture. */
@RunWith(RobolectricTestRunner::class)
class RoomListOrderTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub

    /** Someone else's public room [name], with [me] in it when given. */
    private fun publicRoom(name: String, me: String?): wikstub.WikStub.Room = synchronized(stub.lock) {
        wikstub.WikStub.Room(name.lowercase(), name.lowercase(), name, "public", "personal", "en", "", listOf("boats"), "other", false, System.currentTimeMillis())
            .also { r ->
                r.members["other"] = wikstub.WikStub.ROLE_FOUNDER
                if (me != null) r.members[me] = wikstub.WikStub.ROLE_MEMBER
                stub.rooms[r.id] = r
            }
    }

    @Test
    fun aRoomOneLeftIsHiddenAndAStarredRoomGoesFirst() {
        val onboarding = AppFlow.signIn(stub.url)
        val me = AccountScope.ownerOf(AppFlow.app, stub.url)!!
        val bazaar = publicRoom("Bazaar", me)
        val agora = publicRoom("Agora", null)
        val home = AppFlow.home(onboarding)
        val root = home.window.decorView
        AppFlow.waitFor("the room one is in") { AppFlow.find(root, "Bazaar") != null }
        // Agora is starred from its page on Discover.
        home.findViewById<View>(R.id.tab_discover).performClick()
        AppFlow.waitFor("the public room") { AppFlow.find(root, "Agora") != null }
        AppFlow.tap(root, "Agora")
        AppFlow.waitFor("its star") { AppFlow.find(root, "\u2606") != null }
        AppFlow.tap(root, "\u2606")
        AppFlow.waitFor("the star on the server") { synchronized(stub.lock) { agora.id in stub.homeRooms.favourites[me].orEmpty() } }
        // Its founder lets this account into Agora, and Bazaar's takes it out; the lists are read again.
        synchronized(stub.lock) { agora.members[me] = wikstub.WikStub.ROLE_MEMBER; bazaar.members.remove(me) }
        AppFlow.tap(root, "\uD83C\uDFE0")
        val cm = AppFlow.app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(77)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LanWatch.DEBOUNCE_MS + 100))
        AppFlow.waitFor("Agora starred in the list") { AppFlow.find(root, "\u2605 Agora") != null }
        // Bazaar only the public rooms list now: kept on the phone, its row hidden.
        assertNull(AppFlow.find(root, "Bazaar"))
        assertTrue(RoomRegistry.load(home).any { it.serverRoomId == bazaar.id })
        // The starred room comes first, though the phone learnt of it last.
        val shown = AppFlow.texts(root)
        val first = RoomRegistry.displayName(RoomRegistry.load(home).first())
        assertTrue("$shown", shown.indexOf("\u2605 Agora") in 0 until shown.indexOf(first))
        // A room's rail leaves the hidden room out too.
        AppFlow.tap(root, "\u2605 Agora")
        val rail = (AppFlow.launch(shadowOf(home).nextStartedActivity) as MainActivity).window.decorView
        AppFlow.waitFor("the rail") { AppFlow.find(rail, first) != null }
        assertNull(AppFlow.find(rail, "Bazaar"))
    }

    /** Native graphics, so the picked picture decodes for the crop dialog. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aFolderGetsAPictureOnAPaidPlan() {
        Robolectric.setupContentProvider(RoomScreenTest.Picked::class.java, "xyz.elmetor.wik.test.picked")
        val onboarding = AppFlow.signIn(stub.url)
        // A host admin grants this wallet a paid plan, whose caps allow folder pictures.
        stub.admins.add(AccountScope.ownerOf(AppFlow.app, stub.url)!!)
        WikApi.call(AppFlow.app, stub.url, "POST", "/me/dev/tier",
            JSONObject().put("wallet", WikPrefs.getWalletAddress(onboarding)).put("tier", "premium"))
        val home = AppFlow.home(onboarding)
        val room = AppFlow.openServerRoom(home)
        val root = room.window.decorView
        AppFlow.tap(root, tr(R.string.chat_new_folder_label))
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        AppFlow.edits(ask.window!!.decorView).first().setText("Docs")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the folder's chip") { AppFlow.find(root, "Docs") != null }
        // The long press offers an emoji or a photo; the photo is picked, cropped and sent.
        AppFlow.press(root, "Docs")
        AppFlow.waitFor("the choice") { (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.performItemClick(null, 1, 0)
        val asked = shadowOf(room).nextStartedActivityForResult
        shadowOf(room).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://xyz.elmetor.wik.test.picked/docs.png")))
        AppFlow.waitFor("the crop dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the picture saved") { ShadowToast.getTextOfLatestToast() == tr(R.string.roomsettings_picture_saved_toast) }
        val icon = synchronized(stub.lock) { stub.defaultRoom().folders.single().optString("icon") }
        assertTrue(icon, icon.startsWith("img:") && synchronized(stub.lock) { icon.removePrefix("img:") in stub.files })
        // FOLDER_UPDATED brings the picture back, and the chip draws it before the name.
        AppFlow.waitFor("the chip's picture") { (AppFlow.find(root, "Docs") as? TextView)?.compoundDrawablesRelative?.get(0) != null }
    }
}
