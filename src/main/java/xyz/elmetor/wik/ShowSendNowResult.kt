/*
 * Shows a send result as a long toast, then reloads the settings page if it still exists.
 */
package xyz.elmetor.wik

import android.content.Context
import android.widget.Toast
import java.lang.ref.WeakReference

/**
 * Announce the result of a send, then reload the page if it is still
 * open and its host is alive.
 */
suspend fun showSendNowResult(
    ctx: Context,
    word: String,
    pageRef: WeakReference<RoomSettingsPage>
) {
    Toast.makeText(ctx, word, Toast.LENGTH_LONG).show()
    val page = pageRef.get()
    // The page is held weakly, so it may be gone. A null or closed page, or a finishing host,
    // skips the reload.
    if (page == null || !page.isOpen() || page.host.isFinishing || page.host.isDestroyed) return
    page.reload()
}
