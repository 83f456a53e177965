package xyz.elmetor.wik

import android.Manifest
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration

/**
 * The phone-side guards: the app lock, the rotation lock, the permission disclosures, the memory ring.
 */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @get:Rule val hub = HubStub()

    @Test
    fun theAppLockSwitchedOnInSettingsCoversWikUntilTheScreenLockPasses() {
        // The keyguard shadow is told the device has a screen lock before the app lock is switched
        // on.
        shadowOf(AppFlow.app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val home = AppFlow.home(AppFlow.signIn(hub.stub.url))
        AppFlow.tap(home.window.decorView, "\u2699\uFE0F")
        val lock = tr(R.string.biometric_app_lock_label)
        AppFlow.tap(home.window.decorView, lock)
        // The on state is looked for only among the texts of the lock label's parent, so another
        // row's On does not count.
        AppFlow.waitFor("the lock shown on") { AppFlow.texts(AppFlow.find(home.window.decorView, lock)!!.parent as View).contains(tr(R.string.appearance_on_label)) }
        // Wik goes to the background (every screen stops) for some minutes, then is opened again.
        val screens = ActivityLifecycleMonitorRegistry.getInstance()
        // performStop runs with (false, "left") on each screen paused, resumed or started, so they
        // stop without being destroyed.
        listOf(Stage.PAUSED, Stage.RESUMED, Stage.STARTED).flatMap { screens.getActivitiesInStage(it) }.forEach {
            ReflectionHelpers.callInstanceMethod<Any?>(it, "performStop", ClassParameter.from(Boolean::class.javaPrimitiveType, false), ClassParameter.from(String::class.java, "left"))
        }
        // Six minutes pass on the system clock as the time away, before Wik is opened again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        while (shadowOf(AppFlow.app).nextStartedActivity != null) Unit // the launches already seen
        val again = AppFlow.start()
        AppFlow.waitFor("the device prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        val decor = again.window.decorView as ViewGroup
        // The cover is taken as the decor's last child; its 10_000 elevation keeps it drawn above
        // the screen's content.
        val cover = decor.getChildAt(decor.childCount - 1)
        assertEquals(10_000f, cover.elevation)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The prompt's success removes the cover, so the wait ends once it has no parent.
        AppFlow.waitFor("the cover gone") { cover.parent == null }
    }

    @Test
    fun theRotationSwitchHoldsTheScreenUprightOrLetsItTurn() {
        val home = AppFlow.home(AppFlow.signIn(hub.stub.url))
        val root = home.window.decorView
        AppFlow.tap(root, "\u2699\uFE0F")
        AppFlow.tap(root, tr(R.string.appearance_title))
        // The option labelled [word] is tapped inside the rotation row, then onResume is called by
        // hand so the orientation is applied before it is read.
        fun pick(word: Int): Int {
            AppFlow.waitFor("the rotation row") { AppFlow.find(root, tr(R.string.rotate_allow_label)) != null }
            AppFlow.tap(AppFlow.find(root, tr(R.string.rotate_allow_label))!!.parent as View, tr(word))
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(home)
            return home.requestedOrientation
        }
        // Off holds portrait; On gives SCREEN_ORIENTATION_USER, which follows the user's rotation
        // setting.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, pick(R.string.appearance_off_label))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, pick(R.string.appearance_on_label))
    }

    /** The disclosure titled [title] shows; its Allow is tapped. */
    private fun allow(title: Int) {
        // The latest dialog must be the disclosure: its title is asserted present before Allow is
        // pressed.
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotNull(AppFlow.find(d.window!!.decorView, tr(title)))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun wikExplainsANearbyRoomsAndAVoiceNotesPermissionBeforeAndroidAsks() {
        val home = AppFlow.home(AppFlow.signIn(hub.stub.url))
        AppFlow.tap(home.window.decorView, tr(R.string.nearby_host_a_nearby_room_label))
        allow(R.string.nearby_disclose_title)
        // The request must list exactly NearbyDirect.permissions(), in the same order.
        AppFlow.waitFor("the nearby permission asked") { shadowOf(home).lastRequestedPermission?.requestedPermissions?.toList() == NearbyDirect.permissions().toList() }
        val room = AppFlow.openServerRoom(home)
        // Views are found by content description; more than one may carry it, so the first one
        // shown is clicked.
        val mic = ArrayList<View>().also { room.window.decorView.findViewsWithText(it, tr(R.string.voice_record_cd), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        mic.first { it.isShown }.performClick()
        allow(R.string.mic_disclose_title)
        AppFlow.waitFor("the microphone asked") { shadowOf(room).lastRequestedPermission?.requestedPermissions?.toList() == listOf(Manifest.permission.RECORD_AUDIO) }
    }

    @Test
    fun theMemoryRingKeepsASampleOfTheHomeScreenMade() {
        // WikMem starts once a process, in the first test's data folder: started again in this one's.
        WikMem.resetForTest()
        WikMem.start(AppFlow.app)
        AppFlow.home(AppFlow.signIn(hub.stub.url))
        // The wait polls this file until the Crossroads screen's create event has been written.
        val ring = File(AppFlow.app.filesDir, "wikmem/wikmem.log")
        AppFlow.waitFor("the home screen's sample in the ring") { ring.isFile && ring.readText().contains("event=create screen=Crossroads") }
    }
}
