/*
 * The picture viewer's bar: next, save and close over the picture, in the corner the gallery
 * controls setting names (GalleryBarPlace), fading while it covers the picture (GalleryBarAuto).
 */
package xyz.elmetor.wik

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout

/**
 * Puts the bar over [zoom] in [root], the content of the viewer [dialog]: [next] shows the next
 * picture (only when there are [many]), [save] keeps the one shown. Returns the call that
 * measures the bar again once the picture changed.
 */
internal fun MainActivity.zoomBar(
    dialog: Dialog, root: FrameLayout, zoom: ZoomImageView, many: Boolean, next: () -> Unit, save: () -> Unit,
): () -> Unit {
    val d = resources.displayMetrics.density
    fun px(v: Int) = (v * d + 0.5f).toInt()
    val corner = DisplayPrefs.getGalleryControls(this)
    fun button(icon: Int, desc: String, click: () -> Unit) = ImageButton(this).apply {
        setImageResource(icon)
        imageTintList = ColorStateList.valueOf(Color.WHITE)
        setBackgroundColor(Color.argb(0x99, 0, 0, 0))
        contentDescription = desc
        setOnClickListener { click() }
    }
    val buttons = listOfNotNull(
        if (many) button(R.drawable.ic_chevron_right, tr(R.string.common_next_button), next) else null,
        button(R.drawable.ic_download_24, tr(R.string.common_save_label), save),
        button(R.drawable.ic_close_24, tr(R.string.chat_close_label)) { dialog.dismiss() },
    )
    val bar = LinearLayout(this)
    for (b in if (GalleryBarPlace.buttonsLeftOrder(corner)) buttons else buttons.reversed()) {
        bar.addView(b, LinearLayout.LayoutParams(px(44), px(44)).apply { marginStart = px(6) })
    }
    val at = GalleryBarPlace.of(corner, 0, 0, 0, 0, px(8), px(8), px(8), px(24))
    root.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, at[0])
        .apply { setMargins(at[1], at[2], at[3], at[4]) })
    bar.visibility = View.VISIBLE
    return GalleryBarAuto.bind(dialog, root, zoom, bar)
}
