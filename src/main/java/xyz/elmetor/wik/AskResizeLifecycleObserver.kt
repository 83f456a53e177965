/*
 * Ties the resize question to the host lifecycle, so a destroyed activity never leaves the
 * suspended caller waiting or the dialog open.
 */
package xyz.elmetor.wik

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Su ON_DESTROY dell'host: se la continuation è ancora attiva la riprende con NONE,
 * poi chiude il dialog.
 */
internal class AskResizeLifecycleObserver(
    private val cont: CancellableContinuation<MainActivity.ResizeAnswer>,
    private val dialog: AlertDialog
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (cont.isActive) cont.resume(MainActivity.ResizeAnswer.NONE)
            // Resuming before this dismiss means AskResizeDismissListener, fired by the dismiss,
            // finds the continuation inactive and does not resume it again.
            dialog.dismiss()
        }
    }
}
