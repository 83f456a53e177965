/*
 * Fetches the invite with a GET on path through WikApi.call, turns the reply into a room map with
 * MsgLink.roomMap, and asks MsgLink.inviteRoomOf for the room pair. A found pair goes to
 * joinInviteDialog on the main thread.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Looks up the room an invite leads to and asks before joining.
 *
 * A link that leads to no room is forgotten and reported as not valid; a
 * refusal by the server goes to [MsgLink.inviteRefused]; an unreachable
 * server keeps the link. [MsgLink.mBusy] is cleared in every case.
 */
suspend fun acceptInviteFlow(
    ctx: Context,
    origin: String,
    path: String,
    token: String,
    activity: AppCompatActivity,
    mine: String,
) {
    // The outer try exists so the finally clears mBusy on every early return inside the inner try
    // as well.
    try {
        val got = try {
            MsgLink.inviteRoomOf(MsgLink.roomMap(WikApi.call(ctx, origin, "GET", path)))
                ?: return MsgLink.forgetIf(ctx, origin, mine).let {
                    withContext(Dispatchers.Main) { showInvalidLinkToast(activity) }
                }
        } catch (e: ApiError) {
            // Only the token's length is logged, never the token itself.
            Log.i("WikLink", "invite refused ${e.code} ${e.error} len=${token.length}")
            MsgLink.inviteRefused(activity, origin, mine, e); return
        } catch (e: Exception) {
            // This branch comes after ApiError, so server refusals never reach it; only the
            // exception's class name is logged and nothing is shown.
            Log.i("WikLink", "invite unreachable (${e.javaClass.simpleName}) -- kept")
            return
        }
        // The dialog is shown on the main thread.
        withContext(Dispatchers.Main) { joinInviteDialog(activity, got, origin, token, ctx, mine) }
    } finally { MsgLink.mBusy = false }
}
