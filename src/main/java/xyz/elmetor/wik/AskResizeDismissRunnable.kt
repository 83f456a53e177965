/*
 * Runnable that closes the held resize dialog when posted to the UI thread.
 */
package xyz.elmetor.wik

import androidx.appcompat.app.AlertDialog

internal class AskResizeDismissRunnable(private val dialog: AlertDialog) : Runnable {
    override fun run() { dialog.dismiss() }
}
