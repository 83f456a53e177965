/*
 * Probes a typed address with one blocking health request and turns the reply into a verdict line
 * plus a usable flag. The call uses OkHttp's execute(), and nothing here leaves the caller's
 * dispatcher before the end, so callers must already be off the main thread. Only the final
 * callback hops to Main.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Checks that the address answers as a Wik server before any setting is asked
 * of it.
 *
 * Hits the origin's `GET /health`, naming [slug] as `room` when one is given.
 * Reports what the server *is*, not merely that it answered: [done] gets the
 * line to show and whether the address is usable, on the main thread and only
 * while the activity is still alive.
 */
internal suspend fun CrossroadsActivity.testAddressCheck(url: String, slug: String,
    done: (String, Boolean) -> Unit) {
    // Only the accepting branches set this, so an HTTP error, a missing room or any thrown
    // exception all report false.
    var ok = false
    val text: String = try {
        val base: String = RoomRegistry.normaliseUrl(url)
        // With slug abc the request is B/health?room=abc, where B is the normalised base; with a
        // blank slug it is B/health with no query.
        val healthUrl = if (slug.isBlank()) base + "/health"
        else "$base/health?room=${slug}"
        mHttp.newCall(Request.Builder().url(healthUrl).build()).execute().use { resp ->
            val text: String = resp.body?.string() ?: ""
            // A body that is not a JSON object yields null here instead of throwing, so an HTML
            // page or an empty body reaches the obj == null branch.
            val obj = try { JSONObject(text) } catch (_: Exception) { null }
            val target =
                RoomRegistry.ServerRoom.from(obj?.optJSONObject("target_room"))
            val room =
                RoomRegistry.ServerRoom.from(obj?.optJSONObject("room"))
            when {
                // Tested first, so a non-2xx reply is reported by its status code even when its
                // body parsed.
                !resp.isSuccessful -> tr(R.string.home_answered_http_format, resp.code)
                obj == null -> {
                    // Answered but says nothing in Wik's vocabulary: either not
                    // a Wik server, or one old enough to predate `/health`.
                    ok = true
                    tr(R.string.home_a_wik_server_older_build_label)
                }
                // With a blank slug any JSON reply is accepted, and the shown name falls back from
                // target_room to room; a blank or absent name gives the bare word.
                slug.isBlank() || target != null -> {
                    // `target_room`, not `room` alone: its absence is what
                    // "not a room on it" means for the slug we asked about.
                    ok = true
                    (target ?: room)?.name?.trim().orEmpty().let {
                        if (it.isBlank()) {
                            "answers"
                        } else {
                            tr(R.string.home_answers_as_format, it)
                        }
                    }
                }
                else ->
                    WikRoomLinks.trHandle(R.string.home_a_wik_server_but_no_room_format, slug)
            }
        }
    } catch (_: Exception) {
        // DNS, refused, TLS, or normaliseUrl() throwing: to someone who typed
        // the address they all mean there is nothing usable there.
        tr(R.string.home_no_answer_label)
    }
    // Gated: this continuation can outlive the activity that asked.
    withContext(Dispatchers.Main) {
        if (!isFinishing && !isDestroyed) done(text, ok)
    }
}
