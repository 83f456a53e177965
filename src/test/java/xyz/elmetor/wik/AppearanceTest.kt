package xyz.elmetor.wik

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The appearance page of the settings tab, and saving, restoring and resetting one's settings. */
@RunWith(RobolectricTestRunner::class)
class AppearanceTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub

    /** The appearance page, from the settings tab of a signed-in home screen. */
    private fun appearance(): CrossroadsActivity {
        val home = AppFlow.home(AppFlow.signIn(stub.url)) as CrossroadsActivity
        AppFlow.tap(home.window.decorView, "\u2699\uFE0F")
        AppFlow.waitFor("the appearance row") { AppFlow.find(home.window.decorView, tr(R.string.appearance_title)) != null }
        AppFlow.tap(home.window.decorView, tr(R.string.appearance_title))
        AppFlow.waitFor("the appearance page") { AppFlow.find(home.window.decorView, tr(R.string.theme_dark_label)) != null }
        return home
    }

    /** The lists under [v]. */
    private fun lists(v: View): List<ListView> = if (v is ListView) listOf(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { lists(g.getChildAt(it)) } }.orEmpty()

    /** In the open look picker, tries the row [row] on its sample, then confirms it. */
    private fun pick(row: String): TextView {
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        val list = lists(dlg.window!!.decorView).single()
        list.performItemClick(null, (0 until list.adapter.count).first { AppFlow.find(list.adapter.getView(it, null, list), row) != null }, 0)
        val sample = AppFlow.find(dlg.window!!.decorView, tr(R.string.appearance_sample_name_label)) as TextView
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        return sample
    }

    /** The room screen, opened from the rooms tab. */
    private fun room(home: CrossroadsActivity): MainActivity {
        AppFlow.tap(home.window.decorView, "\uD83C\uDFE0")
        AppFlow.waitFor("the room row") { AppFlow.find(home.window.decorView, "localhost") != null }
        AppFlow.tap(home.window.decorView, "localhost")
        return AppFlow.launch(shadowOf(home).nextStartedActivity) as MainActivity
    }

    @Test
    fun theAppearancePageSetsThemeFontAndDecorForEveryScreen() {
        val home = appearance()
        val root = home.window.decorView
        AppFlow.tap(root, tr(R.string.theme_dark_label))
        AppFlow.waitFor("the dark chip lit") {
            (AppFlow.find(root, tr(R.string.theme_dark_label)) as? TextView)?.currentTextColor ==
                ThemeModule.get().activeInk(ThemeModule.get().litText())
        }
        // The font chip rolls out the families, each tried on the sample before it is kept.
        AppFlow.tap(root, WikFonts.familyOf(DisplayPrefs.getFontFamily(home)).label)
        val sample = pick("Figtree")
        assertEquals(WikFonts.face(home, "figtree", sample.typeface.isBold), sample.typeface)
        assertEquals("figtree", DisplayPrefs.getFontFamily(home))
        AppFlow.waitFor("the header decoration row") { AppFlow.find(root, tr(R.string.decor_header_label)) != null }
        AppFlow.tap(root, tr(R.string.decor_none_label))
        pick(tr(R.string.decor_stars_label))
        assertEquals("stars", DisplayPrefs.getDecorHeader(home))
        // The look goes to the hub a moment later, and the next screen opens in the dark theme.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        AppFlow.waitFor("the look on the hub") {
            synchronized(stub.lock) { stub.wall.published.values.any { it.optString("decor_header") == "stars" && it.optString("font_family") == "figtree" } }
        }
        val screen = room(home)
        assertEquals(Configuration.UI_MODE_NIGHT_YES, screen.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun settingsAreSavedToTheAccountRestoredOnAnotherInstallAndReset() {
        val home = appearance()
        val root = home.window.decorView
        AppFlow.tap(root, SizeTokens.levelLabel(8))
        AppFlow.tap(root, "\u2699\uFE0F")
        AppFlow.waitFor("the save row") { AppFlow.find(root, tr(R.string.appearance_save_settings_label)) != null }
        AppFlow.tap(root, tr(R.string.appearance_save_settings_label))
        assertEquals(tr(R.string.appearance_settings_saved_toast), ShadowToast.getTextOfLatestToast())
        // The room screen sends the account its prefs, the snapshot with them.
        val first = room(home)
        fun kept() = synchronized(stub.lock) { stub.accountPrefs.values.firstOrNull()?.optString("snap_a_dev") }.orEmpty()
        AppFlow.waitFor("the snapshot on the account") { kept().contains("font_size_offset") }
        // Another install: nothing of the display settings on the phone until the account gives the snapshot back.
        first.finish()
        home.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals(6, DisplayPrefs.getFontOffset(home))
        room(home)
        AppFlow.waitFor("the snapshot back") { DisplayPrefs.hasSaved(home) }
        AppFlow.tap(root, "\u2699\uFE0F")
        for ((row, size) in listOf(tr(R.string.appearance_load_saved_label) to 8, tr(R.string.appearance_restore_defaults_label) to 6)) {
            AppFlow.waitFor("the row $row") { AppFlow.find(root, row) != null }
            AppFlow.tap(root, row)
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(size, DisplayPrefs.getFontOffset(home))
        }
        assertEquals(tr(R.string.appearance_settings_restored_toast), ShadowToast.getTextOfLatestToast())
    }
}
