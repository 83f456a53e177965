/*
 * Looks up a hashtag key's room on a server and passes the outcome to the activity on the Main
 * dispatcher. The server is the given origin, or the app's social origin when that is blank. A
 * blank server produces only a message. Any failure clears the visit and picks a message from the
 * error.
 */
package xyz.elmetor.wik

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// takeHashtag()'s body: resolves the hashtag's room on the server, then reports on Main.
suspend fun takeHashtagBody(origin: String, activity: MainActivity, key: String) {
    var msg: String = ""
    var visit: WikHashtags.Visit? = null
    try {
        val server = origin.ifBlank { WikApi.socialOrigin(activity.applicationContext).orEmpty() }
        // The account generation is read before the request, so the later isStale check can catch
        // an account change that happened during the lookup.
        val ag = if (server.isBlank()) 0L else AccountScope.gen(server)
        if (server.isBlank()) {
            msg = tr(R.string.chat_no_server_this_phone_knows_carries_toast)
        } else {
            val hashtags = WikApi.hashtag(activity.applicationContext, server, key)
            visit = WikHashtags.Visit.of(server, hashtags.room)
            // The visit has already been set at this point, but whichever catch handles the thrown
            // error clears it again.
            if (AccountScope.isStale(server, ag, "hashtag")) throw AccountScope.staleError()
        }
    } catch (e: CancellationException) { throw e } catch (e: ApiError) {
        visit = null
        Log.i("WikTag", "content key=$key: ${e.code} ${e.error}")
        msg = if (e.code == 404) tr(R.string.hashtag_unknown_toast_format, key) else tr(R.string.common_not_done_format, WikErrors.text(e.error))
    } catch (e: Exception) {
        visit = null
        Log.w("WikTag", "content key=$key: $e")
        msg = tr(R.string.hashtag_answer_unreadable_label)
    }
    // This runs on every path that does not throw.
    withContext(Dispatchers.Main) { activity.openHashtag(visit, msg) }
}
