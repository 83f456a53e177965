/*
 * Treats any dismissal without a button answer as NONE. If a button already resumed the
 * continuation, isActive is false and nothing happens.
 */
package xyz.elmetor.wik

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class AskResizeDismissListener(
    private val cont: CancellableContinuation<MainActivity.ResizeAnswer>
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        if (cont.isActive) cont.resume(MainActivity.ResizeAnswer.NONE)
    }
}
