/*
 * Runnable that closes the held send-original dialog on the UI thread.
 */
package xyz.elmetor.wik

import androidx.appcompat.app.AlertDialog

internal class AskSendOriginalDismissRunnable(private val dialog: AlertDialog) : Runnable {
    override fun run() { dialog.dismiss() }
}
