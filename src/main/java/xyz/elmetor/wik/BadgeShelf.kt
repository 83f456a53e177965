/*
 * How badges and scores are shown: a plain themed text label used by shelves and shop rows, the
 * score amount format, the colour of each rarity, and one badge laid out for the unlock dialog.
 * A badge's picture is the APK's baked art named after its icon (badge_<icon>), through LookArt,
 * with the hidden-badge picture beneath when there is none.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject

/** Badge and score views. */
object BadgeShelf {

    /** The side of a badge picture in the unlock dialog, in dp. */
    private const val PICTURE_DP = 96f

    /** A label reading [text] at [size] sp, in the theme's [colorRes] ink, bold when [bold]. */
    fun label(ctx: Context, text: String, size: Float, colorRes: Int, bold: Boolean): TextView =
        TextView(ctx).apply {
            this.text = text
            textSize = size
            setTextColor(ThemeModule.get().ink(colorRes))
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /** A score amount: whole numbers without decimals, others with at most two (2.5, 0.25). */
    fun fmtScore(v: Double): String =
        BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /**
     * The text colour of [rarity], from grey (common) through green, blue, purple and orange to
     * red (mythic), kept readable on the card. Unknown rarities take the subtext ink.
     */
    fun colorOf(rarity: String): Int {
        val t = ThemeModule.get()
        val ink = t.ink(
            when (rarity) {
                "common" -> R.color.c_muted
                "uncommon" -> R.color.c_green
                "rare" -> R.color.c_blue
                "epic" -> R.color.c_purple
                "legendary" -> R.color.c_orange
                "mythic" -> R.color.c_red
                else -> return t.ink(R.color.c_subtext)
            }
        )
        return t.readableOn(ink, t.cardFill(), ThemeModule.InkKind.TEXT)
    }

    /**
     * Adds badge [b] to [into]: its picture, its name in its rarity's colour, and its rarity with
     * the score it brings, sized for font offset [fo].
     */
    fun addBadge(host: Context, into: LinearLayout, b: JSONObject, fo: Int) {
        val d = host.resources.displayMetrics.density
        val rarity = b.optString("rarity", "")
        val side = (PICTURE_DP * d + 0.5f).toInt()
        val picture = LookArt.picture(host, "badge_" + b.optString("icon", ""), null) {
            ImageView(host).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageResource(R.drawable.badge_hidden)
            }
        }
        into.addView(picture, LinearLayout.LayoutParams(side, side).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = (8 * d + 0.5f).toInt()
        })
        into.addView(label(host, L10n.field(b, "name"), SizeTokens.main(fo), R.color.c_text, true).apply {
            setTextColor(colorOf(rarity))
            gravity = Gravity.CENTER_HORIZONTAL
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // The score is left out when the badge brings none.
        val score = b.optDouble("score", 0.0)
        val line = WikVanity.rarityWord(rarity) + if (score > 0.0) " · +" + fmtScore(score) else ""
        into.addView(label(host, line, SizeTokens.meta(fo), R.color.c_subtext, false).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }
}
