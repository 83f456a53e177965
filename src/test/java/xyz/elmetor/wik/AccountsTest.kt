package xyz.elmetor.wik

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import wikphone.CodeScanner
import wikphone.Lan

/** Account pages of the settings tab: a desktop browser signed in from its pair QR, or from its pair link. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CodeScanner.Modules::class, CodeScanner.Scanning::class])
class AccountsTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub
    /** The phone's LAN, whose desktop is the stand-in. */
    private lateinit var lan: Lan

    @Before fun startLan() { lan = Lan(stub.url).start() }

    @After fun stopLan() = lan.stop()

    /** Types the browser's code into the code question and signs; gives the wallet it was signed in as. */
    private fun signBrowser(id: String): String {
        AppFlow.waitFor("the code question") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        AppFlow.edits(ask.window!!.decorView).first().setText(synchronized(stub.lock) { stub.pairing.pairs[id]!!.code })
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the browser signed in") { synchronized(stub.lock) { stub.pairing.pairs[id]!!.wallet.isNotEmpty() } }
        return synchronized(stub.lock) { stub.pairing.pairs[id]!!.wallet }
    }

    /** The desktop's LAN pair page on the stand-in's port, for the pair [id]. */
    private fun lanLink(id: String) = "http://192.168.1.20:${stub.url.substringAfterLast(':')}/pair.html#$id"

    @Test
    fun aScannedLanPairCodeSignsTheDesktopBrowserIn() {
        val home = AppFlow.home(AppFlow.signIn(stub.url))
        val id = stub.pairing.pair("Firefox on Linux")
        // The camera sees the desktop's pair code.
        System.setProperty("wik.qr", lanLink(id))
        try {
            AppFlow.tap(home.window.decorView, "\u2699\uFE0F")
            AppFlow.waitFor("the settings page") { AppFlow.find(home.window.decorView, tr(R.string.w164e_link_desktop_row_label)) != null }
            AppFlow.tap(home.window.decorView, tr(R.string.w164e_link_desktop_row_label))
            assertEquals(WikPrefs.getWalletAddress(home), signBrowser(id))
        } finally {
            System.clearProperty("wik.qr")
        }
    }

    @Test
    fun aLanPairLinkHandedOverByAPageSignsTheDesktopBrowserIn() {
        val home = AppFlow.home(AppFlow.signIn(stub.url))
        val id = stub.pairing.pair("Firefox on Linux")
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(lanLink(id))).addCategory(Intent.CATEGORY_BROWSABLE)
        val to = home.packageManager.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo
        AppFlow.launch(view.setClassName(home, to.name))
        assertEquals(WikPrefs.getWalletAddress(home), signBrowser(id))
    }
}
