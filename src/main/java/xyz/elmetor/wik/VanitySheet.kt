/*
 * Shows a scrollable dialog of the collectibles held, grouped by slot, with wear and take-off
 * actions, plus sealed packs that can be opened in place. show() builds the dialog and then wires
 * two closures over shared local state. redraw repaints at once from the cache, while load fetches
 * on the IO dispatcher and repaints on the main thread. Each repaint clears and rebuilds the whole
 * box. openPack fetches one opening, swaps it into that pack's row body and then forces a reload.
 * A WikVanity listener triggers redraw, and both closures must be assigned before the first
 * redraw() and load(false).
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.text.format.DateUtils
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The vanity sheet: every collectible held, the slots they are worn in,
// and the sealed packs waiting to be opened. Shown only while vanity is on.
object VanitySheet {

    // DP-to-px for the current display density; the sheet builds its
    // views in code, so geometry arrives through this one seam.
    private fun dp(density: Float, value: Int): Int = (value * density + 0.5f).toInt()

    fun show(host: AppCompatActivity, onChanged: () -> Unit) {
        // When vanity is off nothing is built and onChanged is never called.
        if (!WikVanity.enabled()) return

        // The application context serves every WikVanity and preference call, including those made
        // from coroutines, while host is used only to construct views and the dialog.
        val context = host.applicationContext
        val density = host.resources.displayMetrics.density
        // Captured once, when the sheet opens.
        val offset = DisplayPrefs.getFontOffset(context)

        // The single container that repaint empties and refills; it sits inside the dialog's
        // ScrollView.
        val box = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            SizeTokens.framePadVertLR(
                this, dp(density, 20), dp(density, 8), dp(density, 20), dp(density, 8)
            )
        }
        // The theme colour is read again on every call, so each new view picks up the current
        // theme.
        fun ink(): Int = ThemeModule.get().ink(R.color.c_subtext)
        fun text(s: String, size: Float, color: Int, strong: Boolean = false) =
            TextView(host).apply {
                text = s
                textSize = size
                setTextColor(color)
                if (strong) setTypeface(typeface, Typeface.BOLD)
            }
        // A secondary line in meta size and subtext colour, padded by gap dp above and below.
        fun note(s: String, gap: Int) = text(s, SizeTokens.meta(offset), ink()).apply {
            SizeTokens.framePadLR(this, 0, dp(density, gap), 0, dp(density, gap))
        }

        // The dialog is shown while box is still empty, and the redraw at the end of show() fills
        // it; the close button has no listener of its own.
        val dialog = AlertDialog.Builder(host)
            .setTitle(tr(R.string.vanity_my_label))
            .setView(ScrollView(host).apply { addView(box) })
            .setNegativeButton(tr(R.string.common_close_button), null)
            .show()
        WikDialogs.dress(dialog)

        // The catalogue's rarity order arrives once and stays; ownership is
        // re-read from the cache on every redraw.
        var rarities: List<String>? = null
        // Declared lateinit because openPack, the click handlers and the listener refer to load
        // and redraw before their assignment further down, and calling either earlier would throw.
        lateinit var load: (Boolean) -> Unit
        lateinit var redraw: () -> Unit

        // Replaces the pack's body with a loading line, opens the pack off the main thread, then
        // shows either the opening or the error text in the same body.
        fun openPack(pack: WikVanity.Pack, body: LinearLayout) {
            body.removeAllViews()
            body.addView(note(
                tr(R.string.common_loading_label), gap = 8
            ))
            host.lifecycleScope.launch(Dispatchers.IO) {
                var opened: WikVanity.Opened? = null
                // Remains empty only when open() returns without throwing.
                var problem = ""
                try {
                    opened = WikVanity.open(context, pack.asset)
                } catch (ex: ApiError) {
                    // Only the first eight characters of the asset go into the log.
                    Log.w(
                        "WikVanity",
                        "vanity open " + pack.asset.take(8) + " -> " + ex.code + " " + ex.error
                    )
                    problem = tr(
                        R.string.common_not_done_format,
                        WikErrors.text(ex.error)
                    )
                } catch (ex: Exception) {
                    Log.w(
                        "WikVanity",
                        "vanity open " + pack.asset.take(8) +
                            " -> unreachable (" + ex.javaClass.simpleName + ")"
                    )
                    problem = HubOnly.unreachableText(ex, WikVanity.origin(context))
                }
                // The answer may land after the sheet closed; then it is dropped.
                withContext(Dispatchers.Main) {
                    if (host.isFinishing || host.isDestroyed || !dialog.isShowing) return@withContext
                    body.removeAllViews()
                    // Copied into a val because opened is a var captured by the coroutine and
                    // cannot be smart-cast to non-null.
                    val opening = opened
                    body.addView(
                        if (opening != null) openedView(host, offset, density, opening)
                        else note(problem, gap = 8)
                    )
                    // An opening still awaiting its burn has nothing new to reload.
                    if (opening != null && opening.state != "awaiting_burn") {
                        // A forced load rebuilds the whole box, which discards this body; the new
                        // row shows whatever lastOpen returns for the pack.
                        load(true)
                        onChanged()
                    }
                }
            }
        }

        // Rebuilds the sheet from a snapshot: any error first, then the status line, the slots
        // with their items, and the sealed packs.
        fun repaint(mine: WikVanity.Mine?, rarityOrder: List<String>, err: String) {
            box.removeAllViews()
            // The error stays above a cached copy, so the user sees both the failure and the last
            // known contents.
            if (err.isNotBlank()) box.addView(note(err, gap = 8))
            if (mine == null) {
                // With no cache, an error stands alone; only with nothing
                // said yet is the loading line shown.
                if (err.isBlank()) box.addView(note(tr(R.string.common_loading_label), gap = 8))
                return
            }
            // unknown takes precedence over stale, so the last-checked time appears only once
            // ownership is known.
            if (mine.unknown) box.addView(note(tr(R.string.vanity_checking_label), gap = 8))
            else if (mine.stale) box.addView(
                note(
                    tr(
                        R.string.vanity_last_checked_format,
                        DateUtils.getRelativeTimeSpanString(mine.checkedAt).toString()
                    ),
                    gap = 8
                )
            )
            // While ownership is unknown, empty lists do not count as holding nothing.
            if (mine.items.isEmpty() && mine.packs.isEmpty() && !mine.unknown) {
                box.addView(note(tr(R.string.vanity_nothing_held_label), gap = 8))
            }

            // Slots in the configured order; any slot not listed comes last.
            val order = WikConstants.VANITY_SLOTS
            // Unlisted slots map to order.size and so sort after every listed one; for example,
            // with order [a, b] the groups c, b, a sort as a(0), b(1), c(2). The sort is stable,
            // so unlisted slots keep the order in which they first appear.
            val bySlot = mine.items.groupBy { it.slot }
                .entries.sortedBy { (slot, _) -> order.indexOf(slot).let { if (it < 0) order.size else it } }
            for ((slot, collectibles) in bySlot) {
                // A slot outside VANITY_WEARABLE gets the coming suffix, and its items are never
                // clickable.
                val shipped = slot in WikConstants.VANITY_WEARABLE
                var slotName = WikVanity.slotWord(slot)
                if (slotName.isBlank()) slotName = tr(R.string.vanity_unknown_item_label)
                slotName = slotName.uppercase()
                box.addView(
                    text(
                        slotName + if (shipped) "" else " · " + tr(R.string.vanity_coming_label),
                        SizeTokens.meta(offset), ink(), strong = true
                    ).apply {
                        SizeTokens.framePadLR(this, 0, dp(density, 16), 0, dp(density, 2))
                    }
                )
                // Items are ordered by the catalogue's rarity order, and any rarity not in the
                // list goes last, by the same rule as the slots.
                for (c in collectibles.sortedBy { c ->
                    rarityOrder.indexOf(c.rarity).let { if (it < 0) rarityOrder.size else it }
                }) {
                    // An unknown item never counts as worn, even if the equipped value matches.
                    val worn = c.known && WikVanity.equipped(context, c.slot) == c.item
                    val wearable = c.known && shipped
                    val colour = if (c.known) BadgeShelf.colorOf(c.rarity) else ink()
                    val head = text(c.name, SizeTokens.body(offset), colour, strong = true).apply {
                        SizeTokens.framePadLR(this, 0, dp(density, 6), 0, 0)
                        if (wearable) {
                            isClickable = true
                            isFocusable = true
                            setOnClickListener {
                                val label = tr(
                                    if (worn) R.string.vanity_take_off_button else R.string.vanity_wear_button
                                )
                                WikDialogs.choose(host, c.name, listOf(label)) { _ ->
                                    WikVanity.equip(context, c.slot, if (worn) "" else c.item)
                                    // Repaints from the cache only, without a network fetch.
                                    redraw()
                                }
                            }
                        }
                    }
                    box.addView(head)
                    val rarity = if (c.known) {
                        WikVanity.rarityWord(c.rarity) + if (worn) " · " + tr(R.string.vanity_wearing_label) else ""
                    } else tr(R.string.vanity_unknown_item_label)
                    box.addView(text(rarity, SizeTokens.meta(offset), ink()))
                    // An equip change not yet saved gets a line of its own.
                    val pending = if (wearable) WikVanity.pendingOf(c.slot) else null
                    // The saving line appears on the item being put on, or on the worn item when
                    // the pending value is empty. For example, pending "" on a worn item reads as
                    // saving the take-off.
                    if (pending != null && (pending == c.item || (pending.isEmpty() && worn))) {
                        val doing = if (pending.isEmpty()) tr(
                            R.string.vanity_take_off_button
                        ) else c.name
                        box.addView(
                            text(
                                tr(R.string.vanity_saving_format, doing),
                                SizeTokens.meta(offset), ink()
                            )
                        )
                    }
                }
            }

            if (mine.packs.isNotEmpty()) {
                box.addView(
                    text(
                        tr(R.string.vanity_sealed_packs_label),
                        SizeTokens.meta(offset), ink(), strong = true
                    ).apply {
                        SizeTokens.framePadLR(this, 0, dp(density, 16), 0, dp(density, 2))
                    }
                )
                for (pack in mine.packs) {
                    val row = LinearLayout(host).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        SizeTokens.framePadLR(this, 0, dp(density, 6), 0, dp(density, 6))
                    }
                    row.addView(
                        text(
                            tr(R.string.vanity_pack_row_format, WikVanity.kindWord(pack.kind), pack.serial),
                            SizeTokens.body(offset), ThemeModule.get().ink(R.color.c_text),
                        ),
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    )
                    // The opening lives under the row it belongs to.
                    val body = LinearLayout(host).apply {
                        orientation = LinearLayout.VERTICAL
                    }
                    // The pill opens this pack into the body placed directly below its row.
                    row.addView(WikViews.pill(
                        host, tr(R.string.vanity_open_button), false
                    ) {
                        openPack(pack, body)
                    })
                    box.addView(row)
                    // A previous opening of this pack is shown again.
                    val from = WikVanity.lastOpen(pack.asset)
                    if (from != null) body.addView(openedView(host, offset, density, from))
                    box.addView(body)
                }
            }
        }

        // Repaints synchronously from the cache and does nothing once the activity or the dialog
        // has gone.
        redraw = {
            if (!host.isFinishing && !host.isDestroyed && dialog.isShowing) {
                // The constant rarity order stands in until the catalogue has been fetched once.
                repaint(WikVanity.mine(context), rarities ?: WikConstants.VANITY_RARITIES, "")
            }
        }

        load = { force ->
            host.lifecycleScope.launch(Dispatchers.IO) {
                var err = ""
                // A catalogue failure falls back to the constant without storing it, so the next
                // load tries the catalogue again.
                val order = rarities ?: try {
                    WikVanity.catalogue(context).rarities.also { rarities = it }
                } catch (_: Exception) {
                    WikConstants.VANITY_RARITIES
                }
                val theirs = try {
                    // force is false on the first load and true after a pack has been opened.
                    WikVanity.fetchMine(context, "sheet", force)
                } catch (e: ApiError) {
                    err = tr(R.string.common_not_done_format, WikErrors.text(e.error))
                    null
                } catch (e: Exception) {
                    err = HubOnly.unreachableText(e, WikVanity.origin(context))
                    null
                }
                // Painted even when the fetch fails, so a cached copy still shows.
                val shown = theirs ?: WikVanity.mine(context)
                withContext(Dispatchers.Main) {
                    if (host.isFinishing || host.isDestroyed || !dialog.isShowing) return@withContext
                    // order is the value computed in this run, which can be the fallback order
                    // even when rarities is set later.
                    repaint(shown, order, err)
                }
            }
        }

        // The listener ignores its argument and repaints from the cache. It is kept as the box's
        // tag, so the sheet's view holds a reference to it.
        val listener = object : WikVanity.Listener { override fun onVanityChanged(why: String) { redraw() } }
        box.tag = listener
        WikVanity.watch(listener)

        // The cache is painted at once, and the unforced fetch then repaints over it.
        redraw()
        load(false)
    }

    // One opening's contents as lines: a name in rarity colour, then
    // what it is.
    private fun openedView(
        context: Context,
        fontOffset: Int,
        density: Float,
        opened: WikVanity.Opened,
    ): LinearLayout {
        // Same helpers as in show(), but they build views from the given context and pad every
        // note by a fixed 8 dp.
        fun ink() = ThemeModule.get().ink(R.color.c_subtext)
        fun text(s: String, size: Float, color: Int, strong: Boolean = false) =
            TextView(context).apply {
                text = s
                textSize = size
                setTextColor(color)
                if (strong) setTypeface(typeface, Typeface.BOLD)
            }
        fun note(s: String) = text(s, SizeTokens.meta(fontOffset), ink()).apply {
            SizeTokens.framePadLR(this, 0, dp(density, 8), 0, dp(density, 8))
        }

        val lines = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The 12 dp left inset sets the opening's lines apart from the pack row above them.
            SizeTokens.framePadLR(this, dp(density, 12), 0, 0, dp(density, 6))
        }
        // burned and awaiting_burn show a status line only, the three drawn-like states list the
        // items, and any other state shows its raw string.
        when (opened.state) {
            "burned" -> lines.addView(
                note(tr(R.string.vanity_open_drawing_label))
            )
            "awaiting_burn" -> lines.addView(
                note(tr(R.string.vanity_open_waiting_label))
            )
            "drawn", "mint_pending", "done" -> {
                // Nothing drawn yet reads as still drawing.
                if (opened.items.isEmpty()) {
                    lines.addView(
                        note(tr(R.string.vanity_open_drawing_label))
                    )
                }
                for (item in opened.items) {
                    // Any mint value other than minted adds the minting note to the item's line.
                    val minted = item.mint == "minted"
                    lines.addView(
                        text(item.name, SizeTokens.body(fontOffset),
                            BadgeShelf.colorOf(item.rarity), strong = true)
                    )
                    // For example, this reads as the rarity word and the slot word joined by a
                    // middle dot, with the minting label added after a third dot until the item is
                    // minted.
                    var what = WikVanity.rarityWord(item.rarity) +
                        " · " + WikVanity.slotWord(item.slot)
                    if (!minted) what += " · " +
                        tr(R.string.vanity_open_minting_label)
                    lines.addView(text(what, SizeTokens.meta(fontOffset), ink()))
                }
            }
            // Any other state is shown by its name.
            else -> lines.addView(note(opened.state))
        }
        return lines
    }
}
