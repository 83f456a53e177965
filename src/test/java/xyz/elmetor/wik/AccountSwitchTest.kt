package xyz.elmetor.wik

import android.content.Intent
import android.view.View
import com.solana.mobilewalletadapter.standin.StandInWallet
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Another wallet signing in where the first one's session ended: the first one's data leaves the phone. */
@RunWith(RobolectricTestRunner::class)
class AccountSwitchTest {
    @get:Rule val hub = HubStub()

    @Test
    fun anotherWalletSigningInWipesTheFirstWalletsRoomPosts() {
        val onboarding = AppFlow.signIn(hub.stub.url)
        val first = AccountScope.ownerOf(AppFlow.app, hub.stub.url)!!
        fun post(text: String) = synchronized(hub.stub.lock) {
            val r = hub.stub.defaultRoom()
            hub.stub.newPost(r, "other", "Other", "", JSONObject(), System.currentTimeMillis()).put("text", text)
                .also { hub.stub.publish(r, "MSG_BROADCAST", it) }.getString("id")
        }
        val post = post("harbour at noon")
        val home = AppFlow.home(onboarding)
        AppFlow.waitFor("the server's room in the list") { AppFlow.find(home.window.decorView, "localhost") != null }
        AppFlow.tap(home.window.decorView, "localhost")
        val room = AppFlow.launch(shadowOf(home).nextStartedActivity)
        val server = RoomRegistry.serverKey(hub.stub.url)
        fun kept(account: String, id: String) = RoomStore.get(AppFlow.app).keyOf(server, account, id) != null
        AppFlow.waitFor("the post kept on the phone") { kept(first, post) }
        room.finish()
        // The server ends the session; the wallet on the phone is now another one.
        hub.stub.signIn.end(WikPrefs.tokenFor(AppFlow.app, hub.stub.url))
        StandInWallet.reset()
        // The room's socket (its row counts the other's post unread) is refused, which takes the session off the phone.
        AppFlow.tap(home.window.decorView, "localhost · 1")
        AppFlow.launch(shadowOf(home).nextStartedActivity)
        AppFlow.waitFor("the session dropped") { WikPrefs.tokenFor(AppFlow.app, hub.stub.url).isBlank() }
        val again = AppFlow.launch(Intent(AppFlow.app, CrossroadsActivity::class.java))
        val root = again.window.decorView
        AppFlow.waitFor("the sign-in row") { AppFlow.find(root, tr(R.string.home_sign_in_label)) != null }
        AppFlow.tap(root, tr(R.string.home_sign_in_label))
        val wizard = AppFlow.launch(shadowOf(again).nextStartedActivity) as OnboardingActivity
        AppFlow.step(wizard).findViewById<View>(R.id.btnConnect).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.walletRowMwa).performClick()
        AppFlow.waitFor("a session as the other wallet") { AccountScope.ownerOf(AppFlow.app, hub.stub.url) != first }
        AppFlow.waitFor("the first wallet's post gone from the phone") { !kept(first, post) }
        // The first room screen's socket still speaks for the first wallet: what it hears now is not kept for it.
        val second = AccountScope.ownerOf(AppFlow.app, hub.stub.url)!!
        val late = post("after the switch")
        AppFlow.waitFor("the late post kept for the new wallet") { kept(second, late) }
        assertFalse(kept(first, late))
    }
}
