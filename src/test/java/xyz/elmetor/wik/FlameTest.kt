/*
 * Drives the app through Robolectric, with AppFlow helpers, against the server held by the HubStub
 * rule. The first test checks that a room bought an Afterburner boost from Discover shows a flame
 * behind its title, and that a room without one does not. The test sets the order's status itself
 * and triggers a refresh by faking a network coming up. The second test switches the shop's token
 * picker to SKR, buys the Premium tier and checks the order the server received. Server state is
 * read and written only while holding `stub.lock`.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork

/** The Afterburner's flame on a boosted room's title, and the shop priced and paid in another token. */
@RunWith(RobolectricTestRunner::class)
class FlameTest {
    @get:Rule val hub = HubStub()
    /**
     * A getter, so `hub.stub` is read at each use rather than once when the test object is built.
     */
    private val stub get() = hub.stub

    /** Whether a visible text [text] under [v] wears the flame as (the bottom layer of) its background. */
    private fun flamed(v: View, text: String): Boolean = when {
        // A hidden view fails at once and its subtree is not searched.
        v.visibility != View.VISIBLE -> false
        // Only the background itself or layer 0 of a LayerDrawable counts, so a flame on any
        // higher layer is missed.
        v is TextView && v.text?.toString() == text ->
            v.background.let { it is FlameFrame || (it as? android.graphics.drawable.LayerDrawable)?.getDrawable(0) is FlameFrame }
        // One flamed match anywhere below is enough.
        v is ViewGroup -> (0 until v.childCount).any { flamed(v.getChildAt(it), text) }
        else -> false
    }

    @Test
    fun aRoomBoostedOnTheBoardWearsTheFlameOnItsTitle() {
        val onboarding = AppFlow.signIn(stub.url)
        val me = AccountScope.ownerOf(AppFlow.app, stub.url)!!
        val (bazaar, agora) = AppFlow.publicRooms(stub, "Bazaar", "Agora")
        // Agora's founder gave it a picture, which leads its title.
        synchronized(stub.lock) { bazaar.members[me] = wikstub.WikStub.ROLE_MEMBER; stub.roomAdmin.saved[agora.id] = org.json.JSONObject().put("icon", "1f525") }
        // Cast to CrossroadsActivity, which is the type that has `shopBusy()`.
        val home = AppFlow.home(onboarding) as CrossroadsActivity
        val root = home.window.decorView
        AppFlow.waitFor("the room one is in") { AppFlow.find(root, "Bazaar") != null }
        AppFlow.tap(root, "Bazaar")
        // Robolectric records the room activity's intent instead of starting it, so the intent is
        // taken from the shadow and launched by hand.
        val bazaarRoom = AppFlow.launch(shadowOf(home).nextStartedActivity)
        // Polled after the room opens. The Afterburner purchase below is made only once the
        // `payments_v2` flag is on.
        AppFlow.waitFor("the hub's features") { WikFeatures.isOn("payments_v2", stub.url) }
        // Baseline: a room with no boost has no flame.
        assertFalse(flamed(bazaarRoom.window.decorView, "Bazaar"))
        // Agora is boosted from its page on Discover; the test alone says the order is paid.
        home.findViewById<View>(R.id.tab_discover).performClick()
        AppFlow.waitFor("the public room") { AppFlow.find(root, "Agora") != null }
        AppFlow.tap(root, "Agora")
        AppFlow.waitFor("the Afterburner") { AppFlow.find(root, tr(R.string.afterburner_label)) != null }
        AppFlow.tap(root, tr(R.string.afterburner_label))
        // Re-reads the server's orders under the lock on each call. It returns null both before
        // any afterburner order exists and if there are two.
        val order = { synchronized(stub.lock) { stub.pay.orders.values.singleOrNull { it.item == "afterburner" } } }
        // A non-empty signature means the signed payment reached the server.
        AppFlow.waitFor("the boost relayed") { order()?.signature.orEmpty().isNotEmpty() }
        synchronized(stub.lock) { order()!!.status = wikstub.WikStubPay.PAID }
        // Each poll advances the main looper by 3 seconds, until the shop stops polling the order.
        AppFlow.waitFor("the polls to end") { ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); !home.shopBusy() }
        // Its founder lets this account in; the lists are read again and Agora is opened from the rooms tab.
        synchronized(stub.lock) { agora.members[me] = wikstub.WikStub.ROLE_MEMBER }
        // Taps the rooms tab, whose label is that character.
        AppFlow.tap(root, "\uD83C\uDFE0")
        val cm = AppFlow.app.getSystemService(ConnectivityManager::class.java)
        // Calls onAvailable on every registered callback, with a new network id, so the app
        // re-reads its lists.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(77)) }
        // Advances the clock 100 ms past LanWatch.DEBOUNCE_MS so the debounced refresh runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LanWatch.DEBOUNCE_MS + 100))
        AppFlow.waitFor("Agora in the list") { AppFlow.find(root, "Agora") != null }
        AppFlow.tap(root, "Agora")
        val room = AppFlow.launch(shadowOf(home).nextStartedActivity)
        AppFlow.waitFor("the flame on the title") { flamed(room.window.decorView, "Agora") }
    }

    @Test
    fun theShopPricedInAnotherTokenSellsATierPaidInIt() {
        val home = AppFlow.home(AppFlow.signIn(stub.url)) as CrossroadsActivity
        val root = home.window.decorView
        AppFlow.tap(root, "\u2699\uFE0F")
        // Seeing the tier priced "0.1 SOL" means the shop has loaded.
        AppFlow.waitFor("the shop's tiers") { AppFlow.find(root, "0.1 SOL") != null }
        // The shop's token picker: SKR.
        fun pickers(v: View): List<Spinner> = when {
            // A spinner qualifies when any adapter item equals "SKR".
            v is Spinner && (0 until v.adapter.count).any { v.adapter.getItem(it) == "SKR" } -> listOf(v)
            v is ViewGroup -> (0 until v.childCount).flatMap { pickers(v.getChildAt(it)) }
            else -> emptyList()
        }
        // `single()` fails if no spinner or more than one offers SKR. Index 1 assumes SKR is the
        // second item.
        pickers(root).single().setSelection(1)
        AppFlow.waitFor("Premium priced in SKR") { AppFlow.find(root, "100 SKR") != null }
        AppFlow.tap(root, "Premium")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // No filter here: null until exactly one order exists.
        val order = { synchronized(stub.lock) { stub.pay.orders.values.singleOrNull() } }
        AppFlow.waitFor("the signed payment relayed") { order()?.signature.orEmpty().isNotEmpty() }
        // 100 SKR is expected as 100000000 base units, a factor of 1,000,000 per token.
        assertEquals(listOf("tier:premium", "SKR", "100000000"), order()!!.let { listOf(it.item, it.token, it.amountBase) })
    }
}
