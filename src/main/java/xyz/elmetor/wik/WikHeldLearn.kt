/*
 * Builds the path filesDir/xfer/<id>.part from the notice id and lets DownloadSave remove it.
 */
package xyz.elmetor.wik

import android.content.Context

import java.io.File

/** Delete the partial download file of [n] from the transfer folder. */
internal suspend fun learnDropPart(
    ctx: Context,
    n: WikHeld.Notice,
) {
    DownloadSave.dropPart(File(File(ctx.filesDir, "xfer"), "${n.id}.part"))
}
