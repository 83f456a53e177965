package xyz.elmetor.wik

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app's own calls against the stand-in server: wallet sign-in, room creation, the room socket. */
@RunWith(RobolectricTestRunner::class)
class StubFlowTest {
    private lateinit var stub: wikstub.WikStub

    @Before fun startStub() {
        stub = wikstub.WikStub().start()
        System.setProperty("wik.hub", stub.url)
        AppFlow.onWifi()
    }

    @After fun stopStub() {
        System.clearProperty("wik.hub")
        stub.stop()
    }

    private lateinit var onboarding: OnboardingActivity

    /** A first run's wallet step, signed in through the wallet on this phone; returns the session token. */
    private fun signIn(): String {
        onboarding = AppFlow.signIn(stub.url)
        return WikPrefs.tokenFor(onboarding, stub.url)
    }

    @Test
    fun walletStepSignsInToTheServerAndStoresTheSession() {
        val token = signIn()
        assertTrue(token.isNotBlank())
    }

    @Test
    fun homeScreenListsARoomCreatedThroughTheApp() {
        signIn()
        val home = AppFlow.home(onboarding)
        val root = home.window.decorView
        AppFlow.createRoom(home, "Harbour")
        // A long press on the room's row in the rooms list opens its settings, where it can be left.
        AppFlow.waitFor("the room in the rooms list") { runCatching { AppFlow.press(root, "Harbour") }.isSuccess }
        AppFlow.waitFor("the room's settings") { AppFlow.find(root, tr(R.string.roomsettings_forget_this_room_label)) != null }
    }

    @Test
    fun aMessageSentOnTheSocketComesBackInTheRoomHistory() {
        val token = signIn()
        val session = AuthSession("stand-in wallet", "test phone", token, System.currentTimeMillis() + 3_600_000)
        val room = RoomInfo(stub.url, "PERSONAL", "routing_external")
        fun socket(got: MutableList<WsMessage>) = ConnectionModule(AppFlow.app, object : ConnectionModule.Callback {
            override fun onStateChanged(state: String) {}
            override fun onMessageReceived(message: WsMessage) { got.add(message) }
            override fun onAuthExpired(reason: String) {}
            override fun onKicked(reason: String) {}
            override fun onRoomRefused(reason: String) {}
            override fun getSession() = session
            override fun getRoomInfo() = room
        })
        val first = Collections.synchronizedList(ArrayList<WsMessage>())
        val a = socket(first).also { it.connect("test") }
        AppFlow.waitFor("the first socket's AUTH_OK") { a.getState() == "AUTHENTICATED" }
        assertTrue(a.trySend(WsMessage.MsgSend("hello harbour")))
        AppFlow.waitFor("the message back") { first.any { it is WsMessage.MsgBroadcast && it.text == "hello harbour" } }
        a.disconnect()
        val second = Collections.synchronizedList(ArrayList<WsMessage>())
        val b = socket(second).also { it.connect("test") }
        AppFlow.waitFor("the second socket's AUTH_OK") { second.any { it is WsMessage.AuthOk } }
        val history = second.filterIsInstance<WsMessage.AuthOk>().first().history
        assertTrue(history.any { it is WsMessage.HistoryItem.Message && it.text == "hello harbour" })
        b.disconnect()
    }

    @Test
    fun aServersRefusalReachesTheCallerAsItsErrorWord() {
        val refused = try {
            WikApi.call(AppFlow.app, stub.url, "GET", "/me", bearer = "not-a-session")
            null
        } catch (e: ApiError) { e }
        assertTrue(refused != null && refused.code == 401 && refused.error == "invalid_token")
    }
    @Test
    fun anInviteLinkFromOutsideTheAppJoinsItsRoom() {
        signIn()
        AppFlow.home(onboarding)
        val quay = synchronized(stub.lock) {
            wikstub.WikStub.Room("quay-id", "quay", "Quay", "private", "personal", "", "", emptyList(), "someone", false, System.currentTimeMillis())
                .also { it.members["someone"] = wikstub.WikStub.ROLE_FOUNDER; stub.rooms[it.id] = it }
        }
        val link = "https://" + RoomRegistry.hostOf(stub.url) + "/invite/" + stub.invite("quay")
        val home = AppFlow.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link), AppFlow.app, CrossroadsActivity::class.java))
        AppFlow.waitFor("the join question") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the room opened") {
            generateSequence { shadowOf(home).nextStartedActivity }.any { it.component?.className == MainActivity::class.java.name }
        }
        assertTrue(synchronized(stub.lock) { "someone" in quay.members && quay.members.size == 2 })
    }
}
