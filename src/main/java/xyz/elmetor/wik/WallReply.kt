/*
 * Sends a reply post to a wall node and reports every result as an Outcome value instead of
 * throwing. send first checks the ids and the stored session token for the origin. It then probes
 * GET /messages until that origin has once answered reply=true, and only then POSTs the reply. The
 * probe result is cached per origin in a concurrent map shared by all callers. An ApiError maps to
 * NoSession on 401, to OldServer on 404 or 405 during the probe, and to Refused otherwise; any
 * other exception becomes Unreachable.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object WallReply {
    const val TAG = "WikReply"

    // Per node host (origin): whether it already answered `reply=true`. Probed
    // once per node, not per post, and cached only once the node answers
    // `reply=true` -- an old node may be upgraded while the app runs.
    private val mTakesReplies = ConcurrentHashMap<String, Boolean>()

    /** A wall node recognized and viable at this feed. */
    data class Target(val origin: String, val roomId: String, val roomName: String)

    /**
     * Every exit of send returns one of these. Posted.linked is true only when the server echoed
     * back the same reply_to_id, so a node that stores the post but drops the link still yields
     * Posted with linked=false.
     */
    sealed class Outcome {
        data class Posted(val id: String, val linked: Boolean) : Outcome()
        object OldServer : Outcome()    // node without `reply=true`
        object NoSession : Outcome()    // no usable session for the node
        data class Unreachable(val why: String) : Outcome()
        data class Refused(val code: String) : Outcome()  // the server refused
    }

    /**
     * Posts a reply to the post [replyToId] in the feed [target] with the key of
     * the feed the post comes from. Does not report failures by throwing: the
     * state goes out in the outcome itself.
     *
     * [snippet] and [senderLabel] are sent only when non-empty.
     */
    fun send(context: Context, target: Target, text: String, replyToId: String,
             snippet: String?, senderLabel: String?): Outcome {
        val app = context.applicationContext
        val host = RoomRegistry.hostOf(target.origin)
        // A blank origin, room or parent id stops here, before any prefs or network access, and
        // reuses the room_not_found code so callers treat it like a server refusal.
        if (target.origin.isBlank() || target.roomId.isBlank() || replyToId.isBlank()) {
            return Outcome.Refused("room_not_found")
        }
        if (WikPrefs.tokenFor(app, target.origin).isBlank()) {
            Log.i(TAG, "no session for $host: not sent")
            return Outcome.NoSession
        }
        // Both a missing key and false lead to a probe. A probe that fails or lacks reply=true
        // caches nothing, so the next send probes again.
        if (mTakesReplies[target.origin] != true) {
            try {
                val caps = WikApi.call(app, target.origin, "GET", "/messages")
                // With a default of false, a missing or non-boolean field counts as an old server.
                if (!caps.optBoolean("reply", false)) {
                    Log.i(TAG, "caps $host: answered without reply=true -> older server, not sent")
                    return Outcome.OldServer
                }
            } catch (e: ApiError) {
                Log.i(TAG, "caps $host: ${e.code} ${e.error}")
                return when (e.code) {
                    401 -> Outcome.NoSession
                    404, 405 -> Outcome.OldServer  // the route or the method doesn't exist: pre-reply
                    else -> Outcome.Refused(e.error)
                }
            } catch (e: Exception) {
                Log.w(TAG, "caps $host unreachable: ${e.javaClass.simpleName} ${e.message}")
                // Falls back to the exception class name when the message is null, so
                // Unreachable.why is never null.
                return Outcome.Unreachable(e.message ?: e.javaClass.simpleName)
            }
            // Two concurrent sends may both probe before either writes; both store the same true,
            // so the race only costs an extra request.
            mTakesReplies[target.origin] = true
            Log.i(TAG, "caps $host: reply=true")
        }
        // It goes to the room of the post, explicitly.
        val body = JSONObject().apply {
            put("text", text)
            put("room_id", target.roomId)
            put("reply_to_id", replyToId)
            // isNullOrEmpty keeps both null and "" out of the body entirely instead of sending
            // empty fields.
            if (!snippet.isNullOrEmpty()) put("reply_snippet", snippet)
            if (!senderLabel.isNullOrEmpty()) put("reply_sender_label", senderLabel)
        }
        return try {
            val j = WikApi.call(app, target.origin, "POST", "/messages", body)
            // Example: with replyToId "42", a response reply_to_id of "42" gives linked=true; a
            // missing field reads as "" and gives false.
            val linked = j.optString("reply_to_id", "") == replyToId
            val id = j.optString("id", "")
            Log.i(TAG, "posted id=$id host=$host room=${target.roomId} " +
                    "answered_room=${j.optString("room_id", "")} reply_to=$replyToId " +
                    "linked=$linked folder=${j.optString("folder_id", "")}")
            Outcome.Posted(id, linked)
        } catch (e: ApiError) {
            Log.i(TAG, "post $host room=${target.roomId}: refused ${e.code} ${e.error}")
            // A 401 on the post itself also maps to NoSession, matching the probe; nothing is
            // retried here.
            if (e.code == 401) Outcome.NoSession else Outcome.Refused(e.error)
        } catch (e: Exception) {
            Log.w(TAG, "post $host unreachable: ${e.javaClass.simpleName} ${e.message}")
            Outcome.Unreachable(e.message ?: e.javaClass.simpleName)
        }
    }
}
