/*
 * The font families the Appearance font chip rolls out, and how each is tried on. The families
 * built into every install (the rows of WikFonts that are not extras) are always offered, free
 * and wearable; an extra is offered only when the looks catalogue sells it to some tier, and is
 * wearable from that tier up, as decor and ornaments are. Trying a family on a label casts the
 * family's own face, at the size worked out for that family.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView

/** The font picker's list and the faces its rows and sample wear. */
object FontRollOut {

    /** Picker rows are 16sp before the font offset, like every other look row. */
    private const val ROW_SP = 16f

    /** Of the catalogue's [fonts], those to offer: built-in families, and extras with a tier. */
    fun offered(fonts: List<String>): List<String> =
        fonts.filter { !WikFonts.familyOf(it).ext || ConfigSets.Looks.minTier(it) != null }

    /** One picker item per family key in [keys], named by the family, with its tier and lock. */
    fun items(ctx: Context, keys: List<String>): List<LookPicker.Item> = keys.map { key ->
        val builtIn = !WikFonts.familyOf(key).ext
        LookPicker.Item(
            id = key,
            label = WikFonts.familyOf(key).label,
            tier = if (builtIn) LookPicker.TIER_FREE else ConfigSets.Looks.minTier(key) ?: LookPicker.TIER_FREE,
            wearable = builtIn || PeopleLooks.wearable(ctx.applicationContext, key),
        )
    }

    /** Shows a picker row's name [tv] in the face of family [key], sized for that family. */
    fun dressName(ctx: Context, tv: TextView, key: String, fo: Int) {
        // Families differ in how large their letters sit in the em, so each gets its own size.
        tv.textSize = SizeTokens.textIn(ROW_SP, fo, WikFonts.familyOf(key))
        wear(ctx, tv, key)
    }

    /**
     * Puts family [key]'s face on [tv], keeping the label's weight. The system family has no face
     * of its own and falls back to the platform default.
     */
    fun wear(ctx: Context, tv: TextView, key: String) {
        val bold = tv.typeface?.isBold == true || WikFonts.isBold(ctx.applicationContext)
        tv.typeface = WikFonts.face(ctx.applicationContext, key, bold)
            ?: Typeface.defaultFromStyle(if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
}
