/*
 * Maps a corner code to the bar's gravity and px margins. Any code not listed as left, centre or
 * bottom falls to the right and top side, for example "tr".
 */
package xyz.elmetor.wik

import android.view.Gravity

/**
 * Where the picture viewer bar sits for a corner code such as "tl" or "bc",
 * as plain data.
 */
object GalleryBarPlace {
    fun isLeft(c: String) = c == "tl" || c == "bl"
    fun isCentre(c: String) = c == "tc" || c == "bc"
    /**
     * Only "bl", "br" and "bc" count as bottom.
     */
    fun isBottom(c: String) = c == "bl" || c == "br" || c == "bc"

    // left and centred bars order their buttons from the left
    fun buttonsLeftOrder(c: String) = isLeft(c) || isCentre(c)

    /**
     * The bar's layout as [gravity, left, top, right, bottom] margins in px.
     * A left bar adds [sidePx] to the left inset, a right bar to the right
     * inset; a centred bar keeps both insets.
     *
     * Top placements sit [topGapPx] below the top inset; bottom placements sit
     * [bottomGapPx] above the larger of the bottom inset and [floorPx].
     */
    fun of(
        c: String, topInset: Int, bottomInset: Int, leftInset: Int, rightInset: Int,
        sidePx: Int, topGapPx: Int, bottomGapPx: Int, floorPx: Int,
    ): IntArray {
        val left = isLeft(c)
        val centre = isCentre(c)
        val bottom = isBottom(c)
        // Horizontal and vertical gravity are OR-ed into one value.
        val gravity = (if (centre) Gravity.CENTER_HORIZONTAL else if (left) Gravity.LEFT else Gravity.RIGHT) or
                (if (bottom) Gravity.BOTTOM else Gravity.TOP)
        // Example: "bl" with leftInset 10, sidePx 8, bottomGapPx 12, bottomInset 24 and floorPx 48
        // gives left 18, top 0, right 0, bottom 12 + max(24, 48) = 60.
        return intArrayOf(
            gravity,
            if (centre) leftInset else if (left) leftInset + sidePx else 0,
            if (bottom) 0 else topGapPx + topInset,
            if (centre) rightInset else if (left) 0 else rightInset + sidePx,
            if (bottom) bottomGapPx + maxOf(bottomInset, floorPx) else 0,
        )
    }
}
