/*
 * Covers sessions across several servers, using HubStub and extra WikStub servers. The first test
 * checks that the hosted first run signs in at the hub, which then shows up in the rooms list. The
 * second adds a server from home and signs in there through the wizard and the wallet row. The
 * last two cover the hub's picture becoming one's own face, and a picture seeded from a server
 * past an offline one. Extra stubs are started in each test and stopped in finally, so a failing
 * assertion does not leave them running.
 */
package xyz.elmetor.wik

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solana.mobilewalletadapter.standin.StandInWallet
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sessions across servers: the hosted hub joining the rooms, one server signed in from the home screen, the hub's picture. */
@RunWith(RobolectricTestRunner::class)
class AccountSessionsTest {
    @get:Rule val hub = HubStub()

    @Test
    fun theHostedShortcutSignsInAtTheHubWhichThenJoinsTheRooms() {
        // A first run opens on the hosted server's wallet step: one Connect signs in there.
        val a = AppFlow.signIn(hub.stub.url)
        // trimEnd makes a trailing slash on the stored address irrelevant to the comparison.
        assertEquals(hub.stub.url, WikPrefs.getVpsAddress(a).trimEnd('/'))
        AppFlow.waitFor("the hub in the rooms list") {
            // Joining counts as done once the room for the hub's URL has a non-blank server room
            // id.
            RoomRegistry.findByUrl(a, hub.stub.url)?.serverRoomId?.isNotBlank() == true
        }
        val root = AppFlow.home(a).window.decorView
        AppFlow.waitFor("the hub's room on screen") { AppFlow.find(root, "Wik stand-in") != null }
    }

    @Test
    fun aServerAddedWithoutASessionSignsInFromTheHomeScreen() {
        // Started outside try, so finally only stops a server that did start.
        val other = wikstub.WikStub("Beacon").start()
        try {
            // The same url is typed into the dialog and later used to read this server's token.
            val url = AppFlow.atAddress(other)
            val home = AppFlow.home(AppFlow.signIn(hub.stub.url))
            val root = home.window.decorView
            AppFlow.tap(root, tr(R.string.w125_add_a_server_title))
            // This is the appcompat AlertDialog, unlike the framework one the passkey tests cast
            // to.
            val ask = ShadowDialog.getLatestDialog() as AlertDialog
            AppFlow.edits(ask.window!!.decorView).first().setText(url)
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val signIn = tr(R.string.home_sign_in_label)
            AppFlow.waitFor("the sign-in row") { AppFlow.find(root, signIn) != null }
            AppFlow.tap(root, signIn)
            val wizard = AppFlow.launch(shadowOf(home).nextStartedActivity) as OnboardingActivity
            assertEquals(tr(R.string.onboarding_sign_in_to_this_server_label),
                wizard.findViewById<TextView>(R.id.tvWalletTitle).text.toString())
            AppFlow.step(wizard).findViewById<View>(R.id.btnConnect).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.walletRowMwa).performClick()
            // A non-blank token for the added url shows that the session was made on that server,
            // not on the hub.
            AppFlow.waitFor("a session on the added server") { WikPrefs.tokenFor(wizard, url).isNotBlank() }
            AppFlow.waitFor("the way back home") { wizard.isFinishing }
        } finally {
            other.stop()
        }
    }

    @Test
    fun theHubsPictureBecomesOnesFace() {
        val wallet = Base58.encode(StandInWallet.publicKey)
        synchronized(hub.stub.lock) {
            // Eight zero bytes stored under "image/png"; only the "img:face" value is checked,
            // never the image itself.
            hub.stub.files["face"] = "image/png" to ByteArray(8)
            hub.stub.avatars[wallet] = "img:face"
        }
        AppFlow.signIn(hub.stub.url)
        // Polls until IdentityIcon reports the hub's value as one's own.
        AppFlow.waitFor("the hub's picture as one's face") { IdentityIcon.valueOf("", true) == "img:face" }
    }

    /** A server heard holding no picture of one is seeded from the next server that holds it, past one that is offline. */
    @Test
    fun aPictureIsSeededPastAnOfflineServer() {
        // Sorting by serverKey puts the offline server before the holder in that order, so the
        // holder is reached only past it.
        val (offline, holder) = listOf(wikstub.WikStub().start(), wikstub.WikStub().start()).sortedBy { RoomRegistry.serverKey(AppFlow.atAddress(it)) }
        // Stopped straight away, so it is offline when the seed tries it.
        offline.stop()
        // Bytes 0 to 7, which no zero-filled file matches, so the check below proves these exact
        // bytes were copied.
        val png = ByteArray(8) { it.toByte() }
        synchronized(holder.lock) { holder.files["face"] = "image/png" to png }
        try {
            DisplayPrefs.avatarHeard(AppFlow.app, AppFlow.atAddress(offline), "img:face")
            DisplayPrefs.avatarHeard(AppFlow.app, AppFlow.atAddress(holder), "img:face")
            // The third server is heard with an empty value, meaning it holds no picture of one,
            // and it is the server that gets seeded.
            DisplayPrefs.avatarHeard(AppFlow.app, "https://elsewhere.example", "")
            AvatarSeed.maybe(AppFlow.app, "https://elsewhere.example")
            val kept = java.io.File(AppFlow.app.filesDir, "wik_my_avatar.png")
            // Polled rather than checked once, until the kept file holds exactly png.
            AppFlow.waitFor("the picture seeded from the server holding it") { kept.isFile && kept.readBytes().contentEquals(png) }
        } finally {
            // Only holder is stopped here, because offline was already stopped.
            holder.stop()
        }
    }
}
