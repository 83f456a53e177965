/*
 * Shows a confirm dialog titled with the invite's room label, taken from the second element of got
 * only, and styles the shown dialog with WikDialogs.dress.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.content.Context
import androidx.appcompat.app.AppCompatActivity

/**
 * The join-invite confirm dialog. Confirm joins the invite; cancel calls
 * [MsgLink.forgetIf] with [origin] and [mine].
 */
fun joinInviteDialog(
    activity: AppCompatActivity,
    got: Pair<String, String>,
    origin: String,
    token: String,
    ctx: Context,
    mine: String
) {
    // Returns before building anything when the activity is going away, so neither button can run
    // and the link is neither joined nor forgotten.
    if (activity.isFinishing || activity.isDestroyed) return

    // A blank room label falls back to the generic room label.
    AlertDialog.Builder(activity)
        .setTitle(tr(
            R.string.invite_join_title_format,
            got.second.ifBlank { tr(R.string.home_room_fallback_label) }))
        .setPositiveButton(tr(R.string.invite_join_button)) { _, _ -> MsgLink.joinInvite(activity, origin, token) }
        .setNegativeButton(tr(R.string.common_cancel_button)) { _, _ -> MsgLink.forgetIf(ctx, origin, mine) }
        .show().also { WikDialogs.dress(it) }
}
