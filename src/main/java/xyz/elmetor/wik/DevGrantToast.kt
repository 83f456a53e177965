/*
 * Shows the stored reply text as a single toast when show() is called.
 */
package xyz.elmetor.wik

// Shows the message the server returned for a tier grant.
class DevGrantToast(private val activity: CrossroadsActivity, private val said: String) {
    fun show() {
        activity.toast(said)
    }
}
