/*
 * A row of labelled segments, one of them picked: the room picker's forward-or-move switch.
 */
package xyz.elmetor.wik

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** Segments for [labels]; the first starts picked, and a tap picks one and hands its index to [onPick]. */
class SegmentRow(context: Context, labels: List<String>, private val onPick: (Int) -> Unit) : LinearLayout(context) {

    init {
        labels.forEachIndexed { i, label ->
            addView(TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                setPadding(0, 24, 0, 24)
                setOnClickListener { pick(i) }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        pick(0, false)
    }

    /** Marks segment [index] picked, accent-filled, and tells [onPick] when [tell]. */
    private fun pick(index: Int, tell: Boolean = true) {
        val t = ThemeModule.get()
        for (i in 0 until childCount) (getChildAt(i) as TextView).apply {
            setBackgroundColor(if (i == index) t.accent() else t.ink(R.color.c_card))
            setTextColor(if (i == index) t.ink(R.color.c_on_accent) else t.ink(R.color.c_text))
        }
        if (tell) onPick(index)
    }
}
