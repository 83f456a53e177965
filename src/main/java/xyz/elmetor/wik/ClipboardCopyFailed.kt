/*
 * Shows the shared copy-failed toast and does nothing else to the activity.
 */
package xyz.elmetor.wik

/** onFailed: tells the user the copy failed. */
internal class ClipboardCopyFailed(private val owner: MainActivity) {

    fun run() {
        owner.toast(xyz.elmetor.wik.tr(R.string.chat_copy_failed_toast))
    }
}
