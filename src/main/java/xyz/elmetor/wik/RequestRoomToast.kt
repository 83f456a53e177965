/*
 * Shows one toast for a room request: the error text if there is one, otherwise the request-sent
 * message.
 */
package xyz.elmetor.wik

/** Toasts the request-room outcome: the error, or that the request was sent. */
internal fun requestRoomToast(activity: CrossroadsActivity, error: String?) {
    activity.toast(error ?: tr(R.string.home_request_sent_toast))
}
