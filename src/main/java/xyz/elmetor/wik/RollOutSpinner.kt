/*
 * The app's spinner, open for screens that change what a tap does. Its adapters build rows from
 * the platform's dropdown item layout for both the list and the closed spinner; shownRow turns
 * such a row into the closed spinner's face: one line in the text ink, without the dropdown's
 * check mark.
 */
package xyz.elmetor.wik

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner

/** A spinner showing its choices in [mode] (Spinner.MODE_DIALOG or MODE_DROPDOWN). */
open class RollOutSpinner(context: Context, mode: Int) : AppCompatSpinner(context, mode) {

    companion object {
        /** Dresses [row], built from a dropdown item layout, as the closed spinner's face. */
        fun shownRow(row: View) {
            val tv = row as? TextView ?: return
            tv.setTextColor(ThemeModule.get().ink(R.color.c_text))
            tv.maxLines = 1
            tv.ellipsize = TextUtils.TruncateAt.END
            (tv as? CheckedTextView)?.checkMarkDrawable = null
        }
    }
}
