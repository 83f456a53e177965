/*
 * Shows a short toast saying an invite link is not valid; acceptInviteFlow calls it for links that
 * lead to no room.
 */
package xyz.elmetor.wik

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** Tells the user the invite link is not valid. */
fun showInvalidLinkToast(activity: AppCompatActivity) {
    Toast.makeText(activity, tr(R.string.invite_link_not_valid_toast), Toast.LENGTH_SHORT).show()
}
