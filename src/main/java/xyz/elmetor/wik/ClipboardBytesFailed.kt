/*
 * Shows the same copy-failed toast as ClipboardCopyFailed and does nothing else to the activity.
 */
package xyz.elmetor.wik

/** Reading the image bytes failed: say the copy failed rather than going silent. */
internal class ClipboardBytesFailed(private val owner: MainActivity) {

    fun run() {
        owner.toast(xyz.elmetor.wik.tr(R.string.chat_copy_failed_toast))
    }
}
