/*
 * Takes a finished username lookup and either toasts its error or opens a confirm dialog whose Add
 * button posts a whitelist request. show() is the entry point. onConfirm runs only from the
 * positive button, building its body from the plan, the asked name, the optional label and the
 * resolved account.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.util.Log
import org.json.JSONObject

// Shown on the main thread once the username lookup has finished: either toasts the lookup
// error or asks the user to confirm whitelisting the resolved account.
class WhitelistNameDialog(
    private val activity: CrossroadsActivity,
    private val nullError: String?,
    private val resolvedAccount: String,
    private val lookupOrigin: String,
    private val origin: String,
    private val addByNamePlan: WhitelistInput.AddByName,
    private val nameAsk: WhitelistInput.Ask.Name,
    private val nullLabel: String?,
    private val room: RoomEntry,
    private val path: String,
) {
    fun show() {
        // Returns early so that no toast or dialog is attached to an activity that is going away.
        if (activity.isFinishing || activity.isDestroyed) return
        // A non-null error wins. The account string is then not a real result and no dialog is
        // built.
        nullError?.let { err ->
            activity.toast(err)
            return
        }
        // Only the first six characters of the account are logged. sends= records whether the plan
        // posts the username or the wallet, chosen by roomOnHub.
        Log.i(
            "WikRooms",
            "whitelist by name resolved=${resolvedAccount.take(6)} at ${RoomRegistry.hostOf(lookupOrigin)} " +
                "for ${RoomRegistry.hostOf(origin)} sends=" +
                (if (addByNamePlan.roomOnHub) "username" else "wallet"),
        )
        val dlg = AlertDialog.Builder(activity)
            .setTitle("@" + nameAsk.name)
            .setMessage(activity.shortWallet(resolvedAccount))
            .setPositiveButton(tr(R.string.home_add_button)) { _, _ -> onConfirm() }
            .setNegativeButton(tr(R.string.common_cancel_button), null)
            .show()
        WikDialogs.dress(dlg)
    }

    // Posts the whitelist body built by the plan as a member action.
    private fun onConfirm() {
        val body = JSONObject()
        // Each pair from the plan becomes one JSON field. A repeated key overwrites the earlier
        // value, since JSONObject.put replaces.
        for (p in addByNamePlan.body(nameAsk, nullLabel, resolvedAccount)) body.put(p.first, p.second)
        activity.memberAction(room, origin, "POST", path, body, tr(R.string.home_whitelist_label), addByNamePlan.byName)
    }
}
