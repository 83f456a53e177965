/*
 * Tests the launch path, each test starting a fresh WikStub and publishing its URL in the
 * "wik.hub" system property. AppFlow.start returns whichever activity the launcher opened, and the
 * tests check its type before going on. The wizard tests move to the address step and drive its
 * validation button. The set-up test marks the wizard complete first, so the launcher goes to the
 * home screen instead.
 */
package xyz.elmetor.wik

import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The program's start: the launcher, the first run's wizard, and the home screen once set up. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var stub: wikstub.WikStub

    /**
     * Runs before each test, so every test has its own server.
     */
    @Before fun startStub() {
        stub = wikstub.WikStub().start()
        // Set after start(), so the property always names a running server.
        System.setProperty("wik.hub", stub.url)
    }

    @After fun stopStub() {
        // AppFlow is closed before the property is cleared and the server stopped.
        AppFlow.close()
        System.clearProperty("wik.hub")
        stub.stop()
    }

    private fun step(a: OnboardingActivity): View = AppFlow.step(a)

    private fun toAddressStep(a: OnboardingActivity) = AppFlow.toAddressStep(a)

    @Test
    fun firstRunLandsInTheOnboardingWizard() {
        val a = AppFlow.start()
        assertTrue("the start opened ${a.javaClass.simpleName}", a is OnboardingActivity)
        assertNotNull(step(a as OnboardingActivity).findViewById<View>(R.id.btnConnect))
    }

    @Test
    fun addressStepRefusesAnEmptyOrUnreachableAddress() {
        val a = AppFlow.start() as OnboardingActivity
        toAddressStep(a)
        val address = a.findViewById<EditText>(R.id.etVps)
        // An empty address is refused at once on the field's layout, with no server call and no
        // waiting.
        address.setText("")
        a.findViewById<View>(R.id.btnValidate).performClick()
        assertEquals(tr(R.string.onboarding_enter_your_vps_address_label), a.findViewById<TextInputLayout>(R.id.tilVps).error)
        // Binds a free port and closes it at once, giving an address that was just free and now
        // has no listener.
        val closed = ServerSocket(0).use { it.localPort }
        address.setText("http://localhost:$closed")
        a.findViewById<View>(R.id.btnValidate).performClick()
        val error = a.findViewById<View>(R.id.tvAddressError)
        // The unreachable error appears asynchronously, so it is polled for.
        AppFlow.waitFor("the unreachable message") { error.visibility == View.VISIBLE }
        // After the failure the wizard stays on the address step.
        assertTrue(step(a).findViewById<View>(R.id.etVps) != null)
    }

    @Test
    fun addressStepAcceptsTheStubServer() {
        val a = AppFlow.start() as OnboardingActivity
        toAddressStep(a)
        a.findViewById<EditText>(R.id.etVps).setText(stub.url)
        a.findViewById<View>(R.id.btnValidate).performClick()
        AppFlow.waitFor("the wallet step") { step(a).findViewById<View>(R.id.btnConnect) != null }
        // A reachable address is saved as the VPS address before the wallet step shows.
        assertEquals(stub.url, WikPrefs.getVpsAddress(a))
    }

    @Test
    fun setUpStartOpensTheHomeScreenAndItsPages() {
        // Set before AppFlow.start, so the launcher skips the wizard.
        WikPrefs.setWizardComplete(AppFlow.app, true)
        val home = AppFlow.start()
        assertTrue("the start opened ${home.javaClass.simpleName}", home is CrossroadsActivity)
        val root = home.window.decorView
        AppFlow.tap(root, "\uD83D\uDD0D")
        AppFlow.waitFor("the Discover page") { (home as CrossroadsActivity).pageDiscover.visibility == View.VISIBLE }
        AppFlow.tap(root, "\u2699\uFE0F")
        val account = tr(R.string.wallet_wik_account_label)
        AppFlow.waitFor("the settings page") { AppFlow.find(root, account) != null }
        // Signed out, its wallet row opens the wallet step.
        AppFlow.tap(root, tr(R.string.wallet_connect_wallet_label))
        // Signed out, the connect row starts OnboardingActivity instead of opening a dialog.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }
}
