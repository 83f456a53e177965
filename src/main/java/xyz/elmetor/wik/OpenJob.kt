/*
 * Looks the id up with locate, turns the found room into a server room with identify and then into
 * a registry entry. It then passes the entry id, flags and message word to openJobFinish on the
 * main thread, with the flags boxed in Ref wrappers for that call. MsgLink.mBusy is cleared in the
 * finally block however the job ends.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Resolves an asked id to its post and room, then opens the post or reports
// why it could not, on the main thread.
suspend fun openJob(
    ctx: Context,
    origin: String,
    id: String,
    activity: AppCompatActivity,
    done: (String) -> Unit,
) {
    try {
        var located: WikApi.Located? = null
        var room: RoomRegistry.ServerRoom? = null
        var word = ""
        var definite = false                              // 404 or private room: forget the link
        var privateRoom = false                           // the asked room needs access
        try {
            located = WikApi.locate(ctx, origin, id)
            definite = true                               // located: a definite answer
        } catch (e: ApiError) {
            // For example, a 404 sets definite and the gone word, while private_room sets
            // definite, privateRoom and the private-room word.
            definite = e.code == 404 || e.error == "private_room"
            privateRoom = e.error == "private_room"
            word = when {
                e.error == "private_room" -> tr(R.string.chat_link_private_room_toast)
                e.code == 404 -> tr(R.string.chat_link_message_gone_toast)
                else -> tr(R.string.common_could_not_reach_format, RoomRegistry.hostOf(origin))
            }
        } catch (e: Exception) {
            // Any other failure leaves definite false, so openJobFinish skips its forgetIf call.
            word = tr(R.string.common_could_not_reach_format, RoomRegistry.hostOf(origin))
        }
        // Falls back to the asked id when the server names no post.
        val postId = located?.id?.takeUnless { it.isBlank() } ?: id
        if (located != null) {
            room = WikApi.identify(ctx, origin, located.room)
            // A located post whose room identify cannot resolve is no longer definite and gets the
            // could-not-reach word.
            if (room == null) {
                definite = false
                word = tr(R.string.common_could_not_reach_format, RoomRegistry.hostOf(origin))
            }
        }
        // A blank entry id is what tells openJobFinish that the open failed.
        val entryId = if (room == null) "" else RoomRegistry.entryForServerRoom(ctx, origin, room).id
        Log.i("WikLink", "open origin=${RoomRegistry.hostOf(origin)} asked=$id post=$postId " +
            "room=${entryId.ifBlank { "-" }} server_room=${room?.id ?: "-"} " +
            "slug=${located?.room?.slug?.ifBlank { "-" } ?: "-"} word=$word")
        // Exceptions from identify or entryForServerRoom skip this step and leave openJob after
        // the finally block.
        withContext(Dispatchers.Main) {
            openJobFinish(activity, entryId, Ref.BooleanRef().apply { element = definite }, ctx, origin, id,
                Ref.BooleanRef().apply { element = privateRoom },
                Ref.ObjectRef<String>().apply { element = word }, done, postId)
        }
    } finally {
        // Free the slot for the next open, however the job ended.
        MsgLink.mBusy = false
    }
}
