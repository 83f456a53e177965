/*
 * Routes a tap on a named person to one of three outcomes chosen by IdentityRepository.tapOf:
 * their wall page, a system DM, or nothing. A DM goes to the host itself when it implements
 * DmHost; otherwise it goes out as an Intent to MainActivity. askHub posts to the hub for that DM
 * and hands the reply to roomOfAnswer, which pulls out the room.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject

/**
 * One way into a person from anywhere a person is named. What a tap opens is set by
 * IdentityRepository.Tap: their page, a system DM, or nothing for a system account with no DM.
 */
object PersonOpener {
    const val TAG = "WikPeople"

    /** A host that opens a system DM itself instead of starting [dmIntent]. */
    interface DmHost {
        /**
         * open tests the passed Context against this interface, so an Activity implementing it
         * keeps the DM in place.
         */
        fun openSystemDm(account: String)
    }

    /** Open [account]; a null account is treated as blank. */
    fun open(host: Context, account: String?) {
        // A null account becomes blank before tapOf, so tapOf decides what a blank account opens.
        val account = account ?: ""
        fun go(ctx: Context, i: Intent) {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK on
            // Android.
            if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
        }
        val tap = IdentityRepository.tapOf(account)
        when (tap) {
            IdentityRepository.Tap.PAGE -> {
                Log.i(TAG, "open ${account.take(8)} -> page")
                go(host, WallActivity.user(host, account))
            }
            IdentityRepository.Tap.DM -> {
                Log.i(TAG, "open ${account.take(8)} -> dm")
                if (host is DmHost) host.openSystemDm(account) else go(host, dmIntent(host, account))
            }
            IdentityRepository.Tap.NOTHING ->
                Log.i(TAG, "open ${account.take(8)} -> nothing (a system account with no dm)")
        }
    }

    /**
     * open uses this intent when the host is not a DmHost; it carries the account under the
     * system-DM extra.
     */
    fun dmIntent(ctx: Context, account: String): Intent =
        Intent(ctx, MainActivity::class.java)
            .putExtra("xyz.elmetor.wik.EXTRA_DM_SYSTEM", account)

    /** The ServerRoom inside a POST /dm/system/{account} answer -- read from its `thread`, or
     *  from the answer itself when there is none. Null when there is no answer. */
    fun roomOfAnswer(answer: JSONObject?): RoomRegistry.ServerRoom? {
        if (answer == null) return null
        // For {"thread":{"room":{...}}} the inner room is used; for {"room":{...}} the top-level
        // room is used.
        return RoomRegistry.ServerRoom.from((answer.optJSONObject("thread") ?: answer).optJSONObject("room"))
    }

    /** Ask the hub at [origin] for the system DM with [account]; null when the answer names no
     *  room this build can read. */
    fun askHub(ctx: Context, origin: String, account: String): RoomRegistry.ServerRoom? =
        roomOfAnswer(WikApi.call(ctx, origin, "POST", "/dm/system/$account"))
}
