/*
 * Posts a room request with the caller's body, turns any failure into message text, and shows that
 * text or a success toast.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** POST /me/request-room. Off-main; error or success toast. */
internal suspend fun requestRoomCall(
    activity: CrossroadsActivity,
    origin: String,
    body: JSONObject,
) {
    // Exceptions other than ApiError go to HubOnly.unreachableText with the origin.
    val err = try {
        activity.api(origin, "POST", "/me/request-room", body); null
    } catch (e: ApiError) {
        tr(R.string.home_request_failed_format, WikErrors.text(e.error))
    } catch (e: Exception) { HubOnly.unreachableText(e, origin) }
    withContext(Dispatchers.Main) { requestRoomToast(activity, err) }
}
