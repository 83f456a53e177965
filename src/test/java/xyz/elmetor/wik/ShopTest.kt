package xyz.elmetor.wik

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The settings tab's shop against the stand-in pay hub: a tier bought through the wallet, its order polled and re-checked. */
@RunWith(RobolectricTestRunner::class)
class ShopTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub
    private lateinit var home: CrossroadsActivity
    private val root get() = home.window.decorView

    private fun order() = synchronized(stub.lock) { stub.pay.orders.values.singleOrNull() }

    /** Signs in, opens the shop on the settings tab and taps Premium: its unlocks and price; returns the sheet. */
    private fun premiumSheet(): AlertDialog {
        home = AppFlow.home(AppFlow.signIn(stub.url)) as CrossroadsActivity
        AppFlow.tap(root, "\u2699\uFE0F")
        AppFlow.waitFor("the shop's tiers") { AppFlow.find(root, "0.1 SOL") != null }
        AppFlow.tap(root, "Premium")
        val sheet = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(AppFlow.texts(sheet.window!!.decorView).containsAll(listOf("Storage", "Folder pictures", tr(R.string.home_included_label))))
        assertEquals(tr(R.string.shop_purchase_price_button_format, "0.1 SOL"), sheet.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        return sheet
    }

    /** Buys Premium until the wallet's signed transaction is relayed to the hub. */
    private fun buyPremium() {
        premiumSheet().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the signed payment relayed") { order()?.signature.orEmpty().isNotEmpty() }
    }

    /** Runs the clock on until the app stops polling: the Premium row can be tapped again. */
    private fun pollsEnd() = AppFlow.waitFor("the polls to end") {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        generateSequence(AppFlow.find(root, "Premium")) { it.parent as? View }.any { it.isClickable && it.isEnabled }
    }

    /** What only a test may do here: set the order paid, as a chain would confirm it. */
    private fun paid() = synchronized(stub.lock) { order()!!.status = wikstub.WikStubPay.PAID }

    @Test
    fun aTierBoughtFromTheShopIsRelayedAndPolledPending() {
        buyPremium()
        pollsEnd()
        assertEquals("pending", order()!!.status)
        assertEquals(stub.pay.prices["tier:premium"].toString(), order()!!.amountBase)
    }

    @Test
    fun aPaidOrderEndsThePollAndTheTierIsHeld() {
        buyPremium()
        paid()
        AppFlow.waitFor("the paid toast") {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            ShadowToast.getTextOfLatestToast() == tr(R.string.home_done_toast_format, "0.1 SOL")
        }
        AppFlow.waitFor("Premium held") { AppFlow.find(root, tr(R.string.home_included_label)) != null }
    }

    @Test
    fun aPriceMovedBeforeSigningIsRefused() {
        // The price moves once the order is placed, before it is prepared.
        synchronized(stub.lock) { stub.pay.placed = { stub.pay.prices["tier:premium"] = 120_000_000L } }
        premiumSheet().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == WikErrors.text("terms_changed") }
        assertEquals("", order()!!.signature)
    }

    @Test
    fun anOrderPaidWhileAwayIsFoundOnTheNextVisit() {
        buyPremium()
        pollsEnd()
        paid()
        AppFlow.tap(root, "\uD83C\uDFE0")
        AppFlow.tap(root, "\u2699\uFE0F")
        AppFlow.waitFor("the earlier payment") { ShadowToast.getTextOfLatestToast() == tr(R.string.home_a_payment_you_made_earlier_has_toast) }
    }
}
