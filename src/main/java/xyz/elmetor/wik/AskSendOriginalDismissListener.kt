/*
 * Any dismissal resumes with false, so closing the dialog counts as declining. It is ignored once
 * a button has already answered.
 */
package xyz.elmetor.wik

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class AskSendOriginalDismissListener(
    private val cont: CancellableContinuation<Boolean>
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        if (cont.isActive) cont.resume(false)
    }
}
