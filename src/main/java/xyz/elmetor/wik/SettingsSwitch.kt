/*
 * The chips settings screens switch values with, and the wrapping rows that hold them. A chip is
 * a capsule-backed label tagged as a chip; it is lit when it stands for the current value: the
 * capsule lights (activated) on themes whose lit buttons are filled, and the label takes the
 * active ink. How the label is inked can be swapped for the caller's own painter.
 */
package xyz.elmetor.wik

import android.content.Context
import android.view.Gravity
import android.widget.TextView

/** Chips and chip rows for settings screens. */
object SettingsSwitch {

    /** The gap between chips, across and between lines, in dp. */
    private const val GAP_DP = 8f

    /** A chip's least height, in dp. */
    private const val CHIP_DP = 36f

    /**
     * A chip reading [text] at font offset [fo], lit when [on]; at least [minWidthDp] wide, with
     * [padHDp] of padding at each end. [ink] paints the label for its state; by default
     * [plainInk].
     */
    fun chip(
        ctx: Context,
        fo: Int,
        text: String,
        on: Boolean,
        minWidthDp: Int,
        padHDp: Int,
        ink: (TextView, Boolean) -> Unit = BoldChipFunction(this),
    ): TextView {
        val d = ctx.resources.displayMetrics.density
        return TextView(ctx).apply {
            this.text = text
            textSize = SizeTokens.secondary(fo)
            gravity = Gravity.CENTER
            maxLines = 1
            minWidth = (minWidthDp * d + 0.5f).toInt()
            minHeight = (CHIP_DP * d + 0.5f).toInt()
            setPadding((padHDp * d + 0.5f).toInt(), 0, (padHDp * d + 0.5f).toInt(), 0)
            setTextColor(ThemeModule.get().ink(R.color.c_subtext))
            tag = CHIP_TAG
            useCapsule()
            isClickable = true
            isFocusable = true
            // Set here rather than by the painter, so a chip with a caller's painter still lights.
            isActivated = on && ThemeModule.get().activeFilled()
            ink(this, on)
        }
    }

    /** Inks a chip label: the active ink while lit, the subtext ink otherwise. */
    fun plainInk(tv: TextView, on: Boolean) {
        val t = ThemeModule.get()
        tv.setTextColor(if (on) t.activeInk(t.litText()) else t.ink(R.color.c_subtext))
    }

    /** The gap between chips in px, used both across a line and between lines. */
    fun gapPx(ctx: Context): Int = (GAP_DP * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /** An empty chip row that wraps, with the chip gap both ways. */
    fun row(ctx: Context): WrapLayout = WrapLayout(ctx).apply {
        hGapPx = gapPx(ctx)
        vGapPx = gapPx(ctx)
    }
}
