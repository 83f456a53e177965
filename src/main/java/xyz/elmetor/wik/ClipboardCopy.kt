/*
 * Puts one content URI on the system clipboard as the primary clip, replacing whatever clip was
 * there, then confirms with a toast.
 */
package xyz.elmetor.wik

import android.net.Uri

/** onReady: puts the image URI on the clipboard and tells the user. */
internal class ClipboardCopy(private val owner: MainActivity, private val uri: Uri) {

    fun run() {
        val clipboard = owner.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
            as android.content.ClipboardManager
        // newUri resolves the URI's MIME type through the content resolver.
        clipboard.setPrimaryClip(android.content.ClipData.newUri(
            owner.contentResolver, "Wik image", uri))
        owner.toast(xyz.elmetor.wik.tr(R.string.chat_image_copied_to_clipboard_toast))
    }
}
