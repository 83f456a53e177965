package xyz.elmetor.wik

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The host's admin pages of the settings tab, and what the home, Discover and profile pages show, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class HostAdminTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub

    /** A public room of someone else in [language], with a post in it. */
    private fun publicRoom(name: String, language: String): wikstub.WikStub.Room = synchronized(stub.lock) {
        wikstub.WikStub.Room(name, name.lowercase(), name, "public", "personal", language, "", listOf("boats"), "other", false, System.currentTimeMillis())
            .also { r ->
                r.members["other"] = wikstub.WikStub.ROLE_FOUNDER
                stub.rooms[r.id] = r
                stub.publish(r, "MSG_BROADCAST", stub.newPost(r, "other", "Other", "", JSONObject(), System.currentTimeMillis()).put("text", "ahoy"))
            }
    }

    private fun latest(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun list(d: Dialog?): ListView? {
        fun walk(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        return d?.window?.decorView?.let(::walk)
    }

    private fun rows(d: Dialog?): List<String> = list(d)?.adapter?.let { a ->
        (0 until a.count).map { (a.getItem(it) as? SecureList.Rec)?.head?.toString() ?: a.getItem(it).toString() }
    }.orEmpty()

    /** Taps the first row of the latest list dialog that holds [part]. */
    private fun pick(part: String) {
        AppFlow.waitFor("a row with \"$part\"") { rows(latest()).any { part in it } }
        list(latest())!!.let { l -> l.performItemClick(null, rows(latest()).indexOfFirst { part in it }, 0) }
    }

    /** Types [text] into the latest asking dialog and takes it. */
    private fun answer(text: String) {
        AppFlow.waitFor("the asking dialog") { latest()?.let { AppFlow.edits(it.window!!.decorView).isNotEmpty() } == true }
        val d = latest() as androidx.appcompat.app.AlertDialog
        AppFlow.edits(d.window!!.decorView).first().setText(text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun anOwnerKeepsTheHostFromTheSettingsTab() {
        val onboarding = AppFlow.signIn(stub.url)
        val wallet = WikPrefs.getWalletAddress(onboarding)
        stub.admins.add(AccountScope.ownerOf(AppFlow.app, stub.url)!!)
        publicRoom("Quay", "en")
        val home = AppFlow.home(onboarding)
        val root = home.window.decorView
        // The room's socket brings the server's feature flags, review among them.
        AppFlow.waitFor("the server's room") { AppFlow.find(root, "localhost") != null }
        // The row of the server's room, under the activity card that the host's name heads.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        all(root).filter { it is android.widget.TextView && it.text.toString() == "localhost" }
            .firstNotNullOf { t -> generateSequence(t) { it.parent as? View }.firstOrNull { it.isClickable } }.performClick()
        val room = AppFlow.launch(shadowOf(home).nextStartedActivity)
        AppFlow.waitFor("the room's socket") { AppFlow.find(room.window.decorView, "Wik stand-in") != null }
        room.finish()
        AppFlow.tap(root, "\u2699\uFE0F")
        AppFlow.waitFor("the owner's rows") { AppFlow.find(root, tr(R.string.reserved_names_title)) != null }
        for ((row, name) in listOf(R.string.reserved_names_title to "harbour", R.string.common_topics_label to "Sailing", R.string.apps_category_label to "Kites")) {
            AppFlow.tap(root, tr(row))
            AppFlow.waitFor("the list") { rows(latest()).size > 1 }
            list(latest())!!.performItemClick(null, 0, 0)
            answer(name)
            AppFlow.waitFor("$name listed again") { rows(latest()).any { it.startsWith(name) } }
            latest()!!.dismiss()
        }
        AppFlow.tap(root, tr(R.string.wladmin_active_users_row_label))
        AppFlow.waitFor("the users grid") { rows(latest()).any { tr(R.string.wladmin_users_you_label) + " · " in it } }
        latest()!!.dismiss()
        AppFlow.tap(root, tr(R.string.home_tier_for_title_format, tr(R.string.common_wallet_address_placeholder)))
        answer(wallet)
        pick("Premium")
        AppFlow.waitFor("the tier granted") { stub.host.tierOf(wallet) == "premium" }
        // The treasury of a public room, from its page on Discover.
        home.findViewById<View>(R.id.tab_discover).performClick()
        AppFlow.waitFor("the public room") { AppFlow.find(root, "Quay") != null }
        AppFlow.tap(root, "Quay")
        AppFlow.waitFor("the treasury row") { AppFlow.find(root, tr(R.string.w163c_treasury_label)) != null }
        AppFlow.tap(root, tr(R.string.w163c_treasury_label))
        AppFlow.waitFor("the empty treasury") { latest()?.let { AppFlow.find(it.window!!.decorView, tr(R.string.w163c_treasury_none_label)) } != null }
    }

    @Test
    fun homeDiscoverAndProfileShowWhatTheServerHolds() {
        val onboarding = AppFlow.signIn(stub.url)
        val account = AccountScope.ownerOf(AppFlow.app, stub.url)!!
        val quay = publicRoom("Quay", "en")
        publicRoom("Hafen", "de")
        synchronized(stub.lock) {
            val r = stub.defaultRoom()
            // More posts than anyone else: the top of the activity rank.
            repeat(3) { stub.publish(r, "MSG_BROADCAST", stub.newPost(r, account, "Me", "", JSONObject(), System.currentTimeMillis()).put("text", "#harbour at dawn")) }
        }
        stub.host.app(quay, "Tide Table", "misc")
        val home = AppFlow.home(onboarding) as CrossroadsActivity
        val root = home.window.decorView
        // The activity card of a newcomer lists the public rooms being posted in.
        AppFlow.waitFor("the activity card") { AppFlow.find(root, "Hafen") != null }
        AppFlow.waitFor("the wallet chip") { home.ivWallet.drawable != null }
        // Discover draws the public rooms held when it opens.
        AppFlow.waitFor("the server's rooms") { home.mServers.values.any { it.publicRooms.size == 2 } }
        home.findViewById<View>(R.id.tab_discover).performClick()
        AppFlow.waitFor("the listed app") { AppFlow.find(root, "Tide Table") != null }
        home.mDiscoverSearchBox!!.requestFocus()
        AppFlow.waitFor("the suggestions") { AppFlow.texts(root).count { it == "Tide Table" } == 2 && AppFlow.find(root, "#harbour") != null }
        home.mDiscoverSearchBox!!.clearFocus()
        // The language filter keeps the rooms in the languages picked.
        fun spinner(v: View): View? = v as? CrossroadsActivityLanguageSpinner ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { spinner(g.getChildAt(it)) } }
        AppFlow.waitFor("the language filter") { spinner(root) != null }
        spinner(root)!!.performClick()
        AppFlow.waitFor("the languages") { rows(latest()).size == 2 }
        list(latest())!!.performItemClick(null, 0, 0)
        (latest() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("only the German room") { AppFlow.find(root, "Quay") == null && AppFlow.find(root, "Hafen") != null }
        // The settings tab: the shop's tiers with their prices, and the profile with its rank word.
        AppFlow.tap(root, "\u2699\uFE0F")
        AppFlow.waitFor("the shop rows") { AppFlow.find(root, "0.1 SOL") != null }
        AppFlow.tap(root, home.shortWallet(WikPrefs.getWalletAddress(home)))
        AppFlow.waitFor("the profile's rank word") {
            latest()?.let { d -> AppFlow.texts(d.window!!.decorView).any { tr(R.string.home_profile_rank_top10_label) in it } } == true
        }
    }
}
