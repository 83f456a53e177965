/*
 * Builds a dialog listing Rec rows in a ListView, each with a bold head and an optional dimmer
 * body, and returns it. Tapping a row dismisses the dialog and then passes the row index to onTap.
 * When onAction is given, a long press, and also an accessibility action if actionLabel is not
 * blank, dismisses and passes the index to onAction. The builder goes through
 * WikReview.secureDialog and the result through WikDialogs.dress before it is returned.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.ViewCompat

object SecureList {

    /**
     * When tappable is false, isEnabled returns false, so the ListView fires no click for that
     * row.
     */
    class Rec(
        val head: CharSequence,
        val body: String,
        val tappable: Boolean = true,
    )

    /**
     * This is the row's top and bottom padding. At density 2.0 it is 24 px, and at 1.5 it
     * truncates to 18 px.
     */
    const val GAP_DP = 12

    fun show(
        ctx: Context,
        title: String,
        recs: List<Rec>,
        onTap: (Int) -> Unit,
        actionLabel: String = "",
        onAction: ((Int) -> Unit)? = null,
    ): AlertDialog {
        val off = DisplayPrefs.getFontOffset(ctx.applicationContext)
        val dp = ctx.resources.displayMetrics.density
        val mod = ThemeModule.get()
        // The adapter and listeners capture dlg before the dialog exists. It is assigned before
        // show returns, so it is set before any row event can reach them.
        lateinit var dlg: AlertDialog
        val list = ListView(ctx)
        list.divider = ColorDrawable(mod.cardBorder())
        list.dividerHeight = 1
        list.adapter = object : BaseAdapter() {
            override fun getCount() = recs.size
            override fun getItem(i: Int) = recs[i]
            override fun getItemId(i: Int) = i.toLong()
            override fun isEnabled(i: Int) = recs[i].tappable
            // cv is ignored, so every call builds a new row. The horizontal padding is 20 dp, for
            // example 60 px at density 3.0.
            override fun getView(i: Int, cv: View?, parent: ViewGroup?): View {
                val r = recs[i]
                val box = LinearLayout(ctx)
                box.orientation = LinearLayout.VERTICAL
                val vp = (GAP_DP * dp).toInt()
                val hp = (20 * dp).toInt()
                box.setPadding(hp, vp, hp, vp)

                val head = TextView(ctx)
                head.text = r.head
                head.textSize = SizeTokens.main(off)
                head.setTypeface(head.typeface, Typeface.BOLD)
                head.setTextColor(mod.ink(R.color.c_text))
                head.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                box.addView(head)
                // A blank body adds no second TextView, so the row shows only its head.
                if (r.body.isNotBlank()) {
                    val sub = TextView(ctx)
                    sub.text = r.body
                    sub.textSize = SizeTokens.sub(off)
                    sub.setTextColor(mod.ink(R.color.c_dim))
                    sub.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    sub.setPadding(0, (4 * dp).toInt(), 0, 0)
                    sub.setLineSpacing(2f * dp, 1f)
                    box.addView(sub)
                }
                // The accessibility action needs both a callback and a label, whereas the long
                // press needs only onAction.
                if (onAction != null && actionLabel.isNotBlank()) {
                    ViewCompat.addAccessibilityAction(box, actionLabel) { _, _ ->
                        dlg.dismiss()
                        onAction(i)
                        true
                    }
                }
                return box
            }
        }
        list.setOnItemClickListener { _, _, i, _ ->
            dlg.dismiss()
            onTap(i)
        }
        if (onAction != null) {
            // Returning true consumes the long press, so the click listener does not also fire
            // onTap.
            list.setOnItemLongClickListener { _, _, i, _ ->
                dlg.dismiss()
                onAction(i)
                true
            }
        }
        val d = AlertDialog.Builder(ctx)
            .setTitle(title)
            .setView(list)
            .setNegativeButton(tr(R.string.common_cancel_button), null)
        dlg = WikReview.secureDialog(d)
        WikDialogs.dress(dlg)
        Log.i("WikAdmin", "secure list n=${recs.size} gap=${GAP_DP}dp " +
            "action=${onAction != null}")
        return dlg
    }
}
