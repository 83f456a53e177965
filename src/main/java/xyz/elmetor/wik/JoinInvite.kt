/*
 * Accepts an invite token with a POST and shows the joined-room UI on the main thread, but only
 * when the reply maps to an invite room.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun joinInvite(
    ctx: Context,
    origin: String,
    token: String,
    mine: String,
    activity: AppCompatActivity,
) {
    val entryId = try {
        val res = WikApi.call(ctx, origin, "POST", "/auth/invite/$token/accept", JSONObject())
        // Runs only when the accept call returned without throwing.
        MsgLink.forgetIf(ctx, origin, mine)
        Log.i("WikLink", "invite accepted joined=${res.opt("joined") == true}")
        // Gives an empty id when no invite room is found, so the blank check below ends the join
        // without any UI.
        MsgLink.inviteRoomOf(MsgLink.roomMap(res))?.first ?: ""
    } catch (e: ApiError) {
        Log.i("WikLink", "invite accept refused ${e.code} ${e.error}")
        MsgLink.inviteRefused(activity, origin, mine, e)
        null
    } catch (e: Exception) {
        // Any other failure calls neither inviteRefused nor forgetIf.
        Log.i("WikLink", "invite accept unreachable (${e.javaClass.simpleName}) -- kept")
        null
    }
    if (entryId.isNullOrBlank()) return
    withContext(Dispatchers.Main) { joinInviteRoom(activity, origin, entryId) }
}
