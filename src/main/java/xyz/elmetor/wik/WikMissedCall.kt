/*
 * Keeps a bounded cache of missed-call details keyed by post id, shared across threads. learn
 * fills it from posts sent by one fixed hub account, and wordsFor later reads it back to word the
 * card for a message from that same account. Both lock on the map, so they may run on different
 * threads. wordsFor only returns text for posts that learn has already accepted.
 */
package xyz.elmetor.wik

import org.json.JSONObject

/**
 * Missed-call posts sent by the hub account. [learn] picks the missed-call details out of incoming
 * posts and [wordsFor] supplies the wording for the card drawn in their place.
 */
object WikMissedCall {

    /** What a missed call displays: when it rang and whether it was a video call. [caller] is whoever
     *  tried and picks the wording that reads true for the viewer's side. */
    private class Missed(val at: Long, val video: Boolean, val caller: String)

    private const val KEEP_MAX = 256
    /**
     * Insertion-ordered (accessOrder false), so adding a 257th id evicts the oldest-inserted one,
     * and reads never refresh an entry.
     */
    private val seen = object : LinkedHashMap<String, Missed>(32, 0.75f, false) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Missed>) = size > KEEP_MAX
    }

    /** Read the meta payload off a post and, when it carries a missed call, learn it. Posts from any
     *  other sender are ignored. */
    fun learn(post: JSONObject) {
        try {
            if (post.optString("sender_account", "") != "HzBt64aDGA449Cyxvn9agUUi4Br9bcrqDGQZkoT3sLCD") return
            val mc = post.optJSONObject("missed_call") ?: return
            val id = post.optString("id", "")
            val at = mc.optLong("at", -1L)
            // may arrive as a boolean or as a number
            val video = when (val v = mc.opt("video")) { is Boolean -> v; is Number -> v.toInt() != 0; else -> null }
            // A missing id, an at that is absent or not positive, or a video that is neither
            // boolean nor number rejects the post.
            if (id.isBlank() || at <= 0 || video == null) {
                // not in the expected shape: leave it to be drawn as plain text
                android.util.Log.w(TAG, "post ${id.take(8)} not typed as the hub sends it -- drawn as plain text")
                return
            }
            // A repeated id overwrites the earlier entry. caller defaults to empty when absent.
            synchronized(seen) { seen[id] = Missed(at, video, mc.optString("caller", "")) }
        } catch (e: Exception) {
            // never break the reception of a post over its missed-call details
            android.util.Log.w(TAG, "post not read: ${e.javaClass.simpleName}")
        }
    }

    /** What the card says, or null if this post is not a known missed call. [time] formats the
     *  moment of the call for the viewer. */
    fun wordsFor(account: String, messageId: String, me: String, time: (Long) -> String): String? {
        if (account != "HzBt64aDGA449Cyxvn9agUUi4Br9bcrqDGQZkoT3sLCD") return null
        val m = synchronized(seen) { seen[messageId] } ?: return null
        // "not answered" when the viewer placed the call, "missed" otherwise
        val reaction =
            if (me.isNotBlank() && me == m.caller) {
                if (m.video) R.string.w163d_video_call_not_answered_format else R.string.w163d_call_not_answered_format
            } else {
                if (m.video) R.string.w163d_missed_video_call_format else R.string.w163d_missed_call_format
            }
        return tr(reaction, time(m.at))
    }

    const val TAG = "WikMissedCall"
}
