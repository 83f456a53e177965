package xyz.elmetor.wik

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Hype and an Afterburner boost for a room bought from its page on Discover, against the stand-in pay hub. */
@RunWith(RobolectricTestRunner::class)
class HypeTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub

    /** The visible buttons (clickable texts) under [v] showing [text]. */
    private fun buttons(v: View, text: String): List<View> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView && v.isClickable && v.text?.toString() == text -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it), text) }
        else -> emptyList()
    }

    @Test
    fun hypeAndAnAfterburnerForARoomAreOrderedForItAndStayPending() {
        val onboarding = AppFlow.signIn(stub.url)
        val me = AccountScope.ownerOf(AppFlow.app, stub.url)!!
        val (bazaar, agora) = AppFlow.publicRooms(stub, "Bazaar", "Agora")
        synchronized(stub.lock) { bazaar.members[me] = wikstub.WikStub.ROLE_MEMBER }
        val home = AppFlow.home(onboarding) as CrossroadsActivity
        val root = home.window.decorView
        // The room's connection tells the app what the hub serves: the v2 shop among it.
        AppFlow.waitFor("the room one is in") { AppFlow.find(root, "Bazaar") != null }
        AppFlow.tap(root, "Bazaar")
        AppFlow.launch(shadowOf(home).nextStartedActivity)
        AppFlow.waitFor("the hub's features") { WikFeatures.isOn("payments_v2", stub.url) }
        home.findViewById<View>(R.id.tab_discover).performClick()
        AppFlow.waitFor("the public room") { AppFlow.find(root, "Agora") != null }
        AppFlow.tap(root, "Agora")
        AppFlow.waitFor("the Hype step") { AppFlow.find(root, "Hype boost") != null }
        buttons(root, tr(R.string.roompage_hype_label)).single().performClick()
        val order = { item: String -> synchronized(stub.lock) { stub.pay.orders.values.singleOrNull { it.item == item } } }
        AppFlow.waitFor("the signed payment relayed") { order("hype:decaying:10")?.signature.orEmpty().isNotEmpty() }
        assertEquals(listOf(agora.id, "pending"), order("hype:decaying:10")!!.let { listOf(it.target, it.status) })
        // No chain confirms it: the polls end pending, and the room is boosted onto the board at its entry price.
        AppFlow.waitFor("the polls to end") { ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); !home.shopBusy() }
        buttons(root, tr(R.string.afterburner_label)).single().performClick()
        AppFlow.waitFor("the boost relayed") { order("afterburner")?.signature.orEmpty().isNotEmpty() }
        assertEquals(listOf(agora.id, "20000000", "pending"), order("afterburner")!!.let { listOf(it.target, it.amountBase, it.status) })
    }
}
