package xyz.elmetor.wik

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The wizard's wallet sign-in over every server the phone knows, and its end when none answers. */
@RunWith(RobolectricTestRunner::class)
class SignInEverywhereTest {
    private lateinit var lan: wikstub.WikStub
    private lateinit var vps: wikstub.WikStub

    @Before fun startStubs() {
        lan = wikstub.WikStub("Home").start()
        vps = wikstub.WikStub("Cloud").start()
        AppFlow.onWifi()
    }

    @After fun stopStubs() {
        AppFlow.close()
        lan.stop()
        vps.stop()
    }

    /** A first run's address step for a server at home and on the internet, given [lanUrl] and [vpsUrl]. */
    private fun addresses(lanUrl: String, vpsUrl: String): OnboardingActivity {
        val a = AppFlow.start() as OnboardingActivity
        a.findViewById<View>(R.id.btnOwnServer).performClick()
        AppFlow.waitFor("server type step") { AppFlow.step(a).findViewById<View>(R.id.rgServerType) != null }
        a.findViewById<RadioButton>(R.id.rbBoth).isChecked = true
        a.findViewById<View>(R.id.btnStep1Next).performClick()
        AppFlow.waitFor("address step") { AppFlow.step(a).findViewById<View>(R.id.etVps) != null }
        a.findViewById<EditText>(R.id.etLan).setText(lanUrl)
        a.findViewById<EditText>(R.id.etVps).setText(vpsUrl)
        a.findViewById<View>(R.id.btnValidate).performClick()
        return a
    }

    /** Taps Connect on the wallet step and picks the wallet on this phone. */
    private fun connect(a: OnboardingActivity) {
        AppFlow.waitFor("the wallet step") { AppFlow.step(a).findViewById<View>(R.id.btnConnect) != null }
        AppFlow.step(a).findViewById<View>(R.id.btnConnect).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.walletRowMwa).performClick()
    }

    @Test
    fun oneRunSignsInOnEveryServerGiven() {
        // A server at home and one on the internet: one Connect signs in on each in turn.
        val a = addresses(lan.url, AppFlow.atAddress(vps))
        connect(a)
        AppFlow.waitFor("a session on both servers") {
            WikPrefs.tokenFor(a, lan.url).isNotBlank() && WikPrefs.tokenFor(a, AppFlow.atAddress(vps)).isNotBlank()
        }
        AppFlow.home(a)
    }

    @Test
    fun theSetupFinishesWithoutSigningInWhenNoServerAnswers() {
        lan.stop(); vps.stop()
        val a = addresses(lan.url, vps.url)
        // The check fails; the same button then goes on without it.
        AppFlow.waitFor("the address error") { a.findViewById<View>(R.id.tvAddressError).visibility == View.VISIBLE }
        a.findViewById<View>(R.id.btnValidate).performClick()
        connect(a)
        val finish = tr(R.string.onboarding_finish_setup_button)
        AppFlow.waitFor("the offer to finish") {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.text == finish
        }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the setup to finish") { WikPrefs.isWizardComplete(a) }
        assertTrue(org.robolectric.Shadows.shadowOf(a).nextStartedActivity.component?.className == CrossroadsActivity::class.java.name)
    }
}
