/*
 * Error callback that ignores the throwable and closes the send-original dialog by posting a
 * dismiss onto the host's UI thread.
 */
package xyz.elmetor.wik

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

internal class AskSendOriginalErrorHandler(
    private val host: AppCompatActivity,
    private val dialog: AlertDialog
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        host.runOnUiThread(AskSendOriginalDismissRunnable(dialog))
    }
}
