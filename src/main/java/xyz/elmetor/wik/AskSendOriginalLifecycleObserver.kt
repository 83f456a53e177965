/*
 * Resumes the waiting send-original question with false when the host is destroyed, then closes
 * the dialog. Resuming first leaves AskSendOriginalDismissListener nothing to do.
 */
package xyz.elmetor.wik

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class AskSendOriginalLifecycleObserver(
    private val cont: CancellableContinuation<Boolean>,
    private val dialog: AlertDialog
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (cont.isActive) cont.resume(false)
            dialog.dismiss()
        }
    }
}
