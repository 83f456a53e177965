/*
 * The shop card's vanity rows: "My collection" with what is held, which opens VanitySheet, then
 * each pack kind with its odds and the supply left. The first draw fetches the mine and the shop
 * off the main thread; updateVanityShop stores the answer and redraws.
 */
package xyz.elmetor.wik

import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The collection row and the vanity packs of the shop, drawn into [card]. */
internal fun CrossroadsActivity.drawVanity(card: LinearLayout) {
    val app = applicationContext
    val mine = WikVanity.mine(app)
    actionRow(card, tr(R.string.vanity_my_label),
        if (mine == null) tr(R.string.vanity_my_checking_label)
        else tr(R.string.vanity_my_summary_format, mine.items.size, mine.packs.size)) {
        VanitySheet.show(this) { renderSecondaryPage() }
    }
    val shop = mShopVanity
    if (shop == null) {
        if (mShopVanityAsking) return
        mShopVanityAsking = true
        lifecycleScope.launch(Dispatchers.IO) {
            // A mine that cannot be read leaves the row checking; the shop says its own error.
            try { WikVanity.fetchMine(app, "shop") } catch (_: Exception) {}
            val got = WikVanity.shop(app)
            withContext(Dispatchers.Main) { updateVanityShop(this@drawVanity, got) }
        }
        return
    }
    shop.error?.let { card.addView(noteView(it)) }
    val packs = shop.catalogue?.packs ?: return
    if (packs.none { it.onSale }) card.addView(noteView(tr(R.string.vanity_shop_none_on_sale_label)))
    for (k in packs) {
        val left = shop.remaining[k.kind]
        actionRow(card, WikVanity.kindWord(k.kind), WikVanity.oddsText(k), amount = when {
            !k.onSale -> tr(R.string.vanity_shop_not_sold_label)
            left == null -> ""
            left <= 0 -> tr(R.string.vanity_shop_sold_out_label)
            else -> tr(R.string.vanity_shop_left_format, left)
        })
    }
    if (packs.isNotEmpty()) card.addView(noteView(tr(R.string.vanity_shop_odds_note)))
}
