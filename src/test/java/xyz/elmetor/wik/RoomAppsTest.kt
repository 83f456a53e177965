/*
 * Tests a room's apps through Robolectric against the stub server: browsing a public room's apps
 * from Discover, publishing, editing and deleting them as the founder, and an app's page with
 * update notices, reports, downloads and paged ratings. quay() seeds a public room founded by
 * "other" with an APK entry and a link entry, signs in and opens the room from Discover. It
 * returns the value the stub gives for the APK, which the tests use as the key into its notices,
 * reports and ratings maps under stub.lock. The helpers act on ShadowDialog's latest dialog and
 * wait for it before they fill or pick.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A room's apps: browsing them from its page, publishing them as its founder, and an app's own page. */
@RunWith(RobolectricTestRunner::class)
class RoomAppsTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub
    private lateinit var home: Activity
    /**
     * A getter, so it follows whichever activity home holds; reading it before home is set throws.
     */
    private val root get() = home.window.decorView

    private fun dialog() = ShadowDialog.getLatestDialog()

    /** Presses the positive button of the dialog on top. */
    private fun positive() = when (val d = dialog()) {
        is android.app.AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE)
        else -> (d as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
    }.performClick()

    /** Fills the text fields of the dialog on top with [texts], in order, and presses its positive button. */
    private fun fill(what: String, vararg texts: String) {
        // Waits for at least as many fields as texts. zip fills only the first texts.size fields,
        // in order, and leaves any extra fields as they are.
        AppFlow.waitFor(what) { dialog()?.isShowing == true && AppFlow.edits(dialog().window!!.decorView).size >= texts.size }
        AppFlow.edits(dialog().window!!.decorView).zip(texts).forEach { (e, t) -> e.setText(t) }
        positive()
    }

    /** Picks row [label] of the list dialog on top. */
    private fun pick(label: String) {
        // Breadth-first walk, one level of children at a time. The sequence ends when a level has
        // no children (ifEmpty gives null), and the first ListView found is used.
        fun list() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            generateSequence(listOf(d)) { vs -> vs.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }
                .flatten().filterIsInstance<ListView>().firstOrNull()
        }
        // Unlike the prefix match in RoomAdminTest, a row must equal label exactly.
        AppFlow.waitFor("the row $label") { list()?.let { l -> (0 until l.count).any { "${l.adapter.getItem(it)}" == label } } == true }
        val l = list()!!
        l.performItemClick(null, (0 until l.count).first { "${l.adapter.getItem(it)}" == label }, 0)
    }

    /** Public room Quay of another founder, holding APK Tide Table and link Harbour Docs, opened from Discover. */
    private fun quay(): String {
        // Seeded under the lock as a public room whose only member is its founder "other", so the
        // signed-in account reaches it only through Discover.
        val room = synchronized(stub.lock) {
            wikstub.WikStub.Room("quay", "quay", "Quay", "public", "personal", "en", "", emptyList(), "other", false, System.currentTimeMillis())
                .also { it.members["other"] = wikstub.WikStub.ROLE_FOUNDER; stub.rooms[it.id] = it }
        }
        // The returned value keys this app in the stub's notices, reports and ratings maps.
        val appRoom = stub.roomApps.add(room, "Tide Table")
        // The three-argument add gives the entry a URL, and tapping it must open that URL after
        // the disclaimer.
        stub.roomApps.add(room, "Harbour Docs", "https://docs.example.org/tides")
        home = AppFlow.home(AppFlow.signIn(stub.url))
        home.findViewById<View>(R.id.tab_discover).performClick()
        AppFlow.waitFor("Quay on Discover") { AppFlow.find(root, "Quay") != null }
        AppFlow.tap(root, "Quay")
        AppFlow.waitFor("the room's apps") { AppFlow.find(root, "Tide Table") != null && AppFlow.find(root, "Harbour Docs") != null }
        return appRoom
    }

    @Test
    fun aRoomsAppsOpenTheirPageOrTheirLinkAfterTheDisclaimer() {
        quay()
        AppFlow.tap(root, "Harbour Docs")
        // Tapping a link app first shows a disclaimer; its positive button lets the link open.
        AppFlow.waitFor("the disclaimer") { ShadowDialog.getLatestDialog()?.isShowing == true }
        positive()
        val opened = ArrayList<String?>()
        AppFlow.waitFor("the link in the browser") {
            // Drains every started activity until nextStartedActivity returns null and collects
            // their data strings. The view intent may not be the first one, and the wait repeats
            // until the link's URL shows up.
            generateSequence { shadowOf(home).nextStartedActivity }.mapTo(opened) { it.dataString }
            "https://docs.example.org/tides" in opened
        }
        AppFlow.tap(root, "Tide Table")
        // An APK entry opens its own page instead, recognised by its download button.
        AppFlow.waitFor("the app page") { AppFlow.find(root, tr(R.string.update_download_button)) != null }
    }

    @Test
    fun theFounderPublishesAnApkAndALink() {
        home = AppFlow.home(AppFlow.signIn(stub.url))
        AppFlow.createRoom(home, "Harbour")
        AppFlow.waitFor("the room in the rooms list") { runCatching { AppFlow.press(root, "Harbour") }.isSuccess }
        val add = tr(R.string.apps_add_app_label)
        AppFlow.waitFor("the add row") { AppFlow.find(root, add) != null }
        // Reads the stub's app JSON afresh under the lock on each call, so assertions see the
        // latest server state.
        val apps = { synchronized(stub.lock) { stub.roomApps.apps.map { it.json } } }
        // A link, then its label edited, then it deleted.
        AppFlow.tap(root, add)
        pick(tr(R.string.apps_external_link_label))
        // The link sheet's fields are filled in order: URL, label, description.
        fill("the link sheet", "https://docs.example.org", "Docs", "Tide tables")
        AppFlow.waitFor("the link listed") { AppFlow.find(root, "Docs") != null }
        // single() also requires exactly one app on the server.
        assertEquals("Tide tables", apps().single().getString("description"))
        AppFlow.tap(root, "Docs")
        pick(tr(R.string.apps_edit_label))
        // Two texts only: the URL and the new label.
        fill("the edit sheet", "https://docs.example.org", "Tide docs")
        AppFlow.waitFor("the label edited") { AppFlow.find(root, "Tide docs") != null }
        AppFlow.tap(root, "Tide docs")
        pick(tr(R.string.apps_delete_label))
        AppFlow.waitFor("the delete dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        positive()
        AppFlow.waitFor("the link gone") { apps().isEmpty() }
        // An APK picked from the phone, named and described.
        val apk = File(home.cacheDir, "tide.apk").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        AppFlow.waitFor("the add row again") { AppFlow.find(root, add) != null }
        AppFlow.tap(root, add)
        pick(tr(R.string.apps_upload_apk_label))
        val asked = shadowOf(home).nextStartedActivityForResult
        // Answers the APK picker with a file URI to the cached file.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(apk)))
        fill("the upload sheet", "Tide Table", "Tides of the quay")
        AppFlow.waitFor("the APK stored") { apps().size == 1 }
        val made = apps().single()
        // The server entry must record kind "apk", the typed name and description, and the file's
        // 3000-byte size.
        assertEquals(listOf("apk", "Tide Table", "Tides of the quay", 3000), listOf(made.get("kind"), made.get("name"), made.get("description"), made.get("size")))
        AppFlow.waitFor("the APK listed") { AppFlow.find(root, "Tide Table") != null }
    }

    @Test
    fun theAppPageTurnsUpdateNoticesOnReportsAndDownloads() {
        val appRoom = quay()
        AppFlow.tap(root, "Tide Table")
        val notify = tr(R.string.notify_row_label)
        AppFlow.waitFor("the app page") { AppFlow.find(root, notify) != null }
        AppFlow.tap(root, notify)
        // Turning notices on must add at least one notice for this app on the server.
        AppFlow.waitFor("the notices on") { synchronized(stub.lock) { stub.roomApps.notices[appRoom].orEmpty().isNotEmpty() } }
        // The report row's title names the server's host, taken from the stub URL.
        AppFlow.tap(root, tr(R.string.msgreport_reason_title_format, RoomRegistry.hostOf(stub.url)))
        fill("the report dialog", "It asks for my seed words")
        AppFlow.waitFor("the report sent") { ShadowToast.getTextOfLatestToast() == tr(R.string.apps_reported_toast) }
        // Exactly one report must be stored for this app, and it carries the typed reason.
        assertEquals("It asks for my seed words", synchronized(stub.lock) { stub.roomApps.reports[appRoom]!!.single().getString("reason") })
        AppFlow.tap(root, tr(R.string.update_download_button))
        AppFlow.waitFor("the download handed over") { ShadowToast.getTextOfLatestToast() == tr(R.string.download_starting_label) }
    }

    @Test
    fun theAppPageLoadsMoreRatings() {
        val appRoom = quay()
        synchronized(stub.lock) {
            // 51 ratings, rater0 to rater50, with created_at 1000 to 1050; the LinkedHashMap keeps
            // their insertion order.
            stub.roomApps.ratings[appRoom] = LinkedHashMap((0..50).associate { "rater$it" to JSONObject().put("stars", 4).put("comment", "review $it").put("created_at", 1000L + it) })
        }
        AppFlow.tap(root, "Tide Table")
        AppFlow.waitFor("the newest fifty ratings") { AppFlow.find(root, "review 50") != null }
        // Review 0 has the oldest created_at, 1000. It falls outside the first page and must not
        // show until more are loaded.
        assertEquals(null, AppFlow.find(root, "review 0"))
        // The more row reuses the users list's "more" label.
        AppFlow.tap(root, tr(R.string.wladmin_users_more_label))
        AppFlow.waitFor("the oldest rating") { AppFlow.find(root, "review 0") != null }
    }
}
