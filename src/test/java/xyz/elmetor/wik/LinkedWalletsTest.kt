/*
 * Covers an account's linked wallets through the settings tab and sign-in. The first test
 * pre-links this phone's wallet to another account, then confirms the link at sign-in. It makes
 * this wallet the main one, removes the old owner's wallet and adds a third wallet, which stays
 * pending. Throughout, the latest showing dialog is read by finding its first ListView and the row
 * texts of its adapter. The second test makes wallet intents fail to resolve and checks that
 * sign-in offers an install button that opens the wallet's store page.
 */
package xyz.elmetor.wik

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.solana.mobilewalletadapter.standin.StandInWallet
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The wallets linked to an account: confirming a pending link, making one main, removing one, adding one. */
@RunWith(RobolectricTestRunner::class)
class LinkedWalletsTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub

    /**
     * Dismissed dialogs yield null, so the waits never act on a closed one.
     */
    private fun latest(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun list(): ListView? {
        // Depth-first; the first ListView found wins.
        fun walk(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        return latest()?.window?.decorView?.let(::walk)
    }

    /**
     * A SecureList.Rec row is read by its head text; any other row by its toString.
     */
    private fun rows(): List<String> = list()?.adapter?.let { a ->
        (0 until a.count).map { (a.getItem(it) as? SecureList.Rec)?.head?.toString() ?: a.getItem(it).toString() }
    }.orEmpty()

    /** Taps the row of the wallets list that reads [row]. */
    private fun pick(row: String) {
        AppFlow.waitFor("the row \"$row\"") { row in rows() }
        // `indexOf` needs an exact text match. The rows are read again here, after the wait.
        list()!!.performItemClick(null, rows().indexOf(row), 0)
    }

    /** Presses button [which] of the latest alert, the platform's or AppCompat's. */
    private fun press(which: Int) =
        ((latest() as? AlertDialog)?.getButton(which) ?: (latest() as android.app.AlertDialog).getButton(which)).performClick()

    @Test
    fun aLinkedWalletIsConfirmedMadeMainRemovedAndAnotherAdded() {
        // The phone's wallet address, derived from the public key.
        val mine = Base58.encode(StandInWallet.publicKey)
        // Two distinct 32-byte keys, with bytes 1..32 and 7..38, written in Base58 as wallet
        // addresses.
        val owner = Base58.encode(ByteArray(32) { (it + 1).toByte() })
        val added = Base58.encode(ByteArray(32) { (it + 7).toByte() })
        // The owner's account added this phone's wallet; it waits for that wallet to sign in.
        stub.wallets.link(owner, mine)
        val onboarding = AppFlow.signIn(stub.url)
        AppFlow.waitFor("the link question") { latest()?.let { AppFlow.find(it.window!!.decorView, tr(R.string.onboarding_link_this_wallet_title)) } != null }
        press(DialogInterface.BUTTON_POSITIVE)
        // Once confirmed, the server maps this wallet to the owner's account.
        AppFlow.waitFor("the link confirmed") { synchronized(stub.lock) { stub.accounts[mine] } == owner }
        val home = AppFlow.home(onboarding) as CrossroadsActivity
        val root = home.window.decorView
        AppFlow.tap(root, "\u2699\uFE0F")
        AppFlow.waitFor("the wallets row") { AppFlow.find(root, tr(R.string.app_cat_wallets)) != null }
        AppFlow.tap(root, tr(R.string.app_cat_wallets))
        pick(home.shortWallet(mine))
        // The positive button on this wallet's row makes it the main wallet, which a toast
        // confirms.
        press(DialogInterface.BUTTON_POSITIVE)
        AppFlow.waitFor("this wallet the main one") {
            ShadowToast.getTextOfLatestToast() == tr(R.string.home_is_the_main_wallet_now_toast_format, home.shortWallet(mine))
        }
        AppFlow.tap(root, tr(R.string.app_cat_wallets))
        pick(home.shortWallet(owner))
        // The neutral button removes the picked wallet.
        press(DialogInterface.BUTTON_NEUTRAL)
        // Checked by text search over what the server lists for this wallet.
        AppFlow.waitFor("the old main wallet removed") { owner !in stub.wallets.of(mine).toString() }
        pick(tr(R.string.wladmin_add_wallet_label))
        AppFlow.waitFor("the asking dialog") { latest()?.let { AppFlow.edits(it.window!!.decorView).isNotEmpty() } == true }
        AppFlow.edits(latest()!!.window!!.decorView).first().setText(added)
        press(DialogInterface.BUTTON_POSITIVE)
        // The added wallet shows in the list while the server records this wallet as its pending
        // owner.
        AppFlow.waitFor("the added wallet listed, pending") { home.shortWallet(added) in rows() && stub.wallets.pendingOwner(added) == mine }
        // The list also offers to copy the main wallet, named in its short form.
        AppFlow.waitFor("the main row") { tr(R.string.wladmin_copy_main_format, home.shortWallet(mine)) in rows() }
    }

    @Test
    fun withNoWalletAppTheSignInOffersToInstallOne() {
        // No app on the phone takes the wallet association, as when no wallet is installed.
        shadowOf(AppFlow.app).checkActivities(true)
        // With checkActivities on, Robolectric throws when no activity resolves an intent, as if
        // no wallet app were installed.
        val a = AppFlow.start() as OnboardingActivity
        AppFlow.step(a).findViewById<View>(R.id.btnConnect).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.walletRowMwa).performClick()
        AppFlow.waitFor("the install buttons") { a.findViewById<View>(R.id.btnInstallPhantom).isShown }
        // Turned off again so the store intent is recorded instead of failing.
        shadowOf(AppFlow.app).checkActivities(false)
        a.findViewById<View>(R.id.btnInstallPhantom).performClick()
        // The install button's intent must carry Phantom's store address.
        assertEquals(Wallets.storeUrl("phantom"), shadowOf(a).nextStartedActivity.dataString)
    }
}
