/*
 * No-button listener that resumes with false, the same answer that a plain dismissal or host
 * destruction gives.
 */
package xyz.elmetor.wik

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class AskSendOriginalNoListener(
    private val cont: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        if (cont.isActive) cont.resume(false)
    }
}
