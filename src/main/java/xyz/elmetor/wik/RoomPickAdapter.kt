/*
 * Draws the popup's rows as plain TextViews, reading RoomPick.Shown through the Ref on every call,
 * so the caller can swap the shown set and notify the adapter. fo scales text and frame sizes; d
 * multiplies dp values, with +0.5 rounding to the nearest pixel.
 */
package xyz.elmetor.wik

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Adapter over the room popup's shown rows, plus a hint row when nothing matches or more rows exist. */
class RoomPickAdapter(
    private val shown: Ref.ObjectRef<RoomPick.Shown>, private val activity: MainActivity,
    private val fo: Int, private val d: Float,
) : BaseAdapter() {
    override fun getCount(): Int {
        val s = shown.element
        // +1 for the no-match / keep-typing hint row.
        return s.rows.size + (if (s.more || s.rows.isEmpty()) 1 else 0)
    }
    /**
     * The hint position has no item and returns null.
     */
    override fun getItem(position: Int): Any? = shown.element.rows.getOrNull(position)
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Styling is applied only when a view is created; a recycled TextView keeps it.
        val tv = (convertView as? TextView) ?: TextView(activity).apply {
            // Sized at the effective in-app font, coloured with the theme's text ink.
            textSize = SizeTokens.at(16f, fo); setTextColor(ThemeModule.get().ink(R.color.c_text))
            minHeight = SizeTokens.frameMinPx(activity, 48f, fo, true); gravity = Gravity.CENTER_VERTICAL
            SizeTokens.framePad(this, fo, (24f * d + 0.5f).toInt(), (8f * d + 0.5f).toInt(), (24f * d + 0.5f).toInt(), (8f * d + 0.5f).toInt())
        }
        val s = shown.element
        val row = s.rows.getOrNull(position)
        // Past the last row: no-match text when nothing matched, otherwise keep-typing.
        tv.text = row?.label ?: if (s.rows.isEmpty()) tr(R.string.w125room_no_room_matches_label) else tr(R.string.w125room_keep_typing_label)
        // Dims the hint row so it reads apart from real rooms.
        tv.alpha = if (row == null) 0.6f else 1f
        return tv
    }
}
