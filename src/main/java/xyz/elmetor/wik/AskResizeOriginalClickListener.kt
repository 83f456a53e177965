/*
 * Button listener that resumes the waiting resize question with ORIGINAL. The isActive guard means
 * a later dismiss event cannot resume it again.
 */
package xyz.elmetor.wik

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class AskResizeOriginalClickListener(
    private val cont: CancellableContinuation<MainActivity.ResizeAnswer>
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        if (cont.isActive) cont.resume(MainActivity.ResizeAnswer.ORIGINAL)
    }
}
