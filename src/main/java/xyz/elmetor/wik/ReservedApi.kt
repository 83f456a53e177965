/*
 * Wraps the reserved-name and room-rename endpoints behind host.api and turns the JSON replies
 * into small value classes. Both list and add go through parse. A reply without a "reserved" array
 * makes list throw, while add returns null for it. The reply to remove is ignored.
 */
package xyz.elmetor.wik

import android.net.Uri
import org.json.JSONException
import org.json.JSONObject

internal object ReservedApi {

    class Name(val slug: String, val note: String)

    class Listing(val names: List<Name>, val taken: Set<String>)

    class Renamed(val id: String, val slug: String, val name: String)

    /**
     * The request succeeded, so a missing "reserved" array is reported as ApiError(200,
     * "bad_shape") rather than as an empty listing.
     */
    @Throws(ApiError::class)
    fun list(host: CrossroadsActivity, origin: String): Listing =
        parse(host.api(origin, "GET", "/me/reserved")) ?: throw ApiError(200, "bad_shape")

    fun add(host: CrossroadsActivity, origin: String, slug: String, note: String): Listing? =
        parse(host.api(origin, "POST", "/me/reserved", JSONObject().put("slug", slug).put("note", note)))

    fun remove(host: CrossroadsActivity, origin: String, slug: String) {
        host.api(origin, "DELETE", "/me/reserved/${Uri.encode(slug)}")
    }

    @Throws(JSONException::class, ApiError::class)
    fun rename(
        host: CrossroadsActivity,
        origin: String,
        roomKey: String,
        slug: String,
        name: String?,
    ): Renamed {
        val body = JSONObject().put("slug", slug)
        // A null name is left out of the body entirely.
        if (name != null) body.put("name", name)
        val resp = host.api(origin, "POST", "/me/rooms/${Uri.encode(roomKey)}/rename", body)
        val room = resp.optJSONObject("room")
        val id = room?.optString("id", "") ?: ""
        val gotSlug = room?.optString("slug", "") ?: ""
        // Only a missing room or a blank slug is rejected, so id and name may still come back as
        // "".
        if (room == null || gotSlug.isBlank()) throw ApiError(200, "bad_shape")
        return Renamed(id, gotSlug, room.optString("name", ""))
    }

    private fun parse(resp: JSONObject): Listing? {
        val arr = resp.optJSONArray("reserved") ?: return null
        val names =
            (0 until arr.length()).mapNotNull {
                val o = arr.optJSONObject(it) ?: return@mapNotNull null
                val slug = o.optString("slug", "")
                if (slug.isBlank()) return@mapNotNull null
                // The isNull check comes first so that a JSON null note maps to "".
                Name(slug, if (o.isNull("note")) "" else o.optString("note", ""))
            }
        // Blank entries are dropped and duplicates collapse in the set. A missing "taken" array
        // gives an empty set.
        val taken =
            resp.optJSONArray("taken")?.let { ts ->
                (0 until ts.length()).map { ts.optString(it, "") }.filter { it.isNotBlank() }.toSet()
            } ?: emptySet()
        return Listing(names, taken)
    }
}
