/*
 * Turns a forward result into at most one toast and skips it entirely when the activity is
 * finishing or destroyed.
 */
package xyz.elmetor.wik

/** onSettled: reports the forward's outcome. [why] is null for no toast, empty when the message was
 *  forwarded to [target], and otherwise the reason it was not forwarded. */
internal class ForwardToast(private val owner: MainActivity, private val why: String?, private val target: RoomEntry) {

    fun run() {
        if (owner.isFinishing || owner.isDestroyed) return
        // Example: why = "" gives the forwarded-to toast with the target's display name, while why
        // = "room closed" gives the not-forwarded toast quoting that text.
        when (val w = why) {
            null -> {}
            else -> owner.toast(if (w.isEmpty())
                xyz.elmetor.wik.tr(R.string.chat_forwarded_to_toast_format,
                    RoomRegistry.displayName(target))
            else
                xyz.elmetor.wik.tr(R.string.chat_not_forwarded_toast_format, w))
        }
    }
}
