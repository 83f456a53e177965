/*
 * Yes-button listener that resumes the send-original question with true. The guard skips a
 * continuation that has already finished.
 */
package xyz.elmetor.wik

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class AskSendOriginalYesListener(
    private val cont: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        if (cont.isActive) cont.resume(true)
    }
}
