/*
 * Shows a short toast with the same not-valid string as showInvalidLinkToast, so refused links
 * read alike.
 */
package xyz.elmetor.wik

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** Shown when the server refuses an invite: the link is reported as not valid. */
fun showRefusedInviteToast(activity: AppCompatActivity) {
    Toast.makeText(activity, tr(R.string.invite_link_not_valid_toast), Toast.LENGTH_SHORT).show()
}
