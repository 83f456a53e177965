/*
 * Checks that choosing a language served by the hub changes the app's own texts. The test puts a
 * German word pack on the hub and opens the hub's room, after which the served languages become
 * known. It then picks "Deutsch" in the appearance page's language chooser and waits until the
 * chooser itself shows the German title.
 */
package xyz.elmetor.wik

import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import java.util.zip.CRC32
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The app's language, whose word packs only the hub serves: the stand-in is the hub at
 * https://localhost:443 ([TlsHub]), as RoomRegistry.isHubOrigin asks of it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["wikstub"])
class LanguageTest {
    @get:Rule val hub = TlsHub(443)

    @Test
    fun aLanguageTheHubServesIsChosenAndTheScreensTextsComeFromItsPack() {
        // The English source text that the pack entry is tied to.
        val english = tr(R.string.appearance_language_title)
        // The entry carries the CRC32 of that English text as eight lowercase hex digits. It is
        // computed here from the current string so it matches exactly.
        val crc = CRC32().apply { update(english.toByteArray()) }.value
        val pack = JSONObject().put("strings", JSONObject()
            .put("appearance_language_title", JSONArray().put("Sprache").put("%08x".format(crc))))
        // Stored before sign-in, so the pack is already on the hub when the app asks for
        // languages.
        synchronized(hub.stub.lock) { hub.stub.configSets["l10n_de"] = "1" to pack }
        val home = AppFlow.home(AppFlow.signIn(hub.stub.url)) as CrossroadsActivity
        // Opening the server room and closing it at once is enough for the served languages to
        // arrive.
        AppFlow.openServerRoom(home).finish()
        AppFlow.waitFor("the hub's languages") { ConfigSets.Languages.served().isNotEmpty() }
        AppFlow.tap(home.window.decorView, "\u2699\uFE0F")
        AppFlow.waitFor("the appearance row") { AppFlow.find(home.window.decorView, tr(R.string.appearance_title)) != null }
        AppFlow.tap(home.window.decorView, tr(R.string.appearance_title))
        AppFlow.waitFor("the language button") { home.findViewById<TextView>(R.id.btnLanguage)?.isShown == true }
        fun chooser(): AlertDialog {
            home.findViewById<TextView>(R.id.btnLanguage)!!.performClick()
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        val list = chooser().listView
        // Each row's view is built with getView and searched for "Deutsch", instead of assuming
        // the row's position.
        list.performItemClick(null, (0 until list.adapter.count).first { AppFlow.find(list.adapter.getView(it, null, list), "Deutsch") != null }, 0)
        AppFlow.waitFor("the German pack") { ConfigSets.l10nPack()?.tag == "de" }
        // `chooser()` opens a fresh dialog on every poll, so the newest dialog reflects the loaded
        // pack.
        AppFlow.waitFor("the chooser in German") { AppFlow.find(chooser().window!!.decorView, "Sprache") != null }
    }
}
