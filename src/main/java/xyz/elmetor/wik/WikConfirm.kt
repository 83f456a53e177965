/*
 * Confirmation gates for owner actions. gateSecure asks one yes/no question in a dialog that is
 * kept out of screenshots and the recents thumbnail (FLAG_SECURE, set before it is shown), and
 * runs the action only when the confirm button is pressed; cancelling, Back or a tap outside do
 * nothing.
 */
package xyz.elmetor.wik

import android.content.Context
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog

object WikConfirm {

    /**
     * Asks before [onConfirm] runs. The question is [tr] applied to [hint] and its format [args],
     * the confirm button reads [confirmLabel].
     */
    fun gateSecure(
        ctx: Context,
        tr: (Int, Array<out Any>) -> String,
        hint: Int,
        args: Array<out Any>,
        confirmLabel: String,
        onConfirm: () -> Unit,
    ) {
        val dialog = AlertDialog.Builder(ctx, R.style.ThemeOverlay_Wik_Dialog)
            .setMessage(tr(hint, args))
            .setPositiveButton(confirmLabel) { _, _ -> onConfirm() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // The flag must be on the window before it is first drawn, so the dialog is created,
        // flagged and only then shown.
        dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        dialog.show()
        WikDialogs.dress(dialog)
    }
}
