/*
 * The question asked before a large transfer on a metered network (a translation model, a file
 * sent or fetched): one dialog whose [ask] reports the choice once. Going on answers true;
 * Cancel, Back or a tap outside answer false, so a caller holding a descriptor can always close it.
 */
package xyz.elmetor.wik

import android.app.Dialog
import android.content.Context
import androidx.appcompat.app.AlertDialog

object MeteredAsk {

    /**
     * Shows [title] and [message] with [goLabel] to go on and Cancel, and hands [answer] the choice
     * exactly once. Returns the dialog on screen.
     */
    fun ask(ctx: Context, title: String, message: String, goLabel: String, answer: (Boolean) -> Unit): Dialog? {
        var told = false
        val once = { go: Boolean -> if (!told) { told = true; answer(go) } }
        val dialog = AlertDialog.Builder(ctx, R.style.ThemeOverlay_Wik_Dialog)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(goLabel) { _, _ -> once(true) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> once(false) }
            .setOnDismissListener { once(false) }
            .create()
        dialog.show()
        WikDialogs.dress(dialog)
        return dialog
    }
}
