/*
 * Opens the vanity collection from the shop in the settings tab, opens a pack the server gave, and
 * wears an item it drew. The test opens the hub's room first, then gives the account a "starter"
 * pack on the server. It then waits for the drawn items in the server's state and in the
 * collection sheet. Finally it picks the item's first option and checks the server's equip map for
 * the item's slot.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Vanity looks against the stand-in hub: the collection from the shop, a pack opened and an item worn. */
@RunWith(RobolectricTestRunner::class)
class LooksTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub

    @Test
    fun myCollectionOpensAPackAndWearsWhatItDrew() {
        val home = AppFlow.home(AppFlow.signIn(stub.url))
        val root = home.window.decorView
        // The hub's socket signing in (AUTH_OK) brings its feature flags, vanity among them.
        AppFlow.openServerRoom(home)
        // Fails unless exactly one account has signed in.
        val account = synchronized(stub.lock) { stub.accounts.values.single() }
        stub.vanity.givePack(account, "starter")
        AppFlow.tap(root, "\u2699\uFE0F")
        // The packs-left line, formatted with 100, shows the shop's packs have loaded.
        AppFlow.waitFor("the packs on sale") { AppFlow.find(root, tr(R.string.vanity_shop_left_format, 100)) != null }
        assertNotNull(AppFlow.find(root, "Common 70% · Rare 25% · Epic 5%"))
        AppFlow.tap(root, tr(R.string.vanity_my_label))
        // The collection opens as a platform AlertDialog, whose view tree is searched below.
        val sheet = ShadowDialog.getLatestDialog() as AlertDialog
        val box = sheet.window!!.decorView
        AppFlow.waitFor("the sealed pack") { AppFlow.find(box, tr(R.string.vanity_open_button)) != null }
        AppFlow.tap(box, tr(R.string.vanity_open_button))
        // Opening the pack leaves two items and no packs on the server.
        AppFlow.waitFor("the pack drawn") { synchronized(stub.lock) { stub.vanity.items[account]?.size == 2 && stub.vanity.packs[account].isNullOrEmpty() } }
        val item = synchronized(stub.lock) { stub.vanity.items[account]!!.first().getString("item") }
        // `getValue` throws if the drawn item is not in the catalogue.
        val c = stub.vanity.catalogue.getValue(item)
        // The item is listed and the open button has gone.
        AppFlow.waitFor("the drawn item listed") { AppFlow.find(box, c.name) != null && AppFlow.find(box, tr(R.string.vanity_open_button)) == null }
        AppFlow.tap(box, c.name)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        // Wearing it sets the item in the account's equip map under its catalogue slot.
        AppFlow.waitFor("the item worn") { synchronized(stub.lock) { stub.vanity.equip[account]?.get(c.slot) == item } }
    }
}
