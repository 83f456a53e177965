/*
 * Turns a JSON array of unlock entries into label/value text pairs and shows them in a scrollable
 * dialog with a purchase button. rows keeps only entries whose unit is in the fixed set and whose
 * label is not blank, and valueText formats each value by its unit, using the caller's sizeText
 * for byte amounts. show builds the dialog body from those pairs, one line per pair, each a
 * FactLine with the label on the left and the dimmed value trailing on the right.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import org.json.JSONArray
import org.json.JSONObject

/** The tier's unlocks as label/value rows.
 *
 *  Each unit renders its own value family (count = integer, bytes = size, bool =
 *  included/not-on-this-tier). A row with an unknown unit or a blank label is logged
 *  and skipped.
 */
internal object TierUnlocks {

    private const val LOG = "WikShop"

    /**
     * A null array gives an empty list. Entries that are not objects are skipped without a log,
     * and the surviving rows keep the array's order.
     */
    fun rows(arr: JSONArray?, sizeText: (Long) -> String): List<Pair<String, String>> {
        arr ?: return emptyList()
        val out = ArrayList<Pair<String, String>>()
        for (i in 0 until arr.length()) {
            val u = arr.optJSONObject(i) ?: continue
            // An explicit JSON null unit becomes "", which is outside UNITS, so that row is logged
            // and dropped rather than formatted.
            val unit = if (u.isNull("unit")) "" else u.optString("unit", "")
            val label = L10n.field(u, "label")
            if (unit !in UNITS || label.isBlank()) {
                // The entry's "key" is used only in this log, with "?" when it is absent.
                Log.w(LOG, "unlock row ${u.optString("key", "?")} unit '$unit' -- not shown")
                continue
            }
            out += label to valueText(u, unit, sizeText)
        }
        return out
    }

    private const val UNIT_COUNT = "count"
    private const val UNIT_BYTES = "bytes"
    private const val UNIT_BOOL = "bool"
    /** Closed unit vocabulary: rows with any other unit are not shown. */
    private val UNITS = listOf(UNIT_COUNT, UNIT_BYTES, UNIT_BOOL)

    /**
     * isNull is true for both a missing and a null "value", so either one reads as unlimited for
     * count and bytes. A value that is not numeric falls back to 0 through optLong. For example,
     * {"unit":"count","value":5} gives "5". A bool shows as included only when the value is true.
     * The else branch cannot be reached from rows, because rows has already filtered the unit.
     */
    private fun valueText(u: JSONObject, unit: String, sizeText: (Long) -> String): String = when (unit) {
        UNIT_COUNT -> if (u.isNull("value")) tr(R.string.home_unlimited_label)
            else u.optLong("value", 0).toString()
        UNIT_BYTES -> if (u.isNull("value")) tr(R.string.home_unlimited_label)
            else keepTogether(sizeText(u.optLong("value", 0)))
        UNIT_BOOL -> if (u.optBoolean("value", false)) tr(R.string.home_included_label)
            else tr(R.string.home_not_on_this_tier_label)
        else -> throw IllegalStateException("unlock unit '$unit' outside $UNITS")
    }

    /** The unlock sheet: [FactLine] rows, the price on the purchase button.
     *  [onCancel] runs on the cancel button and when the dialog is cancelled. */
    fun show(
        host: CrossroadsActivity,
        title: String,
        blurb: String,
        rows: List<Pair<String, String>>,
        price: String,
        onPurchase: () -> Unit,
        onCancel: (() -> Unit)? = null
    ) {
        // The font offset is read once and passed down, so the blurb and every row scale together.
        val off = DisplayPrefs.getFontOffset(host.applicationContext)
        val dim = ThemeModule.get().ink(R.color.c_dim)
        val body = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            SizeTokens.framePadVertLR(this, dp(host, 24), dp(host, 8), dp(host, 24), dp(host, 4))
            // A blank blurb adds no view, so the rows start right under the padding.
            if (blurb.isNotBlank()) addView(TextView(host).apply {
                text = blurb; textSize = SizeTokens.sub(off); setTextColor(dim)
            }.also { SizeTokens.framePadLR(it, 0, 0, 0, dp(host, 8)) })
            rows.forEach { (key, value) -> addView(line(host, key, value, off)) }
        }
        // The price appears on the purchase button only when it is not blank. Cancel-by-back or
        // touching outside reaches onCancel only when a callback was given, because the listener
        // is attached only in that case.
        val dlg = AlertDialog.Builder(host)
            .setTitle(title)
            .setView(ScrollView(host).apply { addView(body) })
            .setPositiveButton(
                if (price.isBlank()) tr(R.string.shop_purchase_button)
                else tr(R.string.shop_purchase_price_button_format, price)
            ) { _, _ -> onPurchase() }
            .setNegativeButton(tr(R.string.common_cancel_button)) { _, _ -> onCancel?.invoke() }
            .apply { if (onCancel != null) setOnCancelListener { onCancel() } }
            .show()
        // Runs on the dialog that is already shown, after show() has returned.
        WikDialogs.dress(dlg)
    }

    // Non-breaking spaces keep a size like "1.95 GB" from wrapping inside a narrow value column.
    fun keepTogether(s: String): String = s.replace(' ', '\u00A0')

    /**
     * The label gets zero width and weight 1, so it takes whatever space the value leaves.
     * Hyphenation is off on both texts, so words are never split across lines. The value sits in a
     * wrap-content container and is end-aligned, 12 dp from the label.
     */
    internal fun line(host: CrossroadsActivity, label: String, value: String, fo: Int): FactLine {
        val k = TextView(host).apply {
            text = label; textSize = SizeTokens.main(fo)
            setTextColor(ThemeModule.get().ink(R.color.c_text))
            hyphenationFrequency = android.text.Layout.HYPHENATION_FREQUENCY_NONE
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val v = TextView(host).apply {
            text = value; textSize = SizeTokens.sub(fo)
            setTextColor(ThemeModule.get().ink(R.color.c_dim))
            gravity = Gravity.END
            hyphenationFrequency = android.text.Layout.HYPHENATION_FREQUENCY_NONE
        }
        val trailing = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(v)
        }
        return FactLine(host, k, trailing, dp(host, 12), grouped = true).apply {
            gravity = Gravity.CENTER_VERTICAL
            SizeTokens.framePadLR(this, 0, dp(host, 6), 0, dp(host, 6))
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 6 dp at density 2.625
     * gives 15.75 + 0.5 = 16.25, which becomes 16.
     */
    private fun dp(host: CrossroadsActivity, v: Int): Int =
        (v * host.resources.displayMetrics.density + .5f).toInt()
}
