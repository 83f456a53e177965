/*
 * Builds one clickable, accent-tinted star image for each step from 1 to max inside a wrap layout.
 * A click stores that star's position in value and repaints, so the first value stars show filled
 * and selected and the rest show outlines.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.res.ColorStateList
import android.view.ViewGroup
import android.widget.ImageView

/** The tappable star scale 1..[max]: filled/outline stars wearing the accent tint,
 *  laid out in a [WrapLayout]; tapping a star sets [value] to its position. */
class StarRow(private val ctx: Context, initial: Int, val max: Int) {
    /**
     * Clamped into 0..max, and a negative max clamps to 0: initial 7 with max 5 starts at 5.
     */
    var value: Int = initial.coerceIn(0, max.coerceAtLeast(0)); private set
    val view: WrapLayout = WrapLayout(ctx)
    private val stars = mutableListOf<ImageView>()

    init {
        // Each star cell is the action-icon size in px; the gaps are a quarter of it.
        val px = (SizeTokens.iconActionDp() * ctx.resources.displayMetrics.density + 0.5f).toInt()
        val gap = px / 4
        view.hGapPx = gap; view.vGapPx = gap
        for (i in 1..max) {
            val s = ImageView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(px, px)
                scaleType = ImageView.ScaleType.FIT_CENTER; imageTintList = ColorStateList.valueOf(ThemeModule.get().accent())
                isClickable = true; isFocusable = true
                contentDescription = trQty(R.plurals.apps_stars_cd_format, max, i)
                setOnClickListener { value = i; paint() }
            }
            stars.add(s); view.addView(s)
        }
        paint()
    }

    /**
     * The star at index idx is on when idx < value, so value 3 fills indices 0..2 and value 0
     * leaves every star outlined.
     */
    private fun paint() { for ((idx, s) in stars.withIndex()) { val on = idx < value; s.setImageResource(if (on) R.drawable.ic_star_24 else R.drawable.ic_star_outline_24); s.isSelected = on } }
}
