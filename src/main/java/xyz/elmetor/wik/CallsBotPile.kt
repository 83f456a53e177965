/*
 * Clears the hub's calls-bot posts (missed-call cards) from a room: clear deletes one on the server
 * and answers with the words to show, and remembers each post it deleted until the row asks.
 */
package xyz.elmetor.wik

import android.content.Context

/** Deletes calls-bot posts on the server for the room screen's delete action. */
internal object CallsBotPile {

    /** Posts [clear] deleted whose rows have not asked [cleared] yet. */
    private val mCleared = HashSet<String>()

    /** Deletes post [id] on [origin]; "" when done, else the words to show. Blocking: call off the main thread. */
    fun clear(app: Context, origin: String, id: String): String = try {
        WikApi.deletePost(app, origin, id)
        synchronized(mCleared) { mCleared.add(id) }
        ""
    } catch (e: ApiError) {
        tr(R.string.chat_not_done_toast_format, WikErrors.text(e.error))
    } catch (e: Exception) {
        HubOnly.unreachableText(e, origin)
    }

    /** Whether [clear] deleted post [id]; true once, for the row that takes itself out. */
    fun cleared(id: String): Boolean = synchronized(mCleared) { mCleared.remove(id) }
}
