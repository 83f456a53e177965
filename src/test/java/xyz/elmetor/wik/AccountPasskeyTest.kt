/*
 * Drives the first run's account screens against HubStub with the TestPasskeys shadow. It checks
 * that creating an account registers one passkey and shows 12 words that rebuild the account's
 * address, that the passkey and the words each sign in again with a new token, that a wrong word
 * is refused without touching the token, and that a wallet the hub already knows is imported under
 * a new name. The helpers chain in order: open taps a button and launches the AccountActivity,
 * create fills it in and reads the words dialog, signedIn hands the OK result back to the wizard,
 * and login goes back to the buttons. session asks the stub which wallet the stored token belongs
 * to.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import wikphone.TestPasskeys

/** A Wik account at the hub from the first run's account buttons, with the phone's passkeys. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestPasskeys.Shadow::class])
class AccountPasskeyTest {
    @get:Rule val hub = HubStub()
    @get:Rule val passkeys = TestPasskeys
    private val stub get() = hub.stub

    /** Taps the first run's account button [id] and opens the account screen it asks for. */
    private fun open(a: OnboardingActivity, id: Int): AccountActivity {
        // The button is clicked only after it becomes visible, so the click lands on a shown
        // control.
        AppFlow.waitFor("the account buttons") { a.findViewById<View>(id).visibility == View.VISIBLE }
        a.findViewById<View>(id).performClick()
        // Under Robolectric the click only records the started intent on the shadow, so
        // AppFlow.launch is needed to get a running AccountActivity.
        return AppFlow.launch(shadowOf(a).nextStartedActivity) as AccountActivity
    }

    /** Waits for [acc] to close signed in, and hands that to the wizard. */
    private fun signedIn(a: OnboardingActivity, acc: AccountActivity) {
        AppFlow.waitFor("the account screen to close") { acc.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(acc).resultCode)
        // Robolectric does not deliver activity results by itself; without this call the wizard
        // never receives the account screen's OK.
        shadowOf(a).receiveResult(acc.intent, Activity.RESULT_OK, null)
    }

    /** The address the app's session at the hub is for. */
    private fun session(): String? =
        stub.signIn.session(WikPrefs.tokenFor(AppFlow.app, stub.url), System.currentTimeMillis())?.wallet

    /** Creates [name] from the first run's create button; gives the 12 words shown once. */
    private fun create(a: OnboardingActivity, name: String): List<String> {
        val acc = open(a, R.id.btnAccountCreate)
        AppFlow.edits(acc.window.decorView).first().setText(name)
        AppFlow.tap(acc.window.decorView, tr(R.string.account_create_button))
        AppFlow.waitFor("the words") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val shown = ShadowDialog.getLatestDialog() as AlertDialog
        // The words arrive as one text that starts with "1. ", with one numbered word per line;
        // for example, the line "3. foo" yields "foo". single fails if no text, or more than one
        // text, starts that way.
        val words = AppFlow.texts(shown.window!!.decorView).single { it.startsWith("1. ") }
            .lines().filter { it.isNotBlank() }.map { it.substringAfter(". ") }
        // The words dialog is dismissed before waiting for the account screen to close.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        signedIn(a, acc)
        return words
    }

    @Test
    fun aNewAccountGetsAPasskeyAndShowsItsTwelveWords() {
        val a = AppFlow.start() as OnboardingActivity
        val words = create(a, "alice")
        val made = synchronized(stub.lock) { stub.wikAccounts.accounts["alice"]!! }
        assertEquals(12, words.size)
        // The keys rebuilt from the shown words must give the address the hub stored, which shows
        // the words really belong to this account.
        assertEquals(made.address, AccountKeys.fromWords(words.map { it.toCharArray() }, Bip39.wordList(a))!!.address)
        assertEquals(1, made.passkeys.size)
        assertEquals(made.address, session())
    }

    /** The first run back on its account buttons after an account was made, and the login screen. */
    private fun login(a: OnboardingActivity): AccountActivity {
        // Back takes the wizard from the step after creation back to its account buttons, where
        // the login button is.
        a.onBackPressedDispatcher.onBackPressed()
        return open(a, R.id.btnAccountLogin)
    }

    @Test
    fun thePasskeySignsIn() {
        val a = AppFlow.start() as OnboardingActivity
        create(a, "bob")
        // This is the token from the create step, and each later sign-in must replace it.
        val before = WikPrefs.tokenFor(a, stub.url)
        val acc = login(a)
        AppFlow.tap(acc.window.decorView, tr(R.string.account_login_passkey_button))
        signedIn(a, acc)
        assertNotEquals(before, WikPrefs.tokenFor(a, stub.url))
        assertEquals(synchronized(stub.lock) { stub.wikAccounts.accounts["bob"]!!.address }, session())
    }

    @Test
    fun theTwelveWordsRecoverTheAccountAndAWrongWordIsRefused() {
        val a = AppFlow.start() as OnboardingActivity
        val words = create(a, "carol")
        val before = WikPrefs.tokenFor(a, stub.url)
        val acc = login(a)
        val typed = AppFlow.edits(acc.window.decorView).first()
        // Eleven of the real words, followed by a twelfth word that replaces the last one.
        typed.setText((words.take(11) + "wikwik").joinToString(" "))
        AppFlow.tap(acc.window.decorView, tr(R.string.account_recover_button))
        AppFlow.waitFor("the refusal") { AppFlow.find(acc.window.decorView, tr(R.string.account_err_bad_words)) != null }
        // The refused attempt must leave the stored token unchanged.
        assertEquals(before, WikPrefs.tokenFor(a, stub.url))
        typed.setText(words.joinToString(" "))
        AppFlow.tap(acc.window.decorView, tr(R.string.account_recover_button))
        signedIn(a, acc)
        assertNotEquals(before, WikPrefs.tokenFor(a, stub.url))
        assertEquals(synchronized(stub.lock) { stub.wikAccounts.accounts["carol"]!!.address }, session())
    }

    @Test
    fun aWalletThatSignedInHereIsImportedWithItsWordsAndAPasskey() {
        // A fixed phrase: one word repeated eleven times, followed by a twelfth word.
        val words = "abandon ".repeat(11) + "about"
        val wallet = AccountKeys.fromWords(words.split(" ").map { it.toCharArray() }, Bip39.wordList(AppFlow.app))!!.address
        // The words' wallet has signed in here before, as a wallet with no Wik account.
        synchronized(stub.lock) { stub.accounts[wallet] = wallet }
        val a = AppFlow.start() as OnboardingActivity
        val acc = open(a, R.id.btnAccountLogin)
        // Destructures the login screen's first two text fields, the words and then the name; this
        // throws if fewer than two fields exist.
        val (typed, name) = AppFlow.edits(acc.window.decorView)
        typed.setText(words)
        name.setText("dave")
        AppFlow.tap(acc.window.decorView, tr(R.string.account_import_button))
        signedIn(a, acc)
        val made = synchronized(stub.lock) { stub.wikAccounts.accounts["dave"]!! }
        assertEquals(wallet, made.address)
        assertEquals(1, made.passkeys.size)
        assertEquals(wallet, session())
    }
}
