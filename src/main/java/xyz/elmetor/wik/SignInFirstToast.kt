/*
 * Shows a short toast from the chat_sign_in_then_this_link_opens_toast string, asking the user to
 * sign in first.
 */
package xyz.elmetor.wik

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** Asks the user to sign in so the invite link can open. */
fun showSignInFirstToast(activity: AppCompatActivity) {
    Toast.makeText(
        activity, tr(R.string.chat_sign_in_then_this_link_opens_toast),
        Toast.LENGTH_SHORT,
    ).show()
}
