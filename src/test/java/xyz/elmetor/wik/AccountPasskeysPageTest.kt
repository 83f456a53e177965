/*
 * Checks the account rows of the settings tab over TlsHub. One test lists the account's passkey
 * and removes it after confirmation. The other requests the account's deletion and then expects
 * the row to show the date the hub recorded. settings walks the whole first-run create flow: it
 * confirms the words dialog, hands RESULT_OK to the wizard, and opens the home screen's settings
 * tab. Each test therefore starts signed in with exactly one passkey. Every step waits on the
 * screen or on the stub's state before it acts.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import wikphone.TestPasskeys

/**
 * The account rows of the settings tab for a Wik account made on the first run: its passkeys, and
 * its deletion. The deletion row is only for an https hub, so the stand-in hub serves TLS ([TlsHub]).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestPasskeys.Shadow::class], instrumentedPackages = ["wikstub"])
class AccountPasskeysPageTest {
    @get:Rule val passkeys = TestPasskeys
    @get:Rule val hub = TlsHub()
    private val stub get() = hub.stub

    /** The dialog on top, once it shows. */
    private fun dialog(): AlertDialog {
        // Re-reads the latest dialog on each poll, because a newer dialog can replace an earlier
        // one, and waits until it is an AlertDialog that is showing.
        AppFlow.waitFor("a dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Makes account [name] from the first run's create button; the home screen opened on its settings tab. */
    private fun settings(name: String): CrossroadsActivity {
        val a = AppFlow.start() as OnboardingActivity
        AppFlow.waitFor("the account buttons") { a.findViewById<View>(R.id.btnAccountCreate).visibility == View.VISIBLE }
        a.findViewById<View>(R.id.btnAccountCreate).performClick()
        val acc = AppFlow.launch(shadowOf(a).nextStartedActivity) as AccountActivity
        AppFlow.edits(acc.window.decorView).first().setText(name)
        AppFlow.tap(acc.window.decorView, tr(R.string.account_create_button))
        // Confirms the words dialog without reading the words.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the account screen to close") { acc.isFinishing }
        // Without this the wizard never gets the account screen's result.
        shadowOf(a).receiveResult(acc.intent, Activity.RESULT_OK, null)
        val home = AppFlow.home(a) as CrossroadsActivity
        // The settings tab's control carries this string as its text.
        AppFlow.tap(home.window.decorView, "\u2699\uFE0F")
        return home
    }

    @Test
    fun thePasskeyIsListedAndRemovedBehindTheStepUp() {
        val home = settings("alice")
        val row = tr(R.string.account_passkeys_title)
        AppFlow.waitFor("the passkey row") { AppFlow.find(home.window.decorView, row) != null }
        AppFlow.tap(home.window.decorView, row)
        val page = AppFlow.launch(shadowOf(home).nextStartedActivity).window.decorView
        // single fails the test unless the account holds exactly one passkey.
        val p = synchronized(stub.lock) { stub.wikAccounts.accounts["alice"]!!.passkeys.single() }
        // A passkey with an empty label is looked for as "#" followed by its id; for example, id 7
        // is looked for as "#7".
        AppFlow.waitFor("the passkey listed") { AppFlow.find(page, p.label.ifEmpty { "#" + p.id }) != null }
        AppFlow.tap(page, tr(R.string.common_remove_button))
        // Confirms the step-up dialog; the hub must hold no passkey only after this step.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the list emptied") { AppFlow.find(page, tr(R.string.account_passkeys_none_label)) != null }
        // Besides the empty-list label on screen, the hub itself must have dropped the passkey.
        assertEquals(0, synchronized(stub.lock) { stub.wikAccounts.accounts["alice"]!!.passkeys.size })
    }

    @Test
    fun theDeletionIsRequestedBehindTheStepUpAndTheRowTellsItsDate() {
        val home = settings("bob")
        val root = home.window.decorView
        AppFlow.waitFor("the delete row") { AppFlow.find(root, tr(R.string.home_delete_account_label)) != null }
        AppFlow.tap(root, tr(R.string.home_delete_account_label))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the request at the hub") { synchronized(stub.lock) { stub.wikAccounts.deletions.isNotEmpty() } }
        // Each deletion value is a pair whose second part is the request time; single fails if
        // more than one request was made.
        val at = synchronized(stub.lock) { stub.wikAccounts.deletions.values.single().second }
        val format = R.string.home_deletion_requested_format
        AppFlow.waitFor("the requested row") {
            // The row is matched against the format filled with the hub's time, rendered by
            // dateText in the format's own text locale.
            AppFlow.find(root, tr(format, AccountDeletion.dateText(at, WikStrings.textLocale(format)))) != null
        }
    }
}
