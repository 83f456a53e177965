package xyz.elmetor.wik

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The account rows of the settings tab for a Wik account made on the first run: its passkeys, and
 * its deletion. The deletion row is only for an https hub, so the stand-in hub serves TLS with a key
 * the JVM trusts while these run. The app's HTTP clients are made once per Robolectric sandbox, and
 * a sandbox is shared by the classes of one config: naming the stand-in's package as instrumented
 * gives this class one of its own, whose clients are all made trusting that key.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestPasskeys.Shadow::class], instrumentedPackages = ["wikstub"])
class AccountPasskeysPageTest {
    @get:Rule val passkeys = TestPasskeys
    private lateinit var stub: wikstub.WikStub

    /** Starts the stand-in as the hub over TLS, its key trusted (as HubStub does over plain HTTP). */
    @Before fun startHub() {
        trust.forEach { (k, v) -> System.setProperty(k, v) }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASS.toCharArray()) } }
        val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        km.init(keys, PASS.toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(km.keyManagers, null, null) }
        stub = wikstub.WikStub().useHttps(tls.socketFactory).start()
        System.setProperty("wik.hub", stub.url)
        AppFlow.onWifi()
    }

    /** Forgets the trust and the hub, and stops the stand-in. */
    @After fun stopHub() {
        (trust.keys + "wik.hub").forEach { System.clearProperty(it) }
        stub.stop()
    }

    /** The dialog on top, once it shows. */
    private fun dialog(): AlertDialog {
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
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the account screen to close") { acc.isFinishing }
        shadowOf(a).receiveResult(acc.intent, Activity.RESULT_OK, null)
        val home = AppFlow.home(a) as CrossroadsActivity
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
        val p = synchronized(stub.lock) { stub.wikAccounts.accounts["alice"]!!.passkeys.single() }
        AppFlow.waitFor("the passkey listed") { AppFlow.find(page, p.label.ifEmpty { "#" + p.id }) != null }
        AppFlow.tap(page, tr(R.string.common_remove_button))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the list emptied") { AppFlow.find(page, tr(R.string.account_passkeys_none_label)) != null }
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
        val at = synchronized(stub.lock) { stub.wikAccounts.deletions.values.single().second }
        val format = R.string.home_deletion_requested_format
        AppFlow.waitFor("the requested row") {
            AppFlow.find(root, tr(format, AccountDeletion.dateText(at, WikStrings.textLocale(format)))) != null
        }
    }

    companion object {
        private const val PASS = "wikwik"

        /** The hub's TLS key, for localhost, made once by the JDK's keytool. */
        private val store: File by lazy {
            File.createTempFile("hub", ".p12").also {
                it.delete()
                it.deleteOnExit()
                ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "hub",
                    "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", it.path,
                    "-storetype", "PKCS12", "-storepass", PASS).inheritIO().start().waitFor()
            }
        }

        /** The JVM's trust store settings that name it. */
        private val trust get() = mapOf(
            "javax.net.ssl.trustStore" to store.path,
            "javax.net.ssl.trustStorePassword" to PASS,
            "javax.net.ssl.trustStoreType" to "PKCS12",
        )
    }
}
