/*
 * Builds a page's top bar as one horizontal row: a square close button, a square icon slot and a
 * weighted title column. The caller's picture callback receives the slot's ImageView and its pixel
 * size. roomFace can fill that view either from bundled art or from an identity icon rendered on
 * the host's lifecycle scope.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope

// The shared page head: [header] lays out the close | icon | title head, [roomFace] fills a room's icon.

object RoomPageFrame {
    /** Builds the close | icon | title head into [content]; returns the icon slot, which [picture] fills. */
    fun header(
        host: CrossroadsActivity, content: LinearLayout, title: String, sub: String, fo: Int,
        picture: (ImageView, Int) -> Unit
    ): FrameLayout {
        val ctx: Context = host
        val bar = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // headBox is both the button's width and height. closeGlyph also gets a fixed 44dp size.
        val headBox = dp(host, SizeTokens.pageHeadBoxDp(44))
        val close = ImageButton(ctx).apply {
            setImageResource(R.drawable.ic_close_24); imageTintList = ColorStateList.valueOf(ThemeModule.get().ink(R.color.c_subtext))
            setBackground(null); WikViews.closeGlyph(this, headBox, dp(host, 44)); contentDescription = tr(R.string.roompage_back_to_your_rooms_cd); setOnClickListener { host.closeRoomPage() }
        }
        bar.addView(close, LinearLayout.LayoutParams(headBox, headBox))
        val iconDp = dp(host, SizeTokens.pageHeadDp(56))
        val slot = FrameLayout(ctx)
        val pic = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        slot.addView(pic, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // The callback runs before the slot is added to the bar.
        picture(pic, iconDp)
        // The slot is square at iconDp, with 4dp before it and 12dp after it.
        bar.addView(slot, LinearLayout.LayoutParams(iconDp, iconDp).apply { marginStart = dp(host, 4); marginEnd = dp(host, 12) })
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Long titles scroll (WikText) instead of staying cut off.
        col.addView(BadgeShelf.label(ctx, title, SizeTokens.hero(fo), R.color.c_text, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; WikText.scrollIfLong(this, true) })
        if (sub.isNotBlank()) col.addView(BadgeShelf.label(ctx, sub, SizeTokens.meta(fo), R.color.c_dim, false))
        // A width of 0 with weight 1 lets the column take whatever width the button and slot
        // leave.
        bar.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The title is marked as a heading and set as the accessibility pane title.
        content.addView(bar)
        // This runs after the bar joins content. Child 0 is always the title label, since it is
        // added first.
        col.getChildAt(0)?.let(A11y::heading)
        // The set is skipped when the pane title already matches.
        if (ViewCompat.getAccessibilityPaneTitle(content)?.toString() != title) ViewCompat.setAccessibilityPaneTitle(content, title)
        return slot
    }

    /** A room's face: the bundled art when [iconRes] is set, else the icon rendered by [IdentityIcon.render]. */
    fun roomFace(host: CrossroadsActivity, pic: ImageView, px: Int, origin: String, iconCp: String, iconRes: Int) {
        // A non-zero iconRes wins, and origin and iconCp are then ignored.
        if (iconRes != 0) { pic.setImageDrawable(ThemeModule.get().art(iconRes)); return }
        // The bitmap arrives through the callback, so pic stays empty until render delivers it.
        IdentityIcon.render(host.lifecycleScope, host, origin, iconCp, px) { pic.setImageBitmap(it) }
    }

    /**
     * Rounds to the nearest pixel: 44dp at density 2.625 gives 115.5 + 0.5, which becomes 116.
     */
    private fun dp(host: CrossroadsActivity, v: Int): Int =
        (v * host.resources.displayMetrics.density + 0.5f).toInt()
}
