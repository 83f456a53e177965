/*
 * Suspend wrapper that passes the context and upload unchanged to WikHeld.runUpload.
 */
package xyz.elmetor.wik

import android.content.Context

/** Run [upload] through [WikHeld.runUpload]. */
internal suspend fun startUpload(
    ctx: Context,
    upload: WikHeld.Upload,
) {
    WikHeld.runUpload(ctx, upload)
}
