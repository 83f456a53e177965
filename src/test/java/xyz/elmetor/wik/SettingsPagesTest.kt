/*
 * Drives the signed-in home screen under Robolectric against the server held by the HubStub rule,
 * and reads or seeds that server's state only inside synchronized(stub.lock). Each test signs in
 * with AppFlow.signIn and reaches the home screen with AppFlow.home. It then taps views found by
 * their text and polls with AppFlow.waitFor until the stub or the latest dialog shows the expected
 * change. visitRoom runs a room visit and returns to the home screen, and the style test does this
 * both before and after picking styles. The badge test seeds stub.looks.badges for the only
 * account, then checks stub.looks.seen once the dialog is confirmed.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.AlertDialog
import android.provider.Settings
import androidx.test.platform.app.InstrumentationRegistry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings tab and the pages it opens: the emoji and icon styles, the battery row; badge pop-ups on the home screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    /**
     * A getter, not a stored value: stub is read from the rule each time it is used.
     */
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub

    /** Opens the hub's room from the home screen, its socket signed in, then leaves it for the home screen. */
    private fun visitRoom(home: Activity) {
        val room = AppFlow.openServerRoom(home)
        // Finishing the room does not by itself run the home screen's resume under the test
        // instrumentation.
        room.finish()
        // The resume is therefore called by hand, so the home screen runs the same code it would
        // on coming back from the room.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home)
    }

    /** The settings tab's appearance page. */
    private fun appearance(home: Activity) {
        AppFlow.tap(home.window.decorView, "\u2699\uFE0F")
        AppFlow.tap(home.window.decorView, tr(R.string.appearance_title))
    }

    @Test
    fun theEmojiStyleAndIconPackPickedAreKeptByTheAccount() {
        val home = AppFlow.home(AppFlow.signIn(stub.url))
        visitRoom(home)
        // Picks the first style that differs from the current one, so a kept value can only come
        // from this test's tap; first throws if every listed style equals the current one.
        val emoji = IconPackPrefs.EMOJI_THEMES.first { it != IconPackPrefs.getEmojiTheme(home) }
        val icons = IconPackPrefs.SYSTEM_THEMES.first { it != IconPackPrefs.getSystemTheme(home) }
        appearance(home)
        AppFlow.tap(home.window.decorView, emoji)
        AppFlow.tap(home.window.decorView, icons)
        AppFlow.tap(home.window.decorView, "\uD83C\uDFE0")
        visitRoom(home)
        // Reads the first account's stored prefs; the result is null when no account has prefs
        // yet, and empty when the key is missing.
        fun kept(key: String) = synchronized(stub.lock) { stub.accountPrefs.values.firstOrNull()?.optString(key) }
        // Both keys must match together, and the wait repeats until they do.
        AppFlow.waitFor("the styles kept by the account") { kept("emoji_theme") == emoji && kept("system_theme") == icons }
    }

    @Test
    fun aBadgeEarnedPopsUpOnTheHomeScreenAndIsMarkedSeen() {
        val first = AppFlow.signIn(stub.url)
        // single() fails the test unless exactly one account exists after sign-in.
        val account = synchronized(stub.lock) { stub.accounts.values.single() }
        val badge = JSONObject().put("id", "b1").put("name", "First words").put("rarity", "rare").put("score", 2)
        // Seeded before AppFlow.home, so the badge is already waiting when the home screen opens.
        synchronized(stub.lock) { stub.looks.badges[account] = arrayListOf(badge) }
        val home = AppFlow.home(first)
        AppFlow.waitFor("the badge") {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && AppFlow.find(it.window!!.decorView, "First words") != null } == true
        }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The set must equal exactly {"b1"}, so confirming the dialog marks this badge and no
        // other.
        AppFlow.waitFor("the badge seen at the hub") { synchronized(stub.lock) { stub.looks.seen[account].orEmpty() } == setOf("b1") }
        // A quest done in a room (QUEST_DONE on its socket) pops the next badge up there.
        synchronized(stub.lock) { stub.looks.badges[account]!!.add(JSONObject().put("id", "b2").put("name", "Regular").put("rarity", "common").put("score", 1)) }
        AppFlow.openServerRoom(home)
        // Sends the frame on every socket of the default room, so whichever one the opened room
        // holds receives it.
        synchronized(stub.lock) { stub.defaultRoom().sockets.keys.forEach { it.send(wikstub.WikStub.frame("QUEST_DONE", JSONObject().put("name", "Regular"))) } }
        AppFlow.waitFor("the quest's badge") {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && AppFlow.find(it.window!!.decorView, "Regular") != null } == true
        }
    }

    @Test
    fun theBatteryRowAsksAndroidToKeepWikOffBatteryOptimisation() {
        val home = AppFlow.home(AppFlow.signIn(stub.url))
        AppFlow.tap(home.window.decorView, "\u2699\uFE0F")
        // The row's text is the plural format with a quantity of 30; the wait ends only once that
        // exact text is shown.
        AppFlow.waitFor("the battery row") { AppFlow.find(home.window.decorView, trQty(R.plurals.sleep_off_format, 30)) != null }
        AppFlow.tap(home.window.decorView, tr(R.string.sleep_ask_title))
        // The next activity the home screen started must carry the system's
        // ignore-battery-optimisations request action.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(home).nextStartedActivity.action)
    }
}
