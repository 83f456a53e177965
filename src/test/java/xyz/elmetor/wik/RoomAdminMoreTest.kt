package xyz.elmetor.wik

import android.app.Dialog
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork

/** The owner's call log from the whitelist, and Discover drawing the public rooms that land while it is open. */
@RunWith(RobolectricTestRunner::class)
class RoomAdminMoreTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub

    private fun latest(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun list(d: Dialog?): ListView? {
        fun walk(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        return d?.window?.decorView?.let(::walk)
    }

    /** The rows of the latest list dialog: a secure list's head and body, or the item's text. */
    private fun rows(): List<String> = list(latest())?.adapter?.let { a ->
        (0 until a.count).map { (a.getItem(it) as? SecureList.Rec)?.let { r -> "${r.head}\n${r.body}" } ?: a.getItem(it).toString() }
    }.orEmpty()

    /** Taps the first row of the latest list dialog that holds [part]. */
    private fun pick(part: String) {
        AppFlow.waitFor("a row with \"$part\"") { rows().any { part in it } }
        list(latest())!!.performItemClick(null, rows().indexOfFirst { part in it }, 0)
    }

    @Test
    fun theOwnerReadsTheCallsOfAPersonFromTheWhitelist() {
        val onboarding = AppFlow.signIn(stub.url)
        stub.admins.add(AccountScope.ownerOf(AppFlow.app, stub.url)!!)
        // A call's report, posted as CallLog posts its queue.
        val report = JSONObject().put("call_id", "c1").put("at", System.currentTimeMillis()).put("kind", "call_summary")
            .put("why", "hung_up").put("detail", JSONObject().put("device_label", "Pixel"))
        WikApi.call(AppFlow.app, stub.url, "POST", "/calls/report", JSONObject().put("reports", JSONArray().put(report)))
        val root = AppFlow.home(onboarding).window.decorView
        AppFlow.tap(root, "\u2699\uFE0F")
        AppFlow.waitFor("the owner's rows") { AppFlow.find(root, tr(R.string.wladmin_row_label)) != null }
        AppFlow.tap(root, tr(R.string.wladmin_row_label))
        pick("(owner)")
        pick(tr(R.string.wladmin_calls_of_format, ""))
        pick("call_summary · hung_up")
    }

    @Test
    fun discoverDrawsThePublicRoomsThatLandWhileItIsOpen() {
        stub.host.app(stub.defaultRoom(), "Tide Table", "misc")
        val home = AppFlow.home(AppFlow.signIn(stub.url))
        home.findViewById<View>(R.id.tab_discover).performClick()
        AppFlow.waitFor("the listed app") { AppFlow.find(home.window.decorView, "Tide Table") != null }
        synchronized(stub.lock) {
            wikstub.WikStub.Room("quay", "quay", "Quay", "public", "personal", "en", "", emptyList(), "other", false, System.currentTimeMillis())
                .also { it.members["other"] = wikstub.WikStub.ROLE_FOUNDER; stub.rooms[it.id] = it }
        }
        // The phone joins another Wi-Fi: the servers' room lists are read again, Discover staying open.
        val cm = AppFlow.app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(77)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LanWatch.DEBOUNCE_MS + 100))
        AppFlow.waitFor("the public room on Discover") { AppFlow.find(home.window.decorView, "Quay") != null }
    }
}
