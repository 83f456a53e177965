/*
 * Keeps bookmarked post ids per room inside one JSON object string held in WikPrefs, keyed by the
 * room origin after RoomRegistry.normaliseUrl. Every call reads and parses the whole object, and
 * writes rewrite the whole string. set is a read-modify-write through idsFor and replace, with
 * nothing serialising concurrent callers.
 */
package xyz.elmetor.wik

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-room bookmarked post ids, persisted in prefs as a JSON object
 * keyed by normalised room origin.
 */
object BookmarkStore {
    private fun read(context: Context): JSONObject = try {
        JSONObject(WikPrefs.getBookmarkIdsJson(context.applicationContext))
    } catch (_: Exception) {
        // Missing or malformed stored JSON falls back to an empty object, so the next write
        // replaces the bad value.
        JSONObject()
    }

    private fun write(context: Context, o: JSONObject) =
        WikPrefs.setBookmarkIdsJson(context.applicationContext, o.toString())

    private fun key(origin: String) = RoomRegistry.normaliseUrl(origin)

    /** Bookmarked post ids for a room. */
    fun idsFor(context: Context, origin: String): Set<String> {
        // An origin that normalises to blank is never read from or written to.
        val k = key(origin); if (k.isBlank()) return emptySet()
        val arr = read(context).optJSONArray(k) ?: return emptySet()
        val out = HashSet<String>(arr.length())
        // Blank entries are skipped, and the HashSet collapses duplicates.
        for (i in 0 until arr.length()) arr.optString(i, "").takeIf { it.isNotBlank() }?.let(out::add)
        return out
    }

    /** Replace a room's bookmark set. */
    fun replace(context: Context, origin: String, ids: Set<String>) {
        val k = key(origin); if (k.isBlank()) return
        val o = read(context)
        // Only this room's array is overwritten and other rooms are kept. An empty set stores an
        // empty array rather than removing the key.
        o.put(k, JSONArray(ids.toList()))
        write(context, o)
    }

    fun set(context: Context, origin: String, postId: String, on: Boolean) {
        // Blank ids are never added or removed.
        if (postId.isBlank()) return
        val s = idsFor(context, origin).toMutableSet()
        if (on) s.add(postId) else s.remove(postId)
        replace(context, origin, s)
    }

    fun isBookmarked(context: Context, origin: String, postId: String) =
        postId.isNotBlank() && postId in idsFor(context, origin)
}
